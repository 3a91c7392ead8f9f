/*
 * Shows the canvas when the platform starts the app and calls the title scene's startGame; pausing
 * and destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	public GameCanvas canvas = new GameCanvas(this);

	protected final void startApp() {
		Display.getDisplay(this).setCurrent(this.canvas);
		this.canvas.titleScene.startGame();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
