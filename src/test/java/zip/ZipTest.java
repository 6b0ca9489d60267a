/*
 * Builds a four-entry zip with java.util.zip and reads it back with this package's ZipFile: entry
 * 0 stored, entry 1 deflated at level 0, entries 2 and 3 at level 9, checking each first block
 * type and the bytes. It sits in package zip to reach data and start.
 */
package zip;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

// Quy tắc của gói zip: dữ liệu lưu, Huffman cố định và động đọc lại đúng; tên không mở được thì ném lỗi
public class ZipTest {
	static File root;

	@BeforeClass
	public static void fileSystem() throws Exception {
		File home=Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		root=new File(home, ".microemulator/filesystem/c");
		root.mkdirs();
		new FileSystem().registerImplementation(new HashMap<>());
	}

	@Test
	public void readsStoredFixedAndDynamicData() throws Exception {
		StringBuilder text=new StringBuilder();
		for(int i=0; i<2000; i++)
		text.append("dong ").append(i*7%13).append(i%3==0?"\n":" ");
		byte[] big=text.toString().getBytes("UTF-8");
		byte[][] data={big, big, "abcabcabcabc".getBytes("UTF-8"), big};
		try(java.util.zip.ZipOutputStream z=new java.util.zip.ZipOutputStream(new FileOutputStream(new File(root, "t.zip")))){
			for(int i=0; i<4; i++){
				java.util.zip.ZipEntry e=new java.util.zip.ZipEntry("e"+i);
				if(i==0){ // mục lưu, không nén
					CRC32 crc=new CRC32();
					crc.update(data[i]);
					e.setMethod(java.util.zip.ZipEntry.STORED);
					e.setSize(data[i].length);
					e.setCrc(crc.getValue());
				}
				else
				z.setLevel(i==1?0:9);
				z.putNextEntry(e);
				z.write(data[i]);
			}
		}
		ZipFile zf=new ZipFile("file:///c/t.zip");
		Vector entries=zf.getEntries();
		assertEquals(4, entries.size());
		for(int i=0; i<4; i++){
			ZipEntry e=(ZipEntry)entries.elementAt(i);
			assertEquals("e"+i, e.name);
			if(i>0) // kiểu khối deflate đầu tiên: 0 lưu, 1 cố định, 2 động
			assertEquals(i-1, zf.data[zf.start(e)]>>1&3);
			assertArrayEquals(data[i], zf.getData(e));
		}
		ZipEntry e=(ZipEntry)entries.elementAt(3);
		// Setting both type bits gives type 3, which Inflater rejects, and getData turns the
		// exception into null.
		zf.data[zf.start(e)]|=6; // khối kiểu 3 không hợp lệ
		assertNull(zf.getData(e));
		zf.close();
		zf.close();
	}

	@Test
	public void nameThatCannotBeOpenedThrows() throws Exception {
		Files.write(new File(root, "plain.txt").toPath(), "not a zip at all, just text".getBytes("UTF-8"));
		// A missing file, a missing jar resource and a text file without the end-record signature
		// must each throw IOException.
		for(String name : new String[]{"file:///c/none.zip", "/none.png", "file:///c/plain.txt"})
		try{
			new ZipFile(name);
			fail(name);
		}
		catch(java.io.IOException expected){
		}
	}
}
