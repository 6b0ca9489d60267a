import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game nhỏ mà kiểm thử vá: tô đen màn hình và ghi lại các lần được gọi
public class Game extends Canvas {
	public static String log="";

	protected void paint(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		log+="P;";
	}

	protected void keyPressed(int keyCode){
		log+="K"+keyCode+";";
	}

	protected void pointerPressed(int x, int y){
		log+="T"+x+","+y+";";
	}
}
