package zip;

// Một mục trong file zip, với các trường của header
public class ZipEntry {
	public String name;

	int method;   // 0: lưu, 8: deflate
	int time;     // giờ và ngày kiểu DOS
	int crc;
	int csize;    // cỡ đã nén
	int size;     // cỡ gốc
	int offset;   // vị trí header cục bộ trong file
}
