/*
 * Base for the scenes the canvas drives: each subclass takes keys and draws a frame when asked,
 * keeping its own state, tick and key. The statics are shared by every scene: the canvas, screen
 * size and center, one looping music player, and one text page with its scroll offset. Music calls
 * go in order: playMusic readies a track, initAudio starts it, stopAudio stops it, releaseAudio
 * closes and clears it.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public abstract class Scene {
	public static GameCanvas game = null;
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static int centerX = 88;
	public static int centerY = 104;
	public static int pageScroll = 0;
	public static javax.microedition.media.Player music = null;
	/**
	 * The scrolling page: element 0 its title, the rest its lines.
	 */
	public static String[] page = null;

	public int state = 0;
	public int tick = 0;
	public int keyCode = 0;
	public Vector resources = null;

	public abstract void setKeyCode(int key);

	public abstract void render(Graphics g);

	public abstract void onSelect(int arg0);

	public abstract void setGame(GameCanvas game);

	public int readKey() {
		return this.keyCode;
	}

	// Readies the music to loop; initAudio starts it.
	public static void playMusic(String name) {
		try {
			Scene.music = Manager.createPlayer(Scene.class.getResourceAsStream(name), "audio/midi");
			Scene.music.realize();
			Scene.music.prefetch();
			// A loop count of -1 repeats without end.
			Scene.music.setLoopCount(-1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void initAudio() {
		try {
			if (Scene.music != null) {
				Scene.music.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopAudio() {
		try {
			if (Scene.music != null) {
				Scene.music.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void releaseAudio() {
		if (Scene.music != null) {
			Scene.music.close();
			// Cleared so later initAudio and stopAudio calls do nothing until playMusic runs
			// again.
			Scene.music = null;
		}
	}

	/**
	 * Reads /text{index}.txt: pages parted by an empty line, each page its title line and then its lines.
	 */
	public static String[][] loadTexts(int index) {
		StringBuffer buffer = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(Scene.class.getResourceAsStream("/text" + index + ".txt"), "UTF-8");
			for (int c = reader.read(); c != -1; c = reader.read()) {
				buffer.append((char) c);
			}
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// The two newlines let text ending in a line still close its last page: the first newline
		// ends that line and the second gives the blank line that flushes the page.
		String text = buffer.append("\n\n").toString();
		Vector pages = new Vector();
		Vector lines = new Vector();
		for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
			String line = text.substring(start, end).trim();
			if (line.length() > 0) {
				lines.addElement(line);
			} else if (lines.size() > 0) {
				String[] pageLines = new String[lines.size()];
				lines.copyInto(pageLines);
				pages.addElement(pageLines);
				lines.removeAllElements();
			}
		}
		String[][] result = new String[pages.size()][];
		pages.copyInto(result);
		return result;
	}

	/**
	 * Draws the page of text index 2 scrolled by pageScroll, the image below it while more is left.
	 * Up and down scroll; returns true on the right soft key.
	 */
	public static boolean showPage(Graphics g, Image image, int key) {
		if (Scene.page == null) {
			// Loaded once, as the first page of text 2; later calls reuse it.
			Scene.page = loadTexts(2)[0];
		}
		int bottom = Scene.screenHeight - 20;
		// Body line i sits at y 38 + (i - 1) * lineHeight, so the last one ends at 38 + (length -
		// 1) * lineHeight; maxScroll is how far that passes bottom, 188. With 11 elements and a 16
		// pixel line it is 38 + 160 - 188 = 10; a page that fits gives 0.
		int maxScroll = Math.max(0, 38 + (Scene.page.length - 1) * TextStyle.lineHeight - bottom);
		switch (key) {
		case -7:
			return true;
		case -1:
			Scene.pageScroll = Math.max(0, Scene.pageScroll - TextStyle.lineHeight);
			break;
		case -2:
			Scene.pageScroll = Math.min(maxScroll, Scene.pageScroll + TextStyle.lineHeight);
			break;
		}
		g.setColor(0x944C2C);
		g.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
		g.setFont(TextStyle.font);
		g.setColor(0x1B385F);
		// Clipping at bottom keeps scrolled text out of the strip for the image and label; the
		// clip is reset before those are drawn.
		g.setClip(0, 0, Scene.screenWidth, bottom);
		g.drawString(Scene.page[0], Scene.centerX, 30 - Scene.pageScroll, Graphics.HCENTER | Graphics.BOTTOM);
		for (int i = 1; i < Scene.page.length; ++i) {
			g.drawString(Scene.page[i], 16, 38 + (i - 1) * TextStyle.lineHeight - Scene.pageScroll, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
		if (Scene.pageScroll < maxScroll) {
			g.drawImage(image, Scene.centerX, Scene.screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setColor(0xFFFE8D);
		g.drawString("返回", Scene.screenWidth - 14, Scene.screenHeight - 8, Graphics.RIGHT | Graphics.BOTTOM);
		return false;
	}
}
