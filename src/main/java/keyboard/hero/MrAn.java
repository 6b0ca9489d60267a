package keyboard.hero;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Lớp nền cho Canvas/GameCanvas của game đã vá: vẽ game rồi vẽ bàn phím cảm ứng đè lên phần dưới màn hình
public class MrAn extends GameCanvas {
	private static final String KEYS="123456789*0#"; // mã phím chính là ký tự (KEY_NUM1.., KEY_STAR, KEY_POUND)

	private int down;   // phím đang chạm, 0 nếu không
	private int held;   // trạng thái game action của phím đang chạm
	private int latched;

	public MrAn(){
		super(false);
	}

	public MrAn(boolean suppressKeyEvents){
		super(suppressKeyEvents);
	}

	// Hàm paint của game được đổi tên thành PAINT
	protected void PAINT(Graphics g){
		super.paint(g);
	}

	protected void pointerPr(int x, int y){
	}

	protected void ointerReleased(int x, int y){
	}

	public void paint(Graphics g){
		PAINT(g);
		int w=getWidth()/3, h=getHeight()/10, top=getHeight()-4*h;
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
		for(int i=0; i<12; i++){
			int x=i%3*w, y=top+i/3*h;
			g.setColor(KEYS.charAt(i)==down?0xffff00:0xffffff);
			g.drawRect(x, y, w-1, h-1);
			g.drawChar(KEYS.charAt(i), x+w/2, y+(h-g.getFont().getHeight())/2, Graphics.HCENTER|Graphics.TOP);
		}
	}

	// Mã phím tại (x, y), hoặc 0 nếu ngoài bàn phím
	private int keyAt(int x, int y){
		int h=getHeight()/10, top=getHeight()-4*h;
		if(y<top||h==0)
		return 0;
		return KEYS.charAt(Math.min((y-top)/h, 3)*3+Math.min(x*3/getWidth(), 2));
	}

	protected void pointerPressed(int x, int y){
		down=keyAt(x, y);
		if(down==0){
			pointerPr(x, y);
			return;
		}
		int action=getGameAction(down);
		held=action==0?0:1<<action;
		latched|=held;
		keyPressed(down);
		repaint();
	}

	protected void pointerReleased(int x, int y){
		if(down==0){
			ointerReleased(x, y);
			return;
		}
		int k=down;
		down=held=0;
		keyReleased(k);
		repaint();
	}

	public int getKeyStates(){
		int s=super.getKeyStates()|latched;
		latched=held;
		return s;
	}
}
