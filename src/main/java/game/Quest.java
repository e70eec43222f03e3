package game;

import app.game.Equipment;

/**
 * A quest on offer or running. location is the same array as tilePos; progress is null until
 * the party sets out.
 */
public final class Quest extends Building {
	private static int nextId;
	public int id;
	public int[] location = tilePos;
	public int difficulty;
	public Progress progress;
	Equipment clearInfo;

	/** Week count when the party set out, and now. */
	public static final class Progress {
		public int startWeek;
		public int currentWeek;
	}

	public Quest(Equipment info, int[] tile) {
		this.info = info;
		id = nextId++;
		difficulty = info.rank;
		rank = info.rank;
		location[0] = tile[0];
		location[1] = tile[1];
	}

	public final Equipment getInfo() {
		return info;
	}

	/** The cleared definition, null while not cleared. */
	public final Equipment getClearInfo() {
		return clearInfo;
	}
}
