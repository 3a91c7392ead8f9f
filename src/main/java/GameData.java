public final class GameData {
	/**
	 * The story flags; exit saves them and a new game loads them back.
	 */
	public static boolean[] flags = new boolean[64];
	/**
	 * A row per role, element 0 its name. Role 0 is the detective.
	 */
	public static String[][] roleInfo = { { "吕长风" } };
	public static Player player = null;

	public static void selectRole(byte role) {
		GameData.player.role = role;
	}
}
