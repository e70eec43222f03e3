package game;

import app.game.Equipment;

/**
 * A quest seen as a place on the map (CameraView, Encounter): tilePos is its tile.
 */
public class Building extends Target {
	public int[] tilePos = new int[2];

	public static void clear() {
		finish();
	}

	public static void apply(Equipment e) {
		complete(e);
	}

	/** True when tile is within one tile of the running quest's place. */
	public static boolean isInside(int[] tile) {
		Quest q = Battle.getInstance().currentQuest;
		if (q == null) {
			return false;
		}
		return Math.abs(tile[0] - q.tilePos[0]) <= 1 && Math.abs(tile[1] - q.tilePos[1]) <= 1;
	}
}
