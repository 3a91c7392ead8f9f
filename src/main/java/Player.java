import java.util.Vector;

public final class Player {
	public byte role = 0;
	public short mapId = 0;
	public byte mapEntry = 0;
	public byte status = 0;
	public short hp = 0;
	public short maxHp = 0;
	public short mp = 0;
	public short maxMp = 0;
	public int[] stats = new int[3];
	public short x = 0;
	public short y = 0;
	public byte direction = 0;
	public int money = 0;
	public int exp = 0;
	public int nextExp = 0;
	public int playTime = 0;
	public short attack = 0;
	public short defense = 0;
	public short agility = 0;
	public short luck = 0;
	public short[] equipment = new short[4];
	public byte itemCount = 0;
	/**
	 * Item ids, as Byte.
	 */
	public Vector items = new Vector();
	public byte taskCount = 0;
	public short[][] tasks = new short[0][4];
	public Vector[] pairLists = new Vector[4];

	public final void enterMap(short map, byte entry) {
		this.mapId = map;
		this.mapEntry = entry;
	}

	public final void addItem(byte id) {
		this.items.addElement(new Byte(id));
	}

	// Keeps hp and mp within their maxima.
	public final void updateStats() {
		this.hp = (short) Math.min(this.hp, this.maxHp);
		this.mp = (short) Math.min(this.mp, this.maxMp);
	}

	// A record cut short ends before all the items and tasks that it counts are read.
	public final void afterLoad() {
		this.itemCount = (byte) this.items.size();
		this.taskCount = (byte) this.tasks.length;
	}
}
