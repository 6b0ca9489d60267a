package zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// Đọc file zip: URL file:/// qua FileConnection, tên khác là tài nguyên trong jar của ứng dụng
public class ZipFile {
	byte[] data;
	private final Vector entries=new Vector();

	public ZipFile(String name) throws IOException {
		InputStream is=null;
		FileConnection fc=null;
		try{
			if(name.startsWith("file://")){
				fc=(FileConnection)Connector.open(name, Connector.READ);
				is=fc.openInputStream();
			}
			else
			is=getClass().getResourceAsStream(name);
			if(is==null)
			throw new IOException("Kh\u00f4ng t\u00ecm th\u1ea5y "+name);
			ByteArrayOutputStream bo=new ByteArrayOutputStream();
			byte[] buf=new byte[4096];
			for(int n; (n=is.read(buf))>0;)
			bo.write(buf, 0, n);
			data=bo.toByteArray();
		}
		finally{
			if(is!=null)
			is.close();
			if(fc!=null)
			fc.close();
		}
		// Tìm bản ghi cuối thư mục trung tâm (chữ ký PK\5\6) từ cuối file
		int e=data.length-22;
		while(e>=0&&get(e, 4)!=0x06054b50)
		e--;
		if(e<0)
		throw new IOException("Kh\u00f4ng ph\u1ea3i file zip: "+name);
		// Cỡ và CRC đọc từ thư mục trung tâm, vì jar của JDK ghi chúng sau dữ liệu
		for(int n=get(e+10, 2), c=get(e+16, 4); n>0; n--){
			ZipEntry ze=new ZipEntry();
			ze.method=get(c+10, 2);
			ze.time=get(c+12, 4);
			ze.crc=get(c+16, 4);
			ze.csize=get(c+20, 4);
			ze.size=get(c+24, 4);
			int nlen=get(c+28, 2);
			ze.offset=get(c+42, 4);
			ze.name=new String(data, c+46, nlen, "UTF-8");
			entries.addElement(ze);
			c+=46+nlen+get(c+30, 2)+get(c+32, 2);
		}
	}

	// Số nguyên little-endian n byte tại vị trí off
	private int get(int off, int n){
		int v=0;
		while(n-->0)
		v=v<<8|(data[off+n]&255);
		return v;
	}

	public Vector getEntries(){
		return entries;
	}

	// Vị trí dữ liệu (đã nén) của mục, sau header cục bộ
	int start(ZipEntry ze){
		return ze.offset+30+get(ze.offset+26, 2)+get(ze.offset+28, 2);
	}

	// Dữ liệu gốc của mục, hoặc null khi không giải nén được
	public byte[] getData(ZipEntry ze){
		try{
			byte[] b=new byte[ze.size];
			if(ze.method==0){
				System.arraycopy(data, start(ze), b, 0, ze.size);
				return b;
			}
			if(ze.method==8)
			return new Inflater(data, start(ze), b).inflate();
		}
		catch(Exception e){
		}
		return null;
	}

	public void close(){
		data=null;
	}
}
