import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Máy giả lập không màn hình chạy Edit với JAD cho trước; gốc "c/" của hệ thống file nằm trong thư mục tạm
final class Host {
	static File root;
	static Edit edit;

	static Edit start(String oneKey, String oneKeyinPath) throws Exception {
		File home=Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		root=new File(home, ".microemulator/filesystem/c");
		root.mkdirs();
		File jad=new File(home, "app.jad");
		Files.write(jad.toPath(), ("MIDlet-1: Jar Patch, , Edit\nMIDlet-Name: Jar Patch\nOneKey: "+oneKey
			+"\nOneKeyinPath: "+oneKeyinPath+"\nAddname: -Ok\n").getBytes("UTF-8"));
		Headless.main(new String[]{"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "Edit"});
		await(() -> (edit=(Edit)MIDletBridge.getCurrentMIDlet())!=null&&screen()!=null);
		return edit;
	}

	static Displayable screen(){
		return Display.getDisplay(edit).getCurrent();
	}

	// Chờ điều kiện; ngoại lệ khi ứng dụng chưa sẵn sàng tính là chưa xong
	static void await(BooleanSupplier done) throws InterruptedException {
		for(int i=0; i<300; i++){
			try{
				if(done.getAsBoolean())
				return;
			}
			catch(RuntimeException notYet){
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	// Gọi lệnh có độ ưu tiên p của màn hình d trên luồng sự kiện, như điện thoại gọi
	static void command(Displayable d, int p) throws Exception {
		Method m=Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for(Object c : (Vector<?>)m.invoke(d))
		if(((Command)c).getPriority()==p){
			boolean[] done={false};
			Display.getDisplay(edit).callSerially(() -> {
				edit.commandAction((Command)c, d);
				done[0]=true;
			});
			await(() -> done[0]);
			return;
		}
		throw new AssertionError("no command "+p+" on "+d);
	}

	static String text(Form f){
		StringBuilder s=new StringBuilder(f.getTitle());
		for(int i=0; i<f.size(); i++){
			Item it=f.get(i);
			if(it instanceof StringItem)
			s.append(((StringItem)it).getText());
		}
		return s.toString();
	}
}
