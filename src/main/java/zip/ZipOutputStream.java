/*
 * Writes a zip to a file URL: putNextEntry, write and closeEntry buffer one new entry and emit it
 * stored with its CRC, while copyEntry copies a ZipFile entry's compressed bytes and header fields
 * unchanged. Both go through writeEntry, which advances pos and records each entry's offset so
 * close, called last, can write the central directory and end record.
 */
package zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// Ghi file zip vào URL file:///: mục mới được lưu (không nén), mục chép từ ZipFile giữ nguyên dữ liệu nén
public class ZipOutputStream {
	private static int[] crcTable;

	private final FileConnection fc;
	private final OutputStream out;
	private final Vector entries=new Vector();
	private int pos;
	private String entryName;
	private final ByteArrayOutputStream entryData=new ByteArrayOutputStream();

	public ZipOutputStream(String url) throws IOException {
		fc=(FileConnection)Connector.open(url, Connector.READ_WRITE);
		if(fc.exists())
		fc.truncate(0);
		else
		fc.create();
		out=fc.openOutputStream();
	}

	public void putNextEntry(String name){
		entryName=name;
		entryData.reset();
	}

	public void write(byte[] b) throws IOException {
		entryData.write(b);
	}

	public void closeEntry() throws IOException {
		byte[] b=entryData.toByteArray();
		ZipEntry ze=new ZipEntry();
		ze.name=entryName;
		// Date in the high half: 0x21 is month 1 in bits 5-8 and day 1 in bits 0-4, year 0 meaning
		// 1980; time zero in the low half.
		ze.time=0x00210000; // 01/01/1980
		ze.crc=crc(b);
		ze.csize=ze.size=b.length;
		// method stays 0, so the entry is stored and csize equals size.
		writeEntry(ze, b, 0);
	}

	// Chép nguyên dữ liệu nén của một mục trong zf
	public void copyEntry(ZipEntry src, ZipFile zf) throws IOException {
		ZipEntry ze=new ZipEntry();
		ze.name=src.name;
		ze.method=src.method;
		ze.time=src.time;
		ze.crc=src.crc;
		ze.csize=src.csize;
		ze.size=src.size;
		writeEntry(ze, zf.data, zf.start(src));
	}

	private void writeEntry(ZipEntry ze, byte[] b, int off) throws IOException {
		// pos here is where the local header starts, which close writes into the central
		// directory.
		ze.offset=pos;
		byte[] name=ze.name.getBytes("UTF-8");
		put(0x04034b50, 4);
		header(ze, name.length);
		out.write(name);
		out.write(b, off, ze.csize);
		pos+=name.length+ze.csize;
		entries.addElement(ze);
	}

	// Phần chung của header cục bộ và header thư mục trung tâm
	private void header(ZipEntry ze, int nameLength) throws IOException {
		// These are the 26 bytes after a signature; with it the local header is 30 bytes, matching
		// what ZipFile.start skips. 20 is the version needed, then zero flags.
		put(20, 2);
		put(0, 2);
		put(ze.method, 2);
		put(ze.time, 4);
		put(ze.crc, 4);
		put(ze.csize, 4);
		put(ze.size, 4);
		put(nameLength, 2);
		put(0, 2);
	}

	private void put(int v, int n) throws IOException {
		// Little-endian: out.write keeps only the low 8 bits of each shifted value.
		for(int i=0; i<n; i++)
		out.write(v>>(i*8));
		pos+=n;
	}

	static int crc(byte[] b){
		if(crcTable==null){
			crcTable=new int[256];
			for(int n=0; n<256; n++){
				int c=n;
				for(int k=0; k<8; k++)
				c=(c&1)!=0?0xedb88320^(c>>>1):c>>>1;
				crcTable[n]=c;
			}
		}
		// Standard CRC-32: the reflected-polynomial table is built once, the register starts at
		// all ones and is inverted at the end.
		int c=-1;
		for(int i=0; i<b.length; i++)
		c=crcTable[(c^b[i])&255]^(c>>>8);
		return ~c;
	}

	// Ghi thư mục trung tâm và bản ghi cuối, rồi đóng file
	public void close(){
		try{
			int start=pos;
			for(int i=0; i<entries.size(); i++){
				ZipEntry ze=(ZipEntry)entries.elementAt(i);
				byte[] name=ze.name.getBytes("UTF-8");
				put(0x02014b50, 4);
				put(20, 2);
				header(ze, name.length);
				// Zero comment length, disk number and internal and external attributes; with the
				// offset the fixed part is 46 bytes, as ZipFile reads it.
				put(0, 10);
				put(ze.offset, 4);
				out.write(name);
				pos+=name.length;
			}
			int size=pos-start;
			put(0x06054b50, 4);
			// Both disk numbers zero, then entry counts for this disk and in total.
			put(0, 4);
			put(entries.size(), 2);
			put(entries.size(), 2);
			put(size, 4);
			put(start, 4);
			put(0, 2);
			out.close();
			fc.close();
		}
		catch(IOException e){
		}
	}
}
