/*
 * Runs the game as a loop on its own thread: each pass has the current scene draw into one shared
 * off-screen image, then copies that image to the canvas and sleeps out the rest of an 80 ms
 * frame. Keys go straight to the current scene under the same lock as step, so none arrives
 * mid-frame. Setting exitRequested ends the loop and the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * The 176x208 frame that every scene draws on, kept from frame to frame.
	 */
	static Image screen = Image.createImage(176, 208);
	public static Graphics graphics = screen.getGraphics();

	public TitleScene titleScene = new TitleScene();
	public GameScene gameScene = new GameScene();
	public Transition transition = new Transition();
	public Image[] images = new Image[0];
	/**
	 * Null until the transition sets it; startGame does so before starting the thread, because
	 * step draws through it.
	 */
	public Scene scene = null;
	public boolean exitRequested = false;
	private MIDlet midlet;

	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
		this.titleScene.setGame(this);
		setFullScreenMode(true);
	}

	public final void startGame() {
		this.titleScene.showCover();
		this.transition.changeScene(this.titleScene, this.titleScene, false);
		new Thread(this).start();
	}

	public final void run() {
		while (!this.exitRequested) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			// Frame budget: if a pass took 30 ms the loop sleeps 50; if it took 90, wait is -10
			// and the next pass starts at once.
			long wait = 80 - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException ex) {
				}
			}
		}
		this.midlet.notifyDestroyed();
	}

	// Keys and frames take turns, so a key pressed during a frame is read by the next one, not cleared at its end.
	public final synchronized void step() {
		this.scene.render(GameCanvas.graphics);
	}

	protected final synchronized void keyPressed(int key) {
		this.scene.setKeyCode(key);
	}

	protected final void paint(Graphics g) {
		g.drawImage(GameCanvas.screen, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public static void drawRegion(int x, int y, int w, int h, int srcX, int srcY, Image image) {
		GameCanvas.graphics.drawRegion(image, srcX, srcY, w, h, 0, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public static void drawLabel(String text, int x, int y, int anchor, int color, int outlineColor) {
		GameCanvas.graphics.setFont(TextStyle.font);
		GameCanvas.graphics.setColor(outlineColor);
		// Outline: four copies shifted one pixel left, right, up and down, then the main color
		// drawn on top of them.
		GameCanvas.graphics.drawString(text, x - 1, y, anchor);
		GameCanvas.graphics.drawString(text, x + 1, y, anchor);
		GameCanvas.graphics.drawString(text, x, y - 1, anchor);
		GameCanvas.graphics.drawString(text, x, y + 1, anchor);
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(text, x, y, anchor);
	}
}
