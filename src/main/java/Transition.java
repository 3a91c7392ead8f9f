import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Transition {
	public final void changeScene(Scene from, Scene to, boolean fade) {
		loadScene(from, to, (byte) 0);
	}

	// Loads the images that the scene lists, in their order, and makes it the current scene.
	public final void loadScene(Scene from, Scene to, byte mode) {
		Image[] images = new Image[to.resources.size()];
		for (int i = 0; i < images.length; ++i) {
			try {
				images[i] = Image.createImage(Transition.class.getResourceAsStream((String) to.resources.elementAt(i)));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Scene.game.images = images;
		Scene.game.scene = to;
	}
}
