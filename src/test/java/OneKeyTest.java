import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// Với OneKey: true, ứng dụng mở ngay form cho OneKeyinPath; Duyệt sang danh sách, Hủy bỏ quay về form
public class OneKeyTest {
	@Test
	public void opensOnFormForOneKeyinPath() throws Exception {
		Host.start("true", "file:///c/one.jar");
		Form f=(Form)Host.screen();
		assertEquals("file:///c/one.jar", ((TextField)f.get(0)).getString());
		Host.command(f, 14);
		Host.await(() -> Host.screen() instanceof List);
		assertEquals("c/", ((List)Host.screen()).getString(0));
		Host.command(Host.screen(), 15);
		Host.await(() -> Host.screen() instanceof Form);
		assertEquals("file:///c/one.jar", ((TextField)((Form)Host.screen()).get(0)).getString());
	}
}
