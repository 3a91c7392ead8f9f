/*
 * Runs the title flow as a state machine that render advances once per frame: a logo screen, a
 * second splash screen, a scrolling intro animation, a six-entry menu, and the screens the menu
 * opens (three save slots, two paged text viewers, an image page and an opening dialogue that
 * loads the game scene with a new player). The methods showCover, startIntro, enterMenu and
 * startDialog each refill the resources list with the images the next state draws, reset the
 * shared counters and set state. The drawing code then reads those images by index from
 * Scene.game.images. The state, tick, frame, phase and selection fields are shared by all states,
 * so each entry method must reset the ones its state uses. Saved games sit in one record store as
 * three slot records plus a version record, read by loadScores and loadSlot, and a second store
 * holds the GameData.flags booleans.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TitleScene extends Scene {
	/**
	 * Highlighted menu entry, kept in 0..5 by handleKey's wrap-around and restored by enterMenu
	 * when a sub-screen returns.
	 */
	public byte menuIndex = 0;
	/**
	 * Page index in states 4 and 6, slot index 0..2 in state 5; handleKey sets it to 0 before
	 * opening any sub-screen.
	 */
	public byte selection = 0;
	/**
	 * Per-phase frame counter for the intro and the dialogue; in dialogue phase 2 it holds the
	 * sliding image's y coordinate instead.
	 */
	public int frame = 0;
	public int recordCount = 0;
	/**
	 * One entry per page: element 0 is the page title and the remaining elements are its body
	 * lines.
	 */
	public String[][] records = null;
	/**
	 * Replaced by loadScores with the int held in record 4 of the save store.
	 */
	public static int dataVersion = 1;
	/**
	 * Per-slot score, held as the stored int minus 1.
	 */
	public static int[] scores = new int[3];
	
	/**
	 * Sub-step of the intro (0..4) or of the dialogue (0..6); startIntro and startDialog both
	 * reset it to 0.
	 */
	public byte phase = 0;
	public short cloudX = 0; //云x坐标
	public byte fireFrame = 0;
	public short thiefX = -140; //黑影x坐标
	public short textX = 0; //文字x坐标
	
	public String flagStoreName = "LvCF_SMS_Rec"; //标志记录存储名
	/**
	 * -1 marks an empty slot; any other value is a row of GameData.roleInfo and the role index a
	 * saved record starts with.
	 */
	public static byte[] slotRoles = new byte[3];
	public String introText = "在一个月黑风高的夏夜，几个黑影在农舍屋顶闪过，屋顶瞬间燃起熊熊大火，“救命！。。”的呼喊声接着而来。";
	/**
	 * typeText's progress: the page being typed and the frames spent on it, reset by the dialogue
	 * before each new line.
	 */
	private int typePage = 0;
	private int typeTick = 0;
	private int dialogIndex = 0;
	public String[] dialogLines = new String[] {
			"知县: 堂下所跪何人?因何事前来击鼓?",
			"妇人：大人，不好了，昨夜上有强盗进入民女家中，把民女的两个孩子给抢走了，还放火烧了屋子。求大人替民女审冤啊~呜呜呜呜",
			"知县：什么！怎么又是此事？这可是这个月第七宗相同的案件了，那你有没看清强盗的模样?",
			"妇人：没有啊，大人，如何是好啊，呜呜~~~",
			"知县：（思考：本官可不想在本大人正式升任前，在本官的管辖区域内有什么事情！如果朝廷知道,乌纱帽不保啊.）来人那，快替我请吕长风来，。民女可先回去修缮房屋，等本衙的好消息吧。",
			"妇人：多谢大人，多谢大人!",
			"知县：还等什么，你们还不块快请吕长风来破案？" };
	/**
	 * The dialogue image rises one pixel per frame from slideStartY to slideEndY, so 135 to 97
	 * takes 38 frames.
	 */
	public static int slideStartY = 135;
	public static int slideEndY = 97;
	
	public TitleScene() {
		// No case of render matches -1, so nothing is drawn until showCover or another entry
		// method sets a state; loadScores runs here so slot data is ready before state 5 draws it.
		this.state = -1;
		this.resources = new Vector();
		loadScores();
	}

	public final void setKeyCode(int key) {
		// render sets keyCode back to 0 after every frame, so a stored code lasts only until the
		// next render.
		this.keyCode = key;
	}
	
	public final void render(Graphics g) {
		// Each state draws its own frame and handles its own keys; changing state only takes
		// effect on the next call.
		switch (this.state) {
		case 0: //显示logo
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
			GameCanvas.drawRegion(Scene.centerX - Scene.game.images[0].getWidth() / 2, Scene.centerY - Scene.game.images[0].getHeight() / 2,
					Scene.game.images[0].getWidth(), Scene.game.images[0].getHeight(), 0, 0,
					Scene.game.images[0]);
			g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
			// The logo stays up for 36 frames, counted from the tick of 0 that showCover sets.
			if (++this.tick == 36) {
				// State 1 counts tick up from -16 to 16, which keeps the second screen up for 32 frames.
				this.tick = -16;
				this.state = 1;
			}
			break;
		case 1:
			GameCanvas.graphics.setColor(0xFFFFFF);
			GameCanvas.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
			GameCanvas.drawRegion(Scene.screenWidth - Scene.game.images[1].getWidth(), Scene.centerY - Scene.game.images[1].getHeight()
					/ 2, Scene.game.images[1].getWidth(), Scene.game.images[1].getHeight(), 0, 0,
					Scene.game.images[1]);
			if (++this.tick == 16) {
				// startIntro sets state 2, so this branch runs only once.
				playMusic("/scene.mid");
				Scene.initAudio();
				Scene.game.titleScene.startIntro();
				Scene.game.transition.changeScene(this, this, false);
			}
			break;
		case 2:
			this.updateIntro();
			break;
		case 3:
			this.drawMenu();
			handleKey(this.readKey());
			break;
		case 4:
		case 6:
			// tick serves as a "page drawn" flag: the page is drawn once, and each key that
			// changes selection sets tick to 0 so the next frame redraws it.
			if (this.tick == 0) {
				drawTextPage(g);
				++this.tick;
			}
			
			switch (this.readKey()) {
			case -7:
				enterMenu(this.menuIndex);
				// The loaded pages are dropped on leaving; handleKey loads them again on the next
				// entry.
				this.records = null;
				break;
			case -6:
			case -2:
				this.tick = 0;
				// Pages wrap around; for example, with 7 records, moving forward from page 6 goes
				// to page 0.
				if (++this.selection >= this.recordCount) {
					this.selection = 0;
				}
				break;
			case -1:
				this.tick = 0;
				if (--this.selection < 0) {
					this.selection = (byte) (this.recordCount - 1);
				}
				break;
			}
			break;
		case 5:
			drawSaveSlots("读取记录", this.selection, "读取", "返回", g);
			
			GameCanvas.graphics.setColor(0xFFFE8D);
			switch (this.readKey()) {
			case -7:
				this.selection = 0;
				enterMenu(this.menuIndex);
				break;
			case -5:
			case -6:
				// An empty slot (role -1) is not loaded, so the key does nothing there.
				if (slotRoles[this.selection] > -1) {
					loadSlot(this.selection);
					Scene.game.gameScene.prepare();
					Scene.game.transition.loadScene(this, Scene.game.gameScene, (byte) 0);
				}
				break;
			case -1:
				if (--this.selection < 0) {
					this.selection = 2;
				}
				break;
			case -2:
				if (++this.selection > 2) {
					this.selection = 0;
				}
			}
			break;
		case 7:
			this.updateDialog();
			break;
		case 8:
			// showPage returns true once the page is finished, which hands control back to the
			// menu.
			if (Scene.showPage(GameCanvas.graphics, Scene.game.images[2], this.readKey())) {
				this.state = 3;
			}
			break;
		}
		this.keyCode = 0;
	}
	
	/**
	 * Writes each flag as one boolean byte, in array order, into record 1 of its store.
	 */
	private void saveFlags() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < GameData.flags.length; i++) {
				dos.writeBoolean(GameData.flags[i]);
			}
			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();
			RecordStore rs = RecordStore.openRecordStore(this.flagStoreName, true);
			// Record IDs in a record store start at 1, so the first save adds record 1 and every
			// later save overwrites it.
			if (rs.getNumRecords() <= 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the flags back in the order saveFlags wrote them; if the store has no record, the
	 * flags are left as they are.
	 */
	private void loadFlags() {
		try {
			RecordStore rs = RecordStore.openRecordStore(this.flagStoreName, true);
			if (rs.getNumRecords() > 0) {
				byte[] buf = rs.getRecord(1);
				rs.closeRecordStore();
				ByteArrayInputStream bais = new ByteArrayInputStream(buf);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < GameData.flags.length; i++) {
					// If the record is shorter than the flags array, readBoolean throws, and the
					// catch leaves the remaining flags unchanged.
					GameData.flags[i] = dis.readBoolean();
				}
				dis.close();
				bais.close();
				System.gc();
			} else
				rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs for the last menu entry: flags are stored before audio is released, and then the game
	 * is asked to exit.
	 */
	private void saveAndFinish() {
		saveFlags();
		Scene.stopAudio();
		Scene.releaseAudio();
		Scene.game.exitRequested = true;
	}

	public final void onSelect(int arg0) {
	}

	public final void setGame(GameCanvas game) {
		Scene.game = game;
	}

	public final void loadBonusRecords() {
		// recordCount drives both the page wrap-around in render and the "n/total" footer of
		// drawTextPage.
		this.records = loadTexts(1);
		this.recordCount = this.records.length;
	}

	/**
	 * Requires at least one record, since it indexes the last record at recordCount - 1.
	 */
	private void loadStory() {
		this.records = loadTexts(0);
		this.recordCount = this.records.length;
		String[] temp = this.records[this.recordCount - 1];
		int idx = temp.length - 1;
		temp[idx] = new StringBuffer(String.valueOf(temp[idx])).toString();
	}
	
	public final void startGame() {
		Scene.game.startGame();
	}
	
	/**
	 * Queues the three menu images, which drawMenu and state 8 read as images[0] to images[2], and
	 * opens the menu with entry index highlighted.
	 */
	public final void enterMenu(byte index) {
		this.resources.removeAllElements();
		this.resources.addElement("/cover.png");
		this.resources.addElement("/title.png");
		this.resources.addElement("/arrow.png");
		this.frame = 0;
		this.tick = 0;
		this.menuIndex = index;
		this.state = 3;
	}

	/**
	 * Queues the five intro images that updateIntro reads as images[0] to images[4], then resets
	 * every intro counter to its start position.
	 */
	private void startIntro() {
		this.resources.removeAllElements();
		this.resources.addElement("/flash/bg.png");
		this.resources.addElement("/flash/cloud.png");
		this.resources.addElement("/flash/fire1.png");
		this.resources.addElement("/flash/fire2.png");
		this.resources.addElement("/flash/thief.png");
		this.state = 2;
		this.frame = 0;
		this.tick = 0;
		this.phase = 0;
		this.cloudX = 0;
		this.fireFrame = 0;
		this.thiefX = -140;
		this.textX = 176;
	}
	
	/**
	 * State 0 draws images[0] centred on screen, and state 1 draws images[1] flush right.
	 */
	public final void showCover() {
		this.resources.removeAllElements();
		this.resources.addElement("/monternet.png");
		this.resources.addElement("/sp.png");
		this.tick = 0;
		this.state = 0;
	}
	
	/**
	 * Draws page selection of records as a bordered panel with a title, its body lines and a
	 * footer; for example, selection 2 of 7 pages shows "3/7".
	 */
	public final void drawTextPage(Graphics g) {
		int PADDING = 6; //边距
		int bgColor = 0x944C2C; //背景色
		int borderColor = 0xF1E9FF; //边框颜色
		
		g.setColor(bgColor);
		g.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
		g.fillRect(PADDING, PADDING, Scene.screenWidth - PADDING * 2, Scene.screenHeight - (PADDING * 2 - 2));
		
		g.setColor(borderColor);
		g.drawRect(PADDING - 1, PADDING - 1, Scene.screenWidth - (PADDING * 2 - 1), Scene.screenHeight - (PADDING * 2 - 3));
		
		g.setFont(TextStyle.font);
		byte page = selection;
		int titleY = 30;
		g.setColor(0x1B385F);
		// Element 0 of a record is its title, centred on its bottom edge. The
		// remaining elements are body lines, one per lineHeight.
		g.drawString(records[page][0], Scene.centerX, titleY, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawLine(Scene.centerX - 40, titleY + 3, Scene.centerX + 40, titleY + 3);

		int contentX = 16;
		int contentY = titleY + 8;
		// Body lines start 8 pixels below the title and are lineHeight apart, so line i sits at
		// titleY + 8 + lineHeight * i.
		int n = records[page].length - 1;
		for (int i = 0; i < n; ++i) {
			g.drawString(records[page][1 + i], contentX, contentY + TextStyle.lineHeight * i, Graphics.LEFT | Graphics.TOP);
		}

		int footerY = Scene.screenHeight - (PADDING + 2);
		int xTurn = PADDING + 8;
		int xExitOffset = PADDING + 8;
		
		g.setColor(0xFFFE8D);
		g.drawString("翻页", xTurn, footerY, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("退出", Scene.screenWidth - xExitOffset, footerY, Graphics.RIGHT
				| Graphics.BOTTOM);
		g.drawString(new StringBuffer().append(this.selection + 1).append("/")
				.append(this.recordCount).toString(), Scene.centerX, footerY,
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Key codes -6 and -5 open the highlighted entry, and -1 and -2 move the highlight with
	 * wrap-around between 0 and 5.
	 */
	private void handleKey(int key) {
		switch (key) {
		case -6:
		case -5:
			this.selection = 0;
			this.tick = 0;
			// Entries 0 to 5 open, in order: the opening dialogue (state 7), the save slots (state
			// 5), the two text viewers (states 4 and 6), the image page (state 8), and exit.
			switch (this.menuIndex) {
			case 0:
				loadFlags();
				Scene.game.titleScene.startDialog();
				Scene.game.transition.changeScene(this, this, false);
				break;
			case 1:
				loadScores();
				this.state = 5;
				break;
			case 2:
				loadBonusRecords();
				this.state = 4;
				break;
			case 3:
				loadStory();
				state = 6;
				break;
			case 4:
				state = 8;
				Scene.pageScroll = 0;
				break;
			case 5:
				saveAndFinish();
				break;
			default:
				break;
			}
			break;
		case -1:
			// selection is a byte, so stepping below 0 gives -1, which wraps to the last entry, 5.
			if (--this.menuIndex < 0) {
				this.menuIndex = 5;
			}
			break;
		case -2:
			if (++this.menuIndex >= 6) {
				this.menuIndex = 0;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fills slotRoles and scores from the save store, creating an empty store layout on first use.
	 */
	public static void loadScores() {
		int i;
		// All slots start out marked empty, so any failure below leaves every slot empty.
		for (i = 0; i < slotRoles.length; ++i) {
			slotRoles[i] = -1;
		}

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("LM_KongCheng_RMS_GR", true);
			if (rs.getNumRecords() == 0) {
				// 新建三个空存档位和一条版本记录
				for (i = 0; i < 3; ++i) {
					byte[] buf = new byte[1];
					buf[0] = -1;
					rs.addRecord(buf, 0, buf.length);
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// writeInt stores version 1 as four big-endian bytes, 00 00 00 01, which become
				// record 4.
				dos.writeInt(1);
				byte[] buf = bos.toByteArray();
				bos.close();
				dos.close();
				rs.addRecord(buf, 0, buf.length);
				rs.closeRecordStore();
				// A new store has no saves, so scores keep whatever values they already had.
				return;
			}
		} catch (Exception ex) {
			return;
		}
		try {
			for (i = 0; i < 3; ++i) {
				// Slot i is record i + 1.
				byte[] buf = rs.getRecord(i + 1);
				slotRoles[i] = buf[0];
				// A one-byte record holds only the empty marker. A longer record is a full save
				// whose bytes 1 to 4 are a big-endian int; for example, 00 00 01 2D is 301, which
				// gives score 300, the same value loadSlot gets from readInt() - 1.
				if (buf.length != 1) {
					scores[i] = (buf[1] << 24 | (buf[2] & 0xFF) << 16 | (buf[3] & 0xFF) << 8 | buf[4] & 0xFF) - 1;
				}
			}
			byte[] versionRecord = rs.getRecord(4);
			// Rebuilds the int from the four bytes of the version record; the stored 00 00 00 01
			// gives 1.
			dataVersion = versionRecord[0] << 24 | versionRecord[1] << 16 | versionRecord[2] << 8 | versionRecord[3] & 0xFF;
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the three slot rows 20 pixels apart, starting at y = 44, with a red 6x6 marker beside
	 * the selected row; a null label is not drawn.
	 */
	public static void drawSaveSlots(String title, byte selected, String leftLabel,
			String rightLabel, Graphics g) {
		g.setColor(0x944C2C);
		g.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
		g.fillRect(6, 6, Scene.screenWidth - 12, Scene.screenHeight - 10);
		g.setColor(0xF1E9FF);
		g.drawRect(5, 5, Scene.screenWidth - 11, Scene.screenHeight - 9);
		GameCanvas.graphics.setColor(0x1B385F);
		GameCanvas.graphics.setFont(TextStyle.font);
		GameCanvas.graphics.drawString(title, Scene.centerX, 28, Graphics.HCENTER | Graphics.BOTTOM);
		GameCanvas.graphics.drawLine(Scene.centerX - 40, 32, Scene.centerX + 40, 32);

		for (int slot = 0; slot < 3; ++slot) {
			if (slotRoles[slot] == -1) {
				// Entries are right-aligned at centerX + 20.
				GameCanvas.graphics.drawString("-----------", Scene.centerX + 20, 44 + 20 * slot, Graphics.RIGHT | Graphics.TOP);
			} else {
				// A filled slot shows its score, two spaces, then the first column of its role's
				// row, for example "300  " followed by that name.
				GameCanvas.graphics.drawString(new StringBuffer(String.valueOf(scores[slot]))
						.append("  ").append(GameData.roleInfo[slotRoles[slot]][0]).toString(),
						Scene.centerX + 20, 44 + slot * 20, Graphics.RIGHT | Graphics.TOP);
			}
		}

		GameCanvas.graphics.setColor(0xFF0000);
		GameCanvas.graphics.fillRect(Scene.centerX - 74, 44 + selected * 20 + 3, 6, 6);
		GameCanvas.graphics.setColor(0x9F7938);
		g.setFont(TextStyle.font);
		if (leftLabel != null) {
			g.drawString(leftLabel, 14, Scene.screenHeight - 8, Graphics.LEFT | Graphics.BOTTOM);
		}

		if (rightLabel != null) {
			g.drawString(rightLabel, Scene.screenWidth - 14, Scene.screenHeight - 8, Graphics.RIGHT | Graphics.BOTTOM);
		}

	}

	/**
	 * Rebuilds GameData.player from record slot + 1 and sets scores[slot]; it returns false only
	 * when the store or the record can't be read.
	 */
	private static boolean loadSlot(int slot) {
		RecordStore rs;
		byte[] buf;
		try {
			// The store is opened without creating it, so a missing store raises a
			// RecordStoreException subclass and the method returns false.
			rs = RecordStore.openRecordStore("LM_KongCheng_RMS_GR", false);
			if (rs.getNumRecords() == 0) {
				return false;
			}
			buf = rs.getRecord(slot + 1);
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			return false;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bais);
		GameData.player = new Player();
		try {
			// Fields are read strictly in record order; reading even one field at a different
			// position shifts every later field of an existing save.
			byte roleIndex = dis.readByte();
			scores[slot] = dis.readInt() - 1;
			GameData.player.mapId = dis.readShort();
			GameData.player.mapEntry = dis.readByte();
			GameData.player.status = dis.readByte();
			GameData.player.hp = dis.readShort();
			GameData.player.maxHp = dis.readShort();
			GameData.player.mp = dis.readShort();
			GameData.player.maxMp = dis.readShort();
			// The role is selected and the map entered before the stats are read, and updateStats
			// runs only after all three stats are in.
			GameData.selectRole(roleIndex);
			GameData.player.enterMap(GameData.player.mapId, GameData.player.mapEntry);

			for (int j = 0; j < 3; ++j) {
				GameData.player.stats[j] = dis.readInt();
			}

			GameData.player.updateStats();
			GameData.player.x = dis.readShort();
			GameData.player.y = dis.readShort();
			GameData.player.direction = dis.readByte();
			GameData.player.money = dis.readInt();
			GameData.player.exp = dis.readInt();
			GameData.player.nextExp = dis.readInt();
			GameData.player.playTime = dis.readInt();
			GameData.player.attack = dis.readShort();
			GameData.player.defense = dis.readShort();
			GameData.player.agility = dis.readShort();
			GameData.player.luck = dis.readShort();

			for (int j = 0; j < 4; ++j) {
				GameData.player.equipment[j] = dis.readShort();
			}

			GameData.player.itemCount = dis.readByte();

			// The byte before this loop sets how many item bytes follow.
			for (int j = 0; j < GameData.player.itemCount; ++j) {
				GameData.player.addItem(dis.readByte());
			}

			GameData.player.taskCount = dis.readByte();
			// Each task row holds four shorts, but only columns 0 and 3 come from the record.
			GameData.player.tasks = new short[GameData.player.taskCount][4];

			for (int j = 0; j < GameData.player.taskCount; ++j) {
				GameData.player.tasks[j][0] = dis.readByte();
				GameData.player.tasks[j][3] = dis.readByte();
			}

			// Four lists follow, each as a short count and then count pairs of shorts.
			for (int j = 0; j < 4; ++j) {
				Vector list = new Vector();
				short count = dis.readShort();

				for (int k = 0; k < count; ++k) {
					short[] pair = new short[] { dis.readShort(), dis.readShort() };
					list.addElement(pair);
				}

				GameData.player.pairLists[j] = list;
			}
		} catch (Exception ex) {
		}

		// Parse errors above are swallowed, so a truncated record leaves the player partly filled;
		// afterLoad still runs and the method still returns true.
		try {
			GameData.player.afterLoad();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * Each menu entry is a 72x22 cell of images[1]: source column 0 when plain, 72 when
	 * highlighted. For example, a highlighted entry 2 copies (72, 44) to (6, 117).
	 */
	private void drawMenu() {
		GameCanvas.drawRegion(0, 0, Scene.game.images[0].getWidth(), Scene.game.images[0].getHeight(), 0, 0,
				Scene.game.images[0]);
		for (int i = 0; i < 6; ++i) {
			int srcX = 0;
			if (this.menuIndex == i) {
				srcX = 72;
			}
			GameCanvas.drawRegion(6, 73 + i * 22, 72, 22,
					srcX, i * 22, Scene.game.images[1]);
		}

	}
	
	/**
	 * Draws and advances one intro frame: a scrolling cloud, then thieves crossing (phase 1), fire
	 * from phase 2 on, and the caption scrolling throughout until the menu opens.
	 */
	private void updateIntro() {
		GameCanvas.drawRegion(0, 0, Scene.game.images[0].getWidth(), Scene.game.images[0].getHeight(), 0, 0, Scene.game.images[0]);
		GameCanvas.drawRegion(cloudX, 0, Scene.game.images[1].getWidth(), Scene.game.images[1].getHeight(), 0, 0, Scene.game.images[1]);
		// The cloud moves 10 pixels left per frame and re-enters at x = 176 once it has fully left
		// the screen.
		cloudX -= 10;
		if (cloudX + Scene.game.images[1].getWidth() < 0) {
			cloudX = 176;
		}

		if (phase >= 2) {
			// fireFrame cycles 0..7, and fireFrame / 2 selects one of four source frames, each
			// held for two frames.
			GameCanvas.drawRegion(25, 104, 32, 44, fireFrame / 2 * 32, 0, Scene.game.images[2]);
			GameCanvas.drawRegion(70, 94, 32, 44, fireFrame / 2 * 32, 0, Scene.game.images[2]);
			GameCanvas.drawRegion(84, 116, 40, 92, fireFrame / 2 * 40, 0, Scene.game.images[3]);
			++fireFrame;
			if (fireFrame >= 8) {
				fireFrame = 0;
			}
		}

		switch (phase) {
		case 0:
			++frame;
			// Phase 0 lasts 36 frames before the thieves appear.
			if (frame > 35) {
				frame = 0;
				phase = 1;
				thiefX = -142;
			}
			break;
		case 1:
			// Five copies of the thief strip are drawn at staggered offsets; frame cycles 0..3, so
			// frame / 2 selects source x 0 or 142.
			GameCanvas.drawRegion(thiefX - 90, 65, 142, 46, frame / 2 * 142, 0, Scene.game.images[4]);
			GameCanvas.drawRegion(thiefX - 30, 70, 142, 46, frame / 2 * 142, 0, Scene.game.images[4]);
			GameCanvas.drawRegion(thiefX, 75, 142, 46, frame / 2 * 142, 0, Scene.game.images[4]);
			GameCanvas.drawRegion(thiefX - 60, 80, 142, 46, frame / 2 * 142, 0, Scene.game.images[4]);
			GameCanvas.drawRegion(thiefX - 115, 85, 142, 46, frame / 2 * 142, 0, Scene.game.images[4]);
			++frame;
			if (frame >= 4) {
				frame = 0;
			}

			thiefX += 10;
			// Starting from -142 and moving 10 pixels per frame, thiefX passes 418 after 57
			// frames.
			if (thiefX > 418) {
				frame = 0;
				phase = 2;
			}
			break;
		case 2:
			++frame;
			// Phase 2 shows only the fire for 101 frames.
			if (frame > 100) {
				frame = 0;
				phase = 3;
			}
			break;
		case 3:
			// Phase 3 waits until the caption has scrolled fully off the left edge.
			if (textX + TextStyle.font.stringWidth(introText) < 0) {
				phase = 4;
			}
			break;
		case 4:
			// This case falls through into default, which does nothing.
			Scene.game.titleScene.enterMenu((byte) 0);
			Scene.game.transition.changeScene(this, Scene.game.titleScene, false);
		default:
			break;
		}

		// The caption moves 2 pixels left on every frame, starting when the intro starts, and is
		// drawn only while part of it is still at x >= 0.
		textX -= 2;
		if (textX + TextStyle.font.stringWidth(introText) >= 0) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.setFont(TextStyle.font);
			GameCanvas.graphics.drawString(introText, textX, 2, Graphics.LEFT | Graphics.TOP);
		}

		GameCanvas.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
		GameCanvas.drawLabel("跳过", 141, Scene.screenHeight - TextStyle.lineHeight, Graphics.LEFT | Graphics.TOP, 0xFEFAB3, 0);
		// Key code -7 skips straight to the menu, whatever the phase.
		switch (this.readKey()) {
		case -7:
			Scene.game.titleScene.enterMenu((byte) 0);
			Scene.game.transition.changeScene(this, Scene.game.titleScene, false);
		default:
			break;
		}

	}

	/**
	 * Queues the five dialogue images (background, sliding image, panel, two heads) that
	 * updateDialog reads as images[0] to images[4].
	 */
	private void startDialog() {
		this.resources.removeAllElements();
		this.resources.addElement("/flash/bg1.png");
		this.resources.addElement("/flash/woman.png");
		this.resources.addElement("/jm4.png");
		this.resources.addElement("/flash/head0.png");
		this.resources.addElement("/flash/head1.png");
		this.state = 7;
		this.frame = 0;
		this.tick = 0;
		this.phase = 0;
	}

	private void updateDialog() {
		// Draws and advances one frame of the opening dialogue; when the last line finishes, or on
		// key -7, it loads the game scene with a new player of role 0.
		int PANEL_Y = 148;
		int TEXT_LINE1_Y = 153;
		
		GameCanvas.drawRegion(0, 0, Scene.game.images[0].getWidth(), Scene.game.images[0].getHeight(), 0, 0,
				Scene.game.images[0]);
		if (this.phase >= 3 && this.phase <= 6) {
			// The subtraction binds before the shift, so this is (screenWidth - width) / 2, which centres
			// the image. A 160-pixel image lands at x = 8.
			GameCanvas.drawRegion(Scene.screenWidth - Scene.game.images[1].getWidth() >> 1, slideEndY,
					Scene.game.images[1].getWidth(), Scene.game.images[1].getHeight(), 0, 0,
					Scene.game.images[1]);
		}

		// The panel is centred the same way as the sliding image above.
		int PANEL_X = Scene.screenWidth - Scene.game.images[2].getWidth() >> 1;
		switch (phase) {
		case 0:
			++frame;
			// Phase 0 shows only the background for 21 frames.
			if (frame > 20) {
				frame = 0;
				phase = 1;
				typePage = 0;
				typeTick = 0;
			}
			break;
		
		case 1:
			GameCanvas.drawRegion(PANEL_X, PANEL_Y, Scene.game.images[2].getWidth(), Scene.game.images[2].getHeight(), 0, 0,
					Scene.game.images[2]);
			
			int bossHeadX = PANEL_X + 15;
			int textAreaX = PANEL_X + 66;
            
			GameCanvas.drawRegion(bossHeadX, TEXT_LINE1_Y, Scene.game.images[4].getWidth(), Scene.game.images[4].getHeight(), 0, 0, Scene.game.images[4]);
			// With width 94 and charWidth 18, this types five characters per line on two lines, so
			// the 7-character call fits on one page.
			boolean done = typeText("升....堂!", textAreaX, TEXT_LINE1_Y, 94, 2, 0x98C3F1);
			
			++frame;
			// The call must be fully typed and at least 31 frames must have passed; frame then
			// becomes the sliding image's starting y.
			if (done && frame > 30) {
				frame = slideStartY;
				phase = 2;
			}
			break;
		
		case 2:
			GameCanvas.drawRegion(Scene.screenWidth - Scene.game.images[1].getWidth() >> 1, frame, Scene.game.images[1].getWidth(),
					Scene.game.images[1].getHeight(), 0, 0, Scene.game.images[1]);
			--frame;
			if (frame <= slideEndY) {
				frame = 0;
				phase = 3;
				dialogIndex = 0;
			}
			break;
		
		case 3:
			GameCanvas.drawRegion(PANEL_X, PANEL_Y, Scene.game.images[2].getWidth(), Scene.game.images[2].getHeight(), 0, 0, Scene.game.images[2]);
			typePage = 0;
			typeTick = 0;
			// phase 3 only picks the speaker and resets typing, so each line costs one setup frame
			// before it starts typing in phase 4 or 5.
			if (dialogIndex >= dialogLines.length) {
				phase = 6;
			} else {
				if (dialogIndex % 2 == 1) {
					GameCanvas.drawRegion(PANEL_X + 15, TEXT_LINE1_Y, Scene.game.images[3].getWidth(), Scene.game.images[3].getHeight(), 0, 0, Scene.game.images[3]);
					phase = 4;
				} else {
					GameCanvas.drawRegion(PANEL_X + 15, TEXT_LINE1_Y, Scene.game.images[4].getWidth(), Scene.game.images[4].getHeight(), 0, 0, Scene.game.images[4]);
					phase = 5;
				}

			}
			break;
		
		case 4:
			GameCanvas.drawRegion(PANEL_X, PANEL_Y, Scene.game.images[2].getWidth(), Scene.game.images[2].getHeight(), 0, 0, Scene.game.images[2]);
			GameCanvas.drawRegion(PANEL_X + 15, TEXT_LINE1_Y, Scene.game.images[3].getWidth(), Scene.game.images[3].getHeight(), 0, 0, Scene.game.images[3]);
			
			if (this.typeText(this.dialogLines[this.dialogIndex], 
				PANEL_X + 66, TEXT_LINE1_Y, 94, 2, 0xDB7690)) {
				++this.dialogIndex;
				this.phase = 3;
			}

			break;
		
		case 5:
			GameCanvas.drawRegion(PANEL_X, PANEL_Y, Scene.game.images[2].getWidth(), Scene.game.images[2].getHeight(), 0, 0, Scene.game.images[2]);
			GameCanvas.drawRegion(PANEL_X + 15, TEXT_LINE1_Y, Scene.game.images[4].getWidth(), Scene.game.images[4].getHeight(), 0, 0, Scene.game.images[4]);
			
			if (this.typeText(this.dialogLines[this.dialogIndex], 
				PANEL_X + 66, TEXT_LINE1_Y, 94, 2, 0x98C3F1)) {
				++this.dialogIndex;
				this.phase = 3;
			}

			break;
		
		// The dialogue's end and the skip key below do the same thing: a new player with role 0
		// and a switch to the game scene.
		case 6:
			GameData.player = new Player();
			GameData.selectRole((byte) 0);
			Scene.game.gameScene.prepare();
			Scene.game.transition.loadScene(this, Scene.game.gameScene, (byte) 0);
		}

		GameCanvas.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
		GameCanvas.drawLabel("跳过", Scene.screenWidth, Scene.screenHeight - TextStyle.lineHeight, Graphics.RIGHT | Graphics.TOP, 0xFEFAB3, 0);

		switch (this.readKey()) {
		case -7:
			GameData.player = new Player();
			GameData.selectRole((byte) 0);
			Scene.game.gameScene.prepare();
			Scene.game.transition.loadScene(this, Scene.game.gameScene, (byte) 0);
		default:
			break;
		}

	}
	
	// 逐页打字显示文本，整段显示完毕时返回true
	private boolean typeText(String text, int x, int y, int width, int lines, int color) {
		// Reveals text one page at a time, one character every three frames. Each page stays fully
		// shown for one frame before the next page starts typing, and once all pages are done the
		// last page is redrawn in full.
		boolean done = false;
		int CHARS_PER_LINE = charsPerLine(width);
		int CHARS_PER_PAGE = CHARS_PER_LINE * lines;
		int TOTAL_PAGES = text.length() / CHARS_PER_PAGE;
		// The last page may be partial; for example, 23 characters at 10 per page gives 3 pages.
		if (text.length() % CHARS_PER_PAGE != 0) {
			++TOTAL_PAGES;
		}

		// done becomes true only on the call after the last page completes, so callers see true
		// one frame after the text is fully shown.
		if (this.typePage >= TOTAL_PAGES) {
			done = true;
			drawTextLines(x, y, width, lines, text, (TOTAL_PAGES - 1) * CHARS_PER_PAGE, 100, color);
		} else {
			int start = this.typePage * CHARS_PER_PAGE;
			++this.typeTick;
			// typeTick / 3 is the number of characters shown, so a 7-character page completes at
			// typeTick 21.
			if (drawTextLines(x, y, width, lines, text, start, this.typeTick / 3, color)) {
				this.typeTick = 0;
				++this.typePage;
			}
		}

		return done;
	}

	// 从start起绘制一页中的前count个字符，整页都已显示时返回true
	private boolean drawTextLines(int x, int y, int width, int lines, String text, int start, int count, int color) {
		// The clip limits drawing to the text box, lines * lineHeight tall, and is reset to the
		// full screen before returning.
		GameCanvas.graphics.setClip(x, y, width, lines * TextStyle.lineHeight);
		int CHARS_PER_LINE = charsPerLine(width);
		// count is capped at one page, so typeText's 100 on finished text simply means the full
		// page.
		if (CHARS_PER_LINE * lines < count) {
			count = CHARS_PER_LINE * lines;
		}

		String page;
		// Near the end of the text the page is shorter than a full page, and count is trimmed to
		// the characters that remain.
		if (start + lines * CHARS_PER_LINE > text.length()) {
			page = text.substring(start);
			if (start + count > text.length()) {
				count = text.length() - start;
			}
		} else {
			page = text.substring(start, start + lines * CHARS_PER_LINE);
		}

		GameCanvas.graphics.setFont(TextStyle.font);
		GameCanvas.graphics.setColor(color);

		for (int line = 0; line < lines && line <= count
				/ CHARS_PER_LINE; ++line) {
			int end = (line + 1) * CHARS_PER_LINE;
			if (end > count) {
				end = count;
			}

			if (end > page.length()) {
				end = page.length();
			}

			GameCanvas.graphics.drawString(page.substring(line * CHARS_PER_LINE, end), x, y + line * TextStyle.lineHeight, Graphics.LEFT | Graphics.TOP);
		}

		GameCanvas.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
		// Returns true once every character of this page is visible.
		if (count >= page.length()) {
			return true;
		}

		return false;
	}

	/**
	 * Converts a pixel width into whole characters; for example, 94 / 18 gives 5.
	 */
	private static int charsPerLine(int width) {
		// A charWidth of 0 or less is replaced with 18 in the shared TextStyle field, which also
		// avoids dividing by zero.
		if (TextStyle.charWidth <= 0) {
			TextStyle.charWidth = 18;
		}

		return width / TextStyle.charWidth;
	}
}
