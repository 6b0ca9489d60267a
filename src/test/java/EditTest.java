/*
 * Runs Edit in the headless emulator Host starts once with OneKey false, driving its screens as a
 * user would: browsing folders, choosing a jar, patching through the form and loading the patched
 * game. All tests share one running app and file system, and NAME_ASCENDING order is relied on:
 * job1 ends at the root list job2 starts from.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Các việc của Edit trên máy giả lập, theo thứ tự: duyệt, chọn jar, vá, vá lỗi rồi vá lại, chạy game đã vá
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start("false", "file:///c/game.jar");
	}

	@Test
	public void job1_browsesRootsFoldersAndJars() throws Exception {
		new File(Host.root, "browse/inner").mkdirs();
		writeJar(new File(Host.root, "browse/a.jar"), new byte[0]);
		new File(Host.root, "browse/notes.txt").createNewFile();
		List l=(List)Host.screen();
		assertEquals("c/", items(l));
		choose(l, "c/");
		choose(l, "browse/");
		// The text file is left out; the listing begins with the parent entry ..<, then the folder
		// and the jar.
		assertEquals("..<|inner/|a.jar", items(l));
		choose(l, "..<");
		assertTrue(items(l).startsWith("..<|"));
		choose(l, "..<");
		assertEquals("c/", items(l));
	}

	@Test
	public void job2_choosingJarOpensForm() throws Exception {
		List l=(List)Host.screen();
		choose(l, "c/");
		choose(l, "browse/");
		choose(l, "a.jar");
		Host.await(() -> Host.screen() instanceof Form);
		assertEquals("file:///c/browse/a.jar", ((TextField)((Form)Host.screen()).get(0)).getString());
	}

	@Test
	public void job3_patchesJar() throws Exception {
		byte[] res=new byte[5000];
		// Values i*i mod 251 vary across the 5000 bytes, so the deflated resource must come
		// through the patch byte for byte at 550.
		for(int i=0; i<res.length; i++)
		res[i]=(byte)(i*i%251);
		writeJar(new File(Host.root, "game.jar"), res);
		assertTrue(patch("file:///c/game.jar", "Touch: yes").contains("Hoa\u0300n tha\u0300nh:\nfile:///c/game-Ok.jar"));
		Map<String, byte[]> out=entries(new File(Host.root, "game-Ok.jar"));
		assertTrue(new String(out.get("META-INF/MANIFEST.MF"), "UTF-8").trim().endsWith("\nTouch: yes"));
		// ISO-8859-1 maps each byte to one char, so class-file names can be searched as text: Game
		// must name keyboard/hero/MrAn and no longer Canvas.
		String game=new String(out.get("Game.class"), "ISO-8859-1");
		assertTrue(game.contains("keyboard/hero/MrAn"));
		assertFalse(game.contains("javax/microedition/lcdui/Canvas"));
		assertArrayEquals(res, out.get("res/data.bin"));
		assertNotNull(out.get("keyboard/hero/MrAn.class"));
		// java.util.zip.ZipFile counts central-directory records, so matching the streamed entry
		// count shows directory and local entries agree.
		assertEquals(out.size(), new java.util.zip.ZipFile(new File(Host.root, "game-Ok.jar")).size());
	}

	@Test
	public void job3_startWorksAgainAfterUnreadableInput_manifestEndsOnMidletLine() throws Exception {
		writeJar(new File(Host.root, "again.jar"), new byte[1], "Manifest-Version: 1.0\nMIDlet-1: Game, , Game");
		// A missing input fails first; the next patch must still succeed, so the start command
		// works again after an error.
		assertTrue(patch("file:///c/none.jar", "").contains("L\u1ed7i: Kh\u00f4ng th\u1ec3 \u0111\u1ecdc t\u1eadp tin Input!"));
		assertTrue(patch("file:///c/again.jar", "").contains("Hoa\u0300n tha\u0300nh:\nfile:///c/again-Ok.jar"));
	}

	@Test
	public void job4_patchedGameTakesKeypadTouches() throws Exception {
		writeJar(new File(Host.root, "touch.jar"), new byte[1]);
		patch("file:///c/touch.jar", "");
		Map<String, byte[]> out=entries(new File(Host.root, "touch-Ok.jar"));
		// nạp MrAn và Game đã vá từ jar kết quả, không từ classpath
		Class<?> game=new ClassLoader(EditTest.class.getClassLoader()){
			// MrAn is defined first: loadClass checks classes this loader already defined before
			// asking its parent, so Game links to the jar's MrAn rather than the classpath one.
			Class<?> load(){
				define(out.get("keyboard/hero/MrAn.class"));
				return define(out.get("Game.class"));
			}
			Class<?> define(byte[] b){
				return defineClass(null, b, 0, b.length);
			}
		}.load();
		GameCanvas c=(GameCanvas)game.newInstance();
		int w=c.getWidth(), h=c.getHeight(), top=h-4*(h/10);
		Image img=Image.createImage(w, h);
		c.paint(img.getGraphics());
		int[] px=new int[2];
		img.getRGB(px, 0, 1, 1, top, 1, 2); // viền trên phím 1, rồi bên trong: hình của game
		assertEquals(0xffffff, px[0]&0xffffff);
		// Inside the key outline Game's black fill shows, since keys are drawn only as outlines
		// over the game's own paint.
		assertEquals(0, px[1]&0xffffff);
		Method press=Canvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
		press.setAccessible(true);
		// Middle column, middle of the second keypad row: index 1*3+1=4 in KEYS, the key 5.
		press.invoke(c, w/2, top+h/10+h/20); // phím 5
		// h/4 lies above top, so this tap is outside the keypad and must reach Game's own handler,
		// logged as T.
		press.invoke(c, w/2, h/4);
		// This Game class has its own static log, separate from the classpath Game, so it holds
		// only this paint, key 5 and the outside tap.
		assertEquals("P;K"+Canvas.KEY_NUM5+";T"+w/2+","+h/4+";", game.getField("log").get(null));
	}

	// Đặt jar vào form như khi chọn nó, điền dòng cho MF, bấm Bắt đầu và chờ kết quả
	static String patch(String url, String line) throws Exception {
		Host.edit.setParameter(url, false);
		Host.await(() -> ((TextField)((Form)Host.screen()).get(0)).getString().equals(url));
		Form set=(Form)Host.screen();
		((TextField)set.get(1)).setString(line);
		// Priority 13 is the form's start command; the wait needs a new screen, Edit not busy, and
		// result text matching the pattern.
		Host.command(set, 13);
		Host.await(() -> Host.screen()!=set&&!Host.edit.busy&&Host.text((Form)Host.screen()).matches("(?s).*(Th\u01a1\u0300i gian|L\u1ed7i).*"));
		return Host.text((Form)Host.screen());
	}

	static void choose(List l, String name) throws Exception {
		String before=items(l);
		l.setSelectedIndex(Arrays.asList(before.split("\\|")).indexOf(name), true);
		Host.command(l, 1);
		// Done when the listing changes or a non-list screen appears, so choosing a jar also
		// returns.
		Host.await(() -> !items(l).equals(before)||!(Host.screen() instanceof List));
	}

	static String items(List l){
		StringBuilder s=new StringBuilder();
		for(int i=0; i<l.size(); i++)
		s.append(i>0?"|":"").append(l.getString(i));
		return s.toString();
	}

	static void writeJar(File f, byte[] res) throws Exception {
		writeJar(f, res, "Manifest-Version: 1.0\r\nMIDlet-1: Game, , Game\r\n\r\n");
	}

	// Jar như lệnh jar tạo: manifest có MIDlet-1, lớp Game (kế thừa Canvas), một tài nguyên; nén deflate
	static void writeJar(File f, byte[] res, String mf) throws Exception {
		try(JarOutputStream j=new JarOutputStream(new FileOutputStream(f))){
			j.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
			j.write(mf.getBytes("UTF-8"));
			j.putNextEntry(new JarEntry("Game.class"));
			j.write(Files.readAllBytes(Paths.get(EditTest.class.getResource("/Game.class").toURI())));
			j.putNextEntry(new JarEntry("res/data.bin"));
			j.write(res);
		}
	}

	// Các mục của jar kết quả; ZipInputStream kiểm tra CRC và cỡ của từng mục
	static Map<String, byte[]> entries(File f) throws IOException {
		Map<String, byte[]> m=new HashMap<>();
		try(ZipInputStream z=new ZipInputStream(new FileInputStream(f))){
			byte[] buf=new byte[8192];
			for(ZipEntry e; (e=z.getNextEntry())!=null;){
				java.io.ByteArrayOutputStream b=new java.io.ByteArrayOutputStream();
				for(int n; (n=z.read(buf))>0;)
				b.write(buf, 0, n);
				m.put(e.getName(), b.toByteArray());
			}
		}
		return m;
	}
}
