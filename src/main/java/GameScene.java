/*
 * Shows the player taken from GameData as text: each render rebuilds lines for name, map,
 * position, hp, mp, money, items and tasks and draws them over a filled background. Keys are
 * stored but not acted on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game proper, which is not part of this project: it shows the player that a new
 * or a loaded game hands over.
 */
public final class GameScene extends Scene {
	public Player player = null;

	public GameScene() {
		this.resources = new Vector();
	}

	/**
	 * Must run before the first render, since player starts null.
	 */
	public final void prepare() {
		this.player = GameData.player;
	}

	public final void setKeyCode(int key) {
		this.keyCode = key;
	}

	public final void render(Graphics g) {
		StringBuffer items = new StringBuffer("物品");
		for (int i = 0; i < this.player.items.size(); ++i) {
			items.append(' ').append(this.player.items.elementAt(i));
		}
		StringBuffer tasks = new StringBuffer("任务");
		for (int i = 0; i < this.player.tasks.length; ++i) {
			// Each task prints its elements 0 and 3, so {4, 0, 0, 6} reads as 4:6.
			tasks.append(' ').append(this.player.tasks[i][0]).append(':').append(this.player.tasks[i][3]);
		}
		String[] lines = { GameData.roleInfo[this.player.role][0],
				"地图 " + this.player.mapId + " 入口 " + this.player.mapEntry,
				"位置 " + this.player.x + "," + this.player.y,
				"生命 " + this.player.hp + "/" + this.player.maxHp,
				"法力 " + this.player.mp + "/" + this.player.maxMp,
				"金钱 " + this.player.money, items.toString(), tasks.toString() };
		g.setColor(0x944C2C);
		g.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
		g.setColor(0xFFFE8D);
		g.setFont(TextStyle.font);
		for (int i = 0; i < lines.length; ++i) {
			// Lines step down by the font height from y 16.
			g.drawString(lines[i], 16, 16 + i * TextStyle.lineHeight, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void onSelect(int arg0) {
	}

	public final void setGame(GameCanvas game) {
		Scene.game = game;
	}
}
