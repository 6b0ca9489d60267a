/*
 * Lets the user browse the phone's file systems, pick a JAR or ZIP archive and write a patched
 * copy of it beside the original. showFile fills the browser list and goBack walks back up it; a
 * chosen archive path goes into the settings form that setParameter builds. That form's start
 * command runs dowithJar on a background thread, which copies each entry into a new archive,
 * appends the user's lines to the manifest and rewrites strings inside class files. Class
 * rewriting goes through classReplace, which walks the constant pool and hands each string to
 * equalReplace for same-length edits in place or to notEqualReplace for resized strings. Every
 * command is dispatched on its priority, not its type, and the busy flag and the fields injarName,
 * sadd and zboneKey connect the UI thread to the worker.
 */
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import zip.ZipEntry;
import zip.ZipFile;
import zip.ZipOutputStream;

public class Edit extends MIDlet implements CommandListener, ItemCommandListener, Runnable {
	private List zlFilelist;

	private Image ziFolderimage;
	private Image ziFileimage;
	private FileConnection zfcFileconnection;

	private Form zfShow;
	private Form zfSet;
	
	/**
	 * Scratch array of match start offsets shared by every notEqualReplace call; when it fills up
	 * it is replaced by a copy of double size, so it keeps its largest size for later calls.
	 */
	private static int[] offset=new int[4096];

	/**
	 * True while dowithJar runs; the start command checks it and only redisplays the progress form
	 * instead of starting a second run.
	 */
	boolean busy=false;

	/**
	 * When true, class files also get their RecordStore class name and descriptor constants
	 * matched.
	 */
	private boolean brms=false;

	private int iDo=0; // 0: thay Canvas bằng MrAn; khác: TextField
	
	/**
	 * Suffix inserted before the extension of the output archive name; readAppProperty overwrites
	 * it with the Addname property when it gets that far.
	 */
	private String zsAddname="-Ok";
	
	String injarName;
	private boolean zboneKey;
	/**
	 * Archive path used in one-key mode, taken from the OneKeyinPath property and later replaced
	 * by whatever path the user starts.
	 */
	private String zsonekeyinPath=null;
	
	private String zsMF=null;

	/**
	 * Extra manifest lines typed into the settings form's second field; dowithJar appends them
	 * after the trimmed manifest.
	 */
	private String sadd="";

	private static final int nAt=12;
	private static final int Method=10;
	/**
	 * Constant-pool tag values that classReplace reads to size each entry.
	 */
	private static final int CLASS=7;
	private static final int STR=8;
	private static final int LONG=5;
	private static final int DOUBLE=6;
	private static final int UTF8=1;

	/**
	 * Builds the browser list, loads the icons and reads application properties, then shows the
	 * settings form directly in one-key mode or the root listing otherwise.
	 */
	public Edit(){
		zlFilelist=new List("Www.jarpatch.example", List.IMPLICIT);

		// The OK command at priority 1 is also the select command, so choosing a list item reaches
		// case 1 of commandAction; priorities 2, 3 and 15 reach the back, exit and settings-return
		// cases.
		Command zmOpen=new Command("Ch\u1ecdn", Command.OK, 1);
				zlFilelist.addCommand(zmOpen);
				zlFilelist.setSelectCommand(zmOpen);
				zlFilelist.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 2));
				zlFilelist.addCommand(new Command("Thoa\u0301t", Command.EXIT, 3));
				zlFilelist.addCommand(new Command("Hu\u0309y bo\u0309", Command.HELP, 15));
				zlFilelist.setCommandListener(this);

				try{
			ziFolderimage=Image.createImage("/folder.png");
			ziFileimage=Image.createImage("/zip.png");
		}
		catch (Exception e){
			// If either icon resource fails to load, both icons are replaced by drawn 16x16 images
			// of different colours; fillRect is clipped to the image, so each square covers pixels
			// 4 to 15.
			ziFolderimage=Image.createImage(16, 16);
			Graphics g=ziFolderimage.getGraphics();
			g.setColor(0xaaaa22);
			g.fillRect(4, 4, 16, 16);
			ziFileimage=Image.createImage(16, 16);
			g=ziFileimage.getGraphics();
			g.setColor(0x003300);
			g.fillRect(4, 4, 16, 16);
		}

		// Must run before the branch below, which reads zboneKey and zsonekeyinPath.
		readAppProperty();

		try{
			// The returned connection and any exception from this open are both discarded.
			Connector.open("file:///x/x.x");
		}
		catch (Exception e){}

		if(zboneKey)
		setParameter(zsonekeyinPath, true);
		else{
			// build filelist
			Display.getDisplay(this).setCurrent(zlFilelist);
			showFile(null);
		}
	}
	
	/**
	 * Reads the three properties in order. A missing OneKey makes getAppProperty return null and
	 * equalsIgnoreCase throw, so the later two are skipped, zsAddname keeps its default and an
	 * error alert is shown. A missing Addname sets zsAddname to null.
	 */
	private final void readAppProperty(){
		try{
			zboneKey=getAppProperty("OneKey").equalsIgnoreCase("true");
			System.out.println("zboneKey="+zboneKey);
			zsonekeyinPath=getAppProperty("OneKeyinPath");
			zsAddname=getAppProperty("Addname");
		}
		catch(Exception e){
			showInfo("L\u00f4\u0303i", "L\u00f4\u0303i khi \u0111o\u0323c MF/JAD, m\u1ed9t s\u1ed1 th\u00f4ng s\u1ed1 kh\u00f4ng th\u1ec3 \u0111\u1ecdc!", 0);
		}
	}
	
	/**
	 * Scans from the last character while digits continue. Returns true when every character is a
	 * digit, including for an empty string, or when only the first character is a minus sign: for
	 * "-12" the loop stops at index 0 on '-' and returns true, while for "1-2" it stops at index 1
	 * and returns false.
	 */
	public static boolean isNumeric(String s){
		int l=s.length();
		do{
			if(--l < 0) return true;
		} while (Character.isDigit(s.charAt(l)));
		if(l == 0 && s.charAt(l) == '-')
		return true;

		return false;
	}

	// Xử lý lệnh gắn với TextField
	public final void commandAction(Command command,Item item){
		// Priorities 12 and 14 repeat the back and browse behaviour of the Displayable handler for
		// commands attached to the path field.
		int p=command.getPriority();

		switch (p){
		case 12:
			if(zboneKey){
				setParameter(zsonekeyinPath, true);
			}
			else
			Display.getDisplay(this).setCurrent(zlFilelist);
			break;
		case 14:
			try{
				Connector.open("file:///x/x.x");
			}
			catch (Exception e){}
			zboneKey=false;
			Display.getDisplay(this).setCurrent(zlFilelist);

			if(zfcFileconnection==null)
			showFile(null);
			break;
		case 112:

			break;
		case 1120:

			break;
		}
	}

	// Xử lý lệnh từ danh sách, form và thông báo
	public final void commandAction(Command command, Displayable d){
		String zS;
		// Priority 1 is list selection, 2 back, 3 exit, 12 back from a form or alert, 13 start, 14
		// browse and 15 return to the settings form in one-key mode.
		int ziPriority=command.getPriority();
		switch (ziPriority){
		case 1:      // Pop-up menu
			zS=zlFilelist.getString(zlFilelist.getSelectedIndex());

			if(zS.endsWith("/")){ // Mở thư mục con
				if(zfcFileconnection!=null)
				showFile(zfcFileconnection.getPath()+zfcFileconnection.getName()+zS);

				else
				showFile("/"+zS);

				return;
			}
			else if(zS.endsWith("..<")){
				// return to parentDir
				goBack();
				return;
			}
			else if(zS.toLowerCase().endsWith(".jar") || zS.toLowerCase().endsWith(".zip") || zS.toLowerCase().endsWith("_jar")){
				zS="file://"+zfcFileconnection.getPath()+zfcFileconnection.getName()+zS;

				if(zS.toLowerCase().endsWith(".jar") || zS.toLowerCase().endsWith(".zip") || zS.toLowerCase().endsWith("_jar"))
				setParameter(zS, zboneKey);
			}

			break;
		case 2:
			goBack();
			break;

		case 3:
			notifyDestroyed();
			break;
		case 12:
			if(zboneKey)
			setParameter(zsonekeyinPath, true);
			else
			Display.getDisplay(this).setCurrent(zlFilelist);
			break;
		case 13:
			// A second start while the worker runs only brings the progress form back.
			if(busy)
			Display.getDisplay(this).setCurrent(zfShow);
			else{
				// Item 0 holds the archive path and item 1 the extra manifest lines, in the order
				// setParameter appends them; both are copied into fields that the worker thread
				// reads.
				String zsinjarname=((TextField)zfSet.get(0)).getString();

				sadd=((TextField)zfSet.get(1)).getString();

				injarName=zsinjarname;
				zsonekeyinPath=zsinjarname;

				// A new progress form is made for each run; dowithJar relies on its first item
				// being the status line it appends.
				zfShow=new Form(new StringBuffer().append("X\u01b0\u0309 li\u0301:").append(injarName).toString());
				zfShow.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 12));

				zfShow.setCommandListener(this);
				Display.getDisplay(this).setCurrent(zfShow);
				busy=true;
				// dowithJar runs on its own thread, so this callback returns at once and the
				// progress form can repaint.
				new Thread(){
					public void run(){
						busy=true;
						dowithJar(injarName, sadd, zboneKey);
						busy=false;
					}
				}.start();
			}

			break;
		case 14:
			try{
				Connector.open("file:///x/x.x");
			}
			catch (Exception e){}
			zboneKey=false;
			Display.getDisplay(this).setCurrent(zlFilelist);

			if(zfcFileconnection==null)
			showFile(null);
			break;
		case 15:
			// Reopens the settings form with the last started path, or with the one-key path if
			// nothing has been started.
			zboneKey=true;
			Display.getDisplay(this).setCurrent(zlFilelist);
			setParameter(injarName==null?zsonekeyinPath:injarName, zboneKey);
			break;
		}

	}

	/**
	 * From the root list, back returns to the settings form. When the connection's name is empty
	 * it returns to the root list and closes the connection. Otherwise it lists getPath, which is
	 * the open directory's parent path ending in '/'.
	 */
	public void goBack(){
		if(zfcFileconnection==null){ //displaying root
			Display.getDisplay(this).setCurrent(zfSet);
			return;
		}

		if(zfcFileconnection.getName().equals("")) //going to parent directory
		{
			showFile(null);
			try{
				zfcFileconnection.close();
			}
			catch (Exception e){}
			zfcFileconnection=null;
		}
		else{ //going to upper level
			showFile(zfcFileconnection.getPath());
		}
	}

	public void run(){

	}

	/**
	 * Returns a fixed text built one character at a time; setParameter shows it in the settings
	 * form.
	 */
	private final String PageRank(){
		StringBuffer sb=new StringBuffer();
		sb.append( 'N' )
			.append( 'g' )
			.append( 'u' )
			.append( '\u1ed3' )
			.append( 'n' )
			.append( ':' )
			.append( '\n' )
			.append( 'W' )
			.append( 'w' )
			.append( 'w' )
			.append( '.' )
			.append( 'j' )
			.append( 'a' )
			.append( 'r' )
			.append( 'p' )
			.append( 'a' )
			.append( 't' )
			.append( 'c' )
			.append( 'h' )
			.append( '.' )
			.append( 'e' )
			.append( 'x' )
			.append( 'a' )
			.append( 'm' )
			.append( 'p' )
			.append( 'l' )
			.append( 'e' );

		return sb.toString();
	}

	/**
	 * Rebuilds the settings form on every call, so earlier edits are lost. The command set follows
	 * the zboneKey field: priority 12 back in browsing mode, priority 14 browse in one-key mode,
	 * and priority 13 start in both.
	 */
	public void setParameter (String zsInjar, boolean onekey){
		zfSet=new Form("Www.jarpatch.example");

				zfSet.append(new TextField("Cho\u0323n t\u00e2\u0323p tin",zsInjar,1024,TextField.ANY));
				((TextField)zfSet.get(0)).setItemCommandListener(this);

				zfSet.append(new TextField("Th\u00eam va\u0300o file MF:","",1024,TextField.ANY));

				zfSet.append(new StringBuffer().append("Ch\u01b0\u01a1ng tri\u0300nh v\u00e2\u0303n \u0111ang ti\u00ea\u0301p tu\u0323c pha\u0301t tri\u00ea\u0309n b\u01a1\u0309i \"devGroup\"\n").append(PageRank()).append("\nTruy c\u00e2\u0323p wapsite tr\u00ean \u0111\u00ea\u0309 c\u00e2\u0323p nh\u00e2\u0323t Game/\u01b0\u0301ng du\u0323ng hay nh\u00e2\u0301t.").toString());

			if(!zboneKey)
			zfSet.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.HELP, 12));
			else
			zfSet.addCommand(new Command("Duy\u1ec7t", Command.SCREEN, 14));

			zfSet.addCommand(new Command("B\u1eaft \u0111\u1ea7u", Command.BACK, 13));
			 
			zfSet.setCommandListener(this);
			 
			Display.getDisplay(this).setCurrent(zfSet);
	}

	// Thay mọi lần xuất hiện của src bằng des (độ dài khác nhau), trả về mảng mới hoặc null
	private static byte[] notEqualReplace(final byte[] b,final byte[] src,final byte[] des,int boff,final int len){
		// Searches b[boff, boff+len) for non-overlapping matches of src, jumping past each one. It
		// returns only the rewritten region, of length len + (des.length - src.length) * matches,
		// or null when nothing matches; for example a 33-byte string with one match of a 31-byte
		// src and an 18-byte des gives 20 bytes.
		int cplen=src.length;
		int num=0;
		int[] offs=offset;
		if(len>=cplen){
			// Last index at which a full match can still start.
			int end=boff+len-cplen+1;
			int max=offs.length;
			for(int i=boff;i<end;){
				for(int j=0;j<cplen;j++){
					if(b[i+j]!=src[j]){
						i++;
						break;
					}
					else if(j==cplen-1){
						offs[num++]=i;
						i+=cplen;
						// The offsets array is full, so it is doubled and the copy is stored in
						// the static field for later calls to reuse.
						if(num==max){
							offs=new int[max<<1];
							System.arraycopy(offset,0,offs,0,max);
							offset=offs;
							max=offs.length;
						}
						break;
					}
				}
			}
		}

		System.out.println("num="+num);

		if(num>0){
			cplen=des.length;
			byte[] data=new byte[len +(cplen-src.length)*num];
			int off=0;
			int soff=boff;
			// Copies the gap before each match, then des, and resumes after the replaced src
			// bytes.
			for(int i=0;i<num;i++){
				int k=offs[i];
				if(k>soff){
					System.arraycopy(b, soff, data, off, k-soff);
					off+=k-soff;
				}
				System.arraycopy(des,0,data,off,cplen);
				off+=cplen;
				soff=k+src.length;
			}

			// Copies the tail after the last match.
			if(soff<boff+len)
			System.arraycopy(b,soff,data,off,boff+len-soff);
			return data;
		}
		else
		return null;
	}

	// Tìm src và (nếu finds là false) ghi đè tại chỗ bằng des cùng độ dài
	private static boolean equalReplace(byte[] b, final byte[] src,final byte[] des,int boff,final int len,final boolean finds){

		// Scans the same window as notEqualReplace but moves on one byte after a match, so
		// overlapping matches are all visited. Unless finds is true each match is overwritten in
		// place with the first src.length bytes of des, which must be at least that long. Returns
		// whether anything matched.
		final int cplen=src.length;
		boolean c=false;
		if(len>=cplen){
			int end=boff+len-cplen+1;
			for(int i=boff;i<end;){
				for(int j=0;j<cplen;j++){
					if(b[i+j]!=src[j]){
						i++;
						break;
					}
					else if(j==cplen-1) {
						c=true;
						if(!finds)
						System.arraycopy(des,0,b,i,cplen);
						i++;
						break;
					}
				}
			}
		}
		return c;
	}

	/**
	 * Holds the rewritten class in resizing mode; it lives across calls, so it has to be reset
	 * after each use.
	 */
	private final static ByteArrayOutputStream buffer=new ByteArrayOutputStream();

	// Duyệt bảng hằng số của file class và thay src bằng des trong các hằng UTF8
	private static byte[] classReplace(byte[] b, final byte[] src,final byte[] des,boolean all,boolean equal,boolean findS){
		// Returns the input array edited in place in equal mode, a new array in resizing mode, or
		// null when nothing matched or parsing threw. An input shorter than src or than 10 bytes
		// is returned unchanged, and callers count that as a change. With all false, only UTF8
		// constants exactly as long as src can match, so only whole constants are replaced.
		int bLen=b.length;
		int cplen=src.length;
		if(bLen<cplen || bLen<10)
		return b;

		boolean c=false;

		byte[] data=null;

		int t;

		int len;

		int writeoff=0;

		try{

			// số phần tử bảng hằng số nằm ở byte 8-9
			int num=((b[t=8]&255)<<8)|(b[++t]&255);

			// t now points at the first entry's tag; pool index 0 has no entry, so the loop starts
			// at 1.
			++t;

			len=0;

			for(int i=1;i<num;i++){
				switch (b[t]){
				case UTF8: //1: String type
					t++;
					// After the 2-byte length t points at the string bytes, and the t+=len below
					// skips over them.
					len=((b[t++]&255)<<8)|(b[t++]&255);
					if(len < cplen)
					break;
					if(equal){
						if(len==cplen||all){
							if(equalReplace(b, src, des, t, len, findS))
							c=true;
						}

						break;
					}
					else if(len==cplen||all){
						data=notEqualReplace(b, src, des, t, len);

						if(data!=null){
							// Flushes the unchanged bytes up to the old length field at t-2,
							// writes the new big-endian length and the new string, and moves
							// writeoff past the old string; an exact 31-byte Canvas class name
							// replaced by an 18-byte name is written with length 18.
							buffer.write(b,writeoff,t-2-writeoff);
							int dataLen=data.length;
							buffer.write(dataLen>>8);
							buffer.write(dataLen);
							buffer.write(data);
							writeoff=t+len;
							c=true;
						}
					}

					break;

				case LONG: //5: long type
				case DOUBLE: //6: double type
					// Tag plus 8 bytes; these constants take two pool slots, hence the extra i++.
					len=9;
					i++;
					break;
				case CLASS: //7: cpIndex type
				case STR: //8: cpIndex type
					// Tag plus a 2-byte pool index.
					len=3;
					break;
				default:
					// Every other tag is sized as the tag plus 4 bytes.
					len=5;
				}
				t+=len;
			}
		}
		catch (Exception e){
			// A truncated or malformed pool throws, for example an index out of bounds; the
			// partial buffer is dropped and null is returned.
			e.printStackTrace();
			buffer.reset();
			return null;
		}

		if(c){

			// Only resizing mode builds a new array, by appending the tail after the last
			// rewritten constant.
			if(!equal&&!findS){
				buffer.write(b,writeoff,bLen-writeoff);
				b=buffer.toByteArray();
				buffer.reset();
			}

			return b;
		}
		else return null;

	}

	/**
	 * Null lists the roots. A path ending in '/' opens that directory, closing the old connection
	 * only after the new one opens, and lists "..<", then subdirectories, then .zip, .jar or _jar
	 * archives, in two passes so folders come first. Other paths do nothing, and a failed open
	 * leaves the list and connection as they were.
	 */
	private void showFile(String zS){
		if(zS==null){ //Show root
			Enumeration en=FileSystemRegistry.listRoots();
			zlFilelist.deleteAll();
			while (en.hasMoreElements())
			zlFilelist.append((String)en.nextElement(),ziFolderimage);

			return;
		}
		if(zS.endsWith("/")){ //Show directory
			try{
				FileConnection zfcOld=zfcFileconnection;
				zfcFileconnection=(FileConnection)Connector.open("file://"+zS);
				if(zfcOld!=null)
				zfcOld.close();
				Enumeration en=zfcFileconnection.list("*", true);
				zlFilelist.deleteAll();
				zlFilelist.append("..<",ziFolderimage);

				while (en.hasMoreElements()){
					String name=(String)en.nextElement();
					if(name.endsWith("/"))
					zlFilelist.append(name,ziFolderimage);
				}

				en=zfcFileconnection.list("*", true);
				while (en.hasMoreElements()){
					String name=(String)en.nextElement();
					if(name.toLowerCase().endsWith(".zip") || name.toLowerCase().endsWith(".jar") || name.toLowerCase().endsWith("_jar"))
					zlFilelist.append(name,ziFileimage);
				}
			}
			catch (Exception e){
			}
			return;
		}

	}

	public void showInfo(String s, String info, int what){
		// Its back command uses priority 12, so dismissing the alert goes through the same case as
		// a form's back command.
		Alert zaInfo=new Alert(s, s+"\uff1a"+"\n"+info, null, AlertType.INFO);
		zaInfo.setCommandListener(this);
		zaInfo.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 12));
		Display.getDisplay(this).setCurrent(zaInfo);

	}

	private String getPath(String s){
		int per=s.lastIndexOf('/');
		return s.substring(0, per+1);
	}

	private String getName(String s){
		int per=s.lastIndexOf('/');
		return s.substring(per+1);
	}

	private String getExtname(String s){
		// Last four characters, e.g. ".jar", or "_jar" for "x_jar"; a shorter string throws.
		return s.substring(s.length()-4);
	}

	private String getBasicname(String s){
		// Returns the name up to the first '=', or the name without its last four characters:
		// "b=v2.jar" and "b.jar" both give "b".
		String zs=getName(s);
		int per=zs.indexOf('=');
		if(per!=-1)
		return zs.substring(0, per);

		return zs.substring(0, zs.length()-4);
	}

	protected void startApp()throws MIDletStateChangeException{
	}
	protected void pauseApp(){

	}
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException{

	}
	
	/**
	 * Runs on the worker thread. It stops early only when the input or output archive cannot be
	 * opened or class data reads as null; other per-entry failures are reported on zfShow and
	 * processing goes on.
	 */
	public void dowithJar(final String fname,String addLines,final boolean onekey){
		String jarName="";

		long time=System.currentTimeMillis();

		ZipFile jar=null;
		ZipOutputStream jos=null;
		boolean r=false;
		
		try{
			jar=new ZipFile(fname);
		}
		catch (Exception e){
			zfShow.append(new StringBuffer().append("\nL\u1ed7i: Kh\u00f4ng th\u1ec3 \u0111\u1ecdc t\u1eadp tin Input!").append(e.getMessage()).toString());
			return;
		}
		
		jarName=new StringBuffer().append(getPath(fname)).append(getBasicname(fname)).append(zsAddname).append(getExtname(fname)).toString();
		System.out.println(jarName);
			 
		try{
			jos=new ZipOutputStream(jarName);
		}
		catch (Exception e){
			zfShow.append(new StringBuffer().append("\nL\u1ed7i: Kh\u00f4ng th\u1ec3 t\u1ea1o t\u1eadp tin jar Output!").append(e.getMessage()).toString());
			jar.close();
			return;
		}
		
		Vector entries=jar.getEntries();
			 
		int num=entries.size();

		String name;

		 
		if(entries!=null){

			String inimg="/zip.png";
			// MIDletName holds a placeholder until the manifest is processed, so the MIDlet-class
			// check can only hit classes stored after the manifest.
			String MIDletName=inimg;
			StringItem status=new StringItem(inimg, inimg);
			 
			zfShow.append( status );
			byte[] os=null;

			// If the vector's first element is the ZipFile itself rather than an entry, it is
			// skipped.
			for(int i=(entries.elementAt(0)==jar?1:0);i<num;i++){
				boolean bchanged=false;
				ZipEntry ze=(ZipEntry)entries.elementAt(i);
				name=ze.name;

				System.out.println("\u0110ang x\u01b0\u0309 li\u0301 "+name+":"+(i));
				status.setText(new StringBuffer().append("\u0110ang x\u01b0\u0309 li\u0301 ").append(name).append(" (").append(i+1).append("/").append(num).append(")\n").toString());

				if(name.equals("META-INF/MANIFEST.MF")){
					os= jar.getData(ze);

					try
					{
						zsMF= new String(os, 0, os.length, "utf-8");
					}
					catch (Exception e) { }

					// Tên lớp MIDlet nằm sau dấu phẩy thứ hai của dòng MIDlet-1
					int ni=zsMF.indexOf( "MIDlet-1: ");
					ni=zsMF.indexOf(',', ni + 1);
					ni=zsMF.indexOf(',', ni + 1);
					// The line ends at CR, else at LF, else at the end of the text.
					int endIndex=zsMF.indexOf( 0x0d, ni + 1);
					if(endIndex==-1)
					endIndex=zsMF.indexOf('\n', ni + 1);
					if(endIndex==-1)
					endIndex=zsMF.length();

					// Example: "MIDlet-1: Game, /i.png, com.x.Main" gives "com/x/Main" after
					// trimming and turning dots into slashes.
					MIDletName=zsMF.substring(ni + 1, endIndex).trim()
						.replace('.', '/');

					try
					{
						// The manifest is stored as its trimmed text, a newline, the extra lines
						// and a final newline, under the original entry name.
						zsMF=new StringBuffer(zsMF.trim()).append("\n").append(sadd).append("\n").toString();
						os=zsMF.getBytes("utf-8");
						jos.putNextEntry(ze.name);
						jos.write(os);
						jos.closeEntry();
					}
					catch (Exception e){
						zfShow.append(new StringBuffer().append("\nError: ").append(name).toString());
						jarName=null;
					}
				}
				else{
					if(name.toLowerCase().endsWith(".class"))
					{
						try
						{
							os= jar.getData(ze);

							System.out.println(os==null);

							if(os!=null){
								System.out.println(new StringBuffer().append(MIDletName).append(".class").toString());
								System.out.println(name);
								// When source and replacement are the same, classReplace leaves
								// the bytes as they are but still returns non-null on a match,
								// which marks the entry changed.
								if(name.equals(new StringBuffer().append(MIDletName).append(".class").toString()))
								{
									byte[] tmp=classReplace( os, "javax/microedition/midlet/MIDlet".getBytes("utf-8"), "javax/microedition/midlet/MIDlet".getBytes("utf-8"), false,true,false);

									if(tmp!=null){
										os=tmp;
										bchanged=true;
									}
								}

								byte[] btemp=classReplace( os, "javax/microedition/io/Connector".getBytes("utf-8"), "javax/microedition/io/Connector".getBytes("utf-8"), false,true,false);

								if(btemp!=null)
								{
									os=btemp;
									bchanged=true;
								}

								if(brms)
								{
									btemp=classReplace( os, "javax/microedition/rms/RecordStore".getBytes("utf-8"), "javax/microedition/rms/RecordStore".getBytes("utf-8"), false,true,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}

									btemp=classReplace( os, "Ljavax/microedition/rms/RecordStore;".getBytes("utf-8"), "Ljavax/microedition/rms/RecordStore;".getBytes("utf-8"), true,true,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}
								}

								if(iDo==0){

									// Resizing substring replacement (all true), so the plain
									// class name and descriptors containing it are both rewritten;
									// a 33-byte "Ljavax/microedition/lcdui/Canvas;" becomes 20
									// bytes.
									btemp=classReplace( os, "javax/microedition/lcdui/Canvas".getBytes("utf-8"), "keyboard/hero/MrAn".getBytes("utf-8"), true,false,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}

									btemp=classReplace( os, "javax/microedition/lcdui/game/GameCanvas".getBytes("utf-8"), "keyboard/hero/MrAn".getBytes("utf-8"), true,false,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}

									btemp=classReplace( os, "keyRepeated".getBytes("utf-8"), "keyRepeated".getBytes("utf-8"), false,true,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}

									btemp=classReplace( os, "keyPressed".getBytes("utf-8"), "keyPressed".getBytes("utf-8"), false,true,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}

									// Exact-constant resizing (all false): only a UTF8 constant
									// equal to the whole name is shortened, from 14 to 9 bytes
									// here and from 15 to 14 bytes below.
									btemp=classReplace( os, "pointerPressed".getBytes("utf-8"), "pointerPr".getBytes("utf-8"), false,false,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}

									btemp=classReplace( os, "pointerReleased".getBytes("utf-8"), "ointerReleased".getBytes("utf-8"), false,false,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}

									// Same-length overwrite in place of constants exactly equal to
									// "paint".
									btemp=classReplace( os, "paint".getBytes("utf-8"), "PAINT".getBytes("utf-8"), false,true,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}
								}
								else{
									// With iDo nonzero, TextField names are matched as substrings
									// instead.
									btemp=classReplace( os, "javax/microedition/lcdui/TextField".getBytes("utf-8"), "javax/microedition/lcdui/TextField".getBytes("utf-8"), true,true,false);

									if(btemp!=null)
									{
										os=btemp;
										bchanged=true;
									}
								}

								// Changed bytes are written as a new entry; otherwise copyEntry
								// copies the stored entry as it is.
								if(bchanged)
								{
									zfShow.append( new StringBuffer().append("\nOK ").append(name).toString() );
									jos.putNextEntry(ze.name);
									jos.write(os);

									jos.closeEntry();
									continue;
								}

								System.out.println("\nDirect ");
								jos.copyEntry(ze, jar);
								continue;
							}

							// Null class data ends the whole run and closes both archives.
							zfShow.append(new StringBuffer().append("\nError: Decompression failed! ").append(ze.name).toString());
							jar.close();
							jos.close();
							return;
						}
						catch(Exception ex){
							ex.printStackTrace();
							zfShow.append(new StringBuffer().append("\nError: ").append(name).toString());
							jarName=null;
							continue;
						}
					}

					try{
						// Entries that are neither the manifest nor classes are copied unchanged.
						jos.copyEntry(ze, jar);
					}
					catch (Exception e){
						zfShow.append(new StringBuffer().append("\nError: ").append(name).toString());
						jarName=null;
					}
				}
			}
		}

		// The input archive is closed before jar is reused for the bundled resource.
		jar.close();

		((StringItem) zfShow.get(0)).setText("B\u1eaft \u0111\u1ea7u");

		try
		{
			// The bundled resource is opened as a ZIP and its entries are copied into the output;
			// r becomes true only if this finishes.
			String newName="/i.png";
			if(newName.length()>0){

				jar=new ZipFile(newName);

				Vector vec=jar.getEntries();

				if(vec!=null){
					int max=vec.size();

					for(int j=(vec.elementAt(0)==jar?1:0);j<max;j++){
						jos.copyEntry((ZipEntry) vec.elementAt(j), jar);
					}
				}

				jar.close();
				r=true;
			}
		}
		catch(Throwable a){
			zfShow.setTitle("\nL\u1ed7i: Kh\u00f4ng th\u1ec3 nh\u00fang!");
			zfShow.append(new StringBuffer().append("\nL\u00f4\u0303i: Kh\u00f4ng th\u00ea\u0309 nhu\u0301ng! ").append(a.getMessage()).append("\nM\u1eb9o: B\u1ea1n c\u0169ng c\u00f3 th\u1ec3 th\u1eed MiniCommander, BlueFTP..v.v. \u1ee9ng du\u0323ng kha\u0301c co\u0301 ch\u01b0\u0301c n\u0103ng qua\u0309n li\u0301 t\u00e2\u0323p tin \u0111\u00ea\u0309 ne\u0301n thu\u0309 c\u00f4ng.").toString());
		}

		// jar is closed again here whether or not the resource archive opened.
		jar.close();
		jos.close();

		busy=false;

		String newstring;

		// The output name is shown only when the bundled entries were copied and no entry failed.
		if(r&&jarName!=null)
		newstring=new StringBuffer().append("\nHoa\u0300n tha\u0300nh:\n").append(jarName).append("\n").toString();
		else
		newstring="\n";

		((StringItem) zfShow.get(0)).setText("\u0110a\u0303 x\u01b0\u0309 li\u0301:");
		 
		zfShow.setTitle("X\u01b0\u0309 li\u0301 xong !!");

		// Elapsed time is in milliseconds; the text after it is a fixed label.
		zfShow.append( new StringBuffer().append(newstring).append("\nTh\u01a1\u0300i gian: ").append(System.currentTimeMillis()-time).append("/1000s").toString() );

		zfShow.setCommandListener(this);

		Display.getDisplay(this).setCurrent(zfShow);
	}
}
