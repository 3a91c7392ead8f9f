/*
 * Runs the game headless in MicroEmulator: the static block builds an emulator context with no
 * window and in-memory record stores, and before each test every store is deleted, the flags are
 * cleared and a fresh MIDlet is built. Nothing runs on a thread; tests advance time by calling
 * step and give keys through keyPressed followed by one step, then check scene state, loaded image
 * counts, saved data and pixels of the shared screen image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game as the MIDlet joins it, in MicroEmulator without a window: keys through the canvas's
 * key handler, frames through its loop's step.
 */
public class GameTest {
	static {
		// Supplies a window-less display component, J2SE input, display and fonts, and resources
		// from the test class path.
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return GameTest.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// The --rms memory option keeps record stores in memory; the setup sits in a static block
		// so it is done before any MIDlet is made.
		new Common(context).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
	}

	private GameMIDlet midlet;
	private GameCanvas game;

	@Before
	public void start() throws Exception {
		// listRecordStores returns null when there are no stores, hence the null check.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; ++i) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		// The flags are static and outlive a test, so they go back to all false.
		GameData.flags = new boolean[GameData.flags.length];
		launch();
	}

	// What GameCanvas.startGame does, but the test's own calls to step stand for the loop's thread.
	private void launch() {
		this.midlet = new GameMIDlet();
		this.game = this.midlet.canvas;
		this.game.titleScene.showCover();
		// No thread is started, so nothing moves until a test calls step.
		this.game.transition.changeScene(this.game.titleScene, this.game.titleScene, false);
	}

	private void frames(int count) {
		for (int i = 0; i < count; ++i) {
			this.game.step();
		}
	}

	private void press(int key) {
		this.game.keyPressed(key);
		// The key is read by this step, since keys and frames take turns.
		this.game.step();
	}

	private void toMenu() {
		// After 68 frames the intro has begun; the right soft key then skips to the menu.
		frames(68);
		press(-7);
	}

	private void choose(int entry) {
		toMenu();
		for (int i = 0; i < entry; ++i) {
			press(-2);
		}
		// -5 picks the entry under the cursor.
		press(-5);
	}

	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		GameCanvas.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private static int[] snapshot() {
		int[] rgb = new int[176 * 208];
		GameCanvas.screen.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		return rgb;
	}

	@Test
	public void startShowsBothLogosThenTheIntroThenTheMenu() {
		// Logo timing: state 0 for the first 35 frames, 1 from frame 36, 2 from frame 68.
		frames(35);
		assertEquals(0, this.game.titleScene.state);
		frames(1);
		assertEquals(1, this.game.titleScene.state);
		frames(32);
		assertEquals(2, this.game.titleScene.state);
		assertEquals(5, this.game.images.length);
		int count = 0;
		// The cap of 2000 stops the loop should the intro never end.
		while (this.game.titleScene.state == 2 && count < 2000) {
			this.game.step();
			++count;
		}
		assertEquals(3, this.game.titleScene.state);
		// Background, thieves and fire take 194 frames before the caption may leave.
		assertTrue(count > 194);
		assertEquals(3, this.game.images.length);
	}

	@Test
	public void rightSoftKeySkipsTheIntro() {
		frames(70);
		press(-7);
		assertEquals(3, this.game.titleScene.state);
		assertEquals(3, this.game.images.length);
	}

	@Test
	public void menuWrapsBothWaysAndHighlightsTheEntryUnderTheCursor() {
		toMenu();
		// Up from entry 0 wraps to 5, and down from 5 back to 0, so the menu has six entries.
		press(-1);
		assertEquals(5, this.game.titleScene.menuIndex);
		press(-2);
		assertEquals(0, this.game.titleScene.menuIndex);
		press(-2);
		frames(1);
		// Rows are 22 pixels apart from y 80: with the cursor on entry 1, row 0 shows 0x806040 and
		// the highlighted row 1 shows 0xF0D080.
		assertEquals(0x806040, pixel(10, 80));
		assertEquals(0xF0D080, pixel(10, 80 + 22));
	}

	@Test
	public void exitStopsTheMusicAndEndsTheLoop() {
		frames(68);
		javax.microedition.media.Player music = Scene.music;
		assertEquals(javax.microedition.media.Player.STARTED, music.getState());
		press(-7);
		// Up from the first entry wraps to the last one, exit.
		press(-1);
		press(-5);
		assertTrue(this.game.exitRequested);
		assertEquals(javax.microedition.media.Player.CLOSED, music.getState());
		assertNull(Scene.music);
		// With exitRequested set, run skips its loop and only calls notifyDestroyed.
		this.game.run();
	}

	@Test
	public void flagsThatExitSavesComeBackWithTheNextNewGame() {
		GameData.flags[3] = true;
		choose(5);
		// Cleared by hand, so only a load can bring it back after the relaunch.
		GameData.flags[3] = false;
		launch();
		choose(0);
		assertTrue(GameData.flags[3]);
	}

	@Test
	public void recordsAndStoryPageBothWaysAndGoBack() throws Exception {
		for (int entry = 2; entry <= 3; ++entry) {
			start();
			choose(entry);
			assertEquals(entry == 2 ? 4 : 6, this.game.titleScene.state);
			int pages = this.game.titleScene.recordCount;
			assertTrue(pages >= 2);
			frames(1);
			int[] first = snapshot();
			press(-2);
			assertEquals(1, this.game.titleScene.selection);
			frames(1);
			assertFalse(Arrays.equals(first, snapshot()));
			// Two ups from selection 1 wrap past 0 to the last page.
			press(-1);
			press(-1);
			assertEquals(pages - 1, this.game.titleScene.selection);
			// -6 returns to the first page, which must draw exactly as before.
			press(-6);
			assertEquals(0, this.game.titleScene.selection);
			frames(1);
			assertArrayEquals(first, snapshot());
			press(-7);
			assertEquals(3, this.game.titleScene.state);
		}
	}

	@Test
	public void scrollingPageScrollsWithinItsTextAndGoesBack() {
		choose(4);
		assertEquals(8, this.game.titleScene.state);
		press(-1);
		assertEquals(0, Scene.pageScroll);
		// At scroll 0 more text is left, so the image covers pixel 88, 200; at the end the
		// background color shows there.
		assertEquals(0xFFFE8D, pixel(88, 200));
		// Forty presses pass the end; scrolling stops at maxScroll.
		for (int i = 0; i < 40; ++i) {
			press(-2);
		}
		int end = Scene.pageScroll;
		assertTrue(end > 0);
		assertEquals(0x944C2C, pixel(88, 200));
		press(-1);
		assertEquals(end - TextStyle.lineHeight, Scene.pageScroll);
		press(-7);
		assertEquals(3, this.game.titleScene.state);
	}

	@Test
	public void newGameTypesTheDialogOrSkipsItAndStartsAsRoleZero() {
		choose(0);
		assertEquals(7, this.game.titleScene.state);
		assertEquals(5, this.game.images.length);
		int count = 0;
		while (this.game.scene != this.game.gameScene && count < 5000) {
			this.game.step();
			++count;
		}
		assertSame(this.game.gameScene, this.game.scene);
		// Every character of the seven lines takes three frames.
		assertTrue(count > 3 * 150);
		assertEquals(0, GameData.player.role);
		assertSame(GameData.player, this.game.gameScene.player);
		launch();
		choose(0);
		frames(5);
		// The right soft key skips the dialog straight into the game scene.
		press(-7);
		assertSame(this.game.gameScene, this.game.scene);
	}

	// A slot record of role 0 in the layout that loadSlot reads.
	private static byte[] slot() throws Exception {
		// Field order: role byte, an int, mapId, entry and status, the four hp and mp shorts,
		// three int stats, x and y, direction, then money, exp, nextExp and playTime as ints, then
		// eight shorts: attack, defense, agility, luck and four equipment ids.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeInt(40001);
		out.writeShort(7);
		out.writeByte(2);
		out.writeByte(1);
		short[] shorts = { 50, 80, 20, 30 };
		for (int i = 0; i < shorts.length; ++i) {
			out.writeShort(shorts[i]);
		}
		int[] stats = { 11, 12, 13 };
		for (int i = 0; i < stats.length; ++i) {
			out.writeInt(stats[i]);
		}
		out.writeShort(40);
		out.writeShort(60);
		out.writeByte(3);
		int[] ints = { 500, 900, 1000, 3600 };
		for (int i = 0; i < ints.length; ++i) {
			out.writeInt(ints[i]);
		}
		for (int i = 0; i < 8; ++i) {
			out.writeShort(21 + i);
		}
		// Item count 2 with items 5 and 9, then task count 1, whose task gets 4 and 6 as its
		// elements 0 and 3.
		out.write(new byte[] { 2, 5, 9, 1, 4, 6 });
		// Four pair lists, each a count and then its pairs: empty, one pair (8, 9), empty, empty.
		short[] lists = { 0, 1, 8, 9, 0, 0 };
		for (int i = 0; i < lists.length; ++i) {
			out.writeShort(lists[i]);
		}
		return bytes.toByteArray();
	}

	@Test
	public void loadGameLoadsAFilledSlotWithEveryFieldAndNotAnEmptyOne() throws Exception {
		RecordStore store = RecordStore.openRecordStore("LM_KongCheng_RMS_GR", true);
		byte[] record = slot();
		store.setRecord(1, record, 0, record.length);
		// Slot 2 is cut after its first item.
		store.setRecord(3, record, 0, 68);
		store.closeRecordStore();
		choose(1);
		assertEquals(5, this.game.titleScene.state);
		// Records 1 and 3 fill slots 0 and 2; the empty slot 1 reads as role -1.
		assertArrayEquals(new byte[] { 0, -1, 0 }, TitleScene.slotRoles);
		assertEquals(40000, TitleScene.scores[0]);
		frames(1);
		// A filled slot stands on its marker's row, 20 pixels a slot: slot 2's text lies below y 87.
		int[] row = new int[86];
		boolean ink = false;
		for (int y = 87; y < 97; ++y) {
			GameCanvas.screen.getRGB(row, 0, 86, 22, y, 86, 1);
			for (int x = 0; x < row.length; ++x) {
				ink |= (row[x] & 0xFFFFFF) != 0x944C2C;
			}
		}
		assertTrue(ink);
		// Up from slot 0 wraps to slot 2, so there are three slots.
		press(-1);
		assertEquals(2, this.game.titleScene.selection);
		press(-2);
		press(-2);
		// Picking the empty slot 1 stays on the load screen.
		press(-5);
		assertEquals(5, this.game.titleScene.state);
		press(-7);
		assertEquals(3, this.game.titleScene.state);
		press(-5);
		press(-1);
		// -6 loads the cut slot 2, which brings one item and no tasks.
		press(-6);
		assertSame(this.game.gameScene, this.game.scene);
		Player player = GameData.player;
		assertEquals(1, player.itemCount);
		assertEquals(0, player.taskCount);
		launch();
		choose(1);
		press(-5);
		player = GameData.player;
		assertArrayEquals(new int[] { 7, 2, 1, 50, 80, 20, 30, 40, 60, 3, 500, 900, 1000, 3600, 21, 22, 23, 24 },
				new int[] { player.mapId, player.mapEntry, player.status, player.hp, player.maxHp, player.mp,
						player.maxMp, player.x, player.y, player.direction, player.money, player.exp,
						player.nextExp, player.playTime, player.attack, player.defense, player.agility, player.luck });
		assertArrayEquals(new int[] { 11, 12, 13 }, player.stats);
		assertArrayEquals(new short[] { 25, 26, 27, 28 }, player.equipment);
		assertEquals(2, player.itemCount);
		assertEquals(new Byte((byte) 9), player.items.elementAt(1));
		assertEquals(1, player.taskCount);
		assertArrayEquals(new short[] { 4, 0, 0, 6 }, player.tasks[0]);
		assertEquals(8, ((short[]) player.pairLists[1].elementAt(0))[0]);
		assertEquals(0, player.pairLists[3].size());
	}
}
