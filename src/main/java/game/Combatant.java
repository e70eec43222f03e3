package game;

import app.game.Tower;

/**
 * What a fighter shares with the monster records: flags (bit 4096 = speed bonus) and the stat
 * scaling by record level.
 */
public class Combatant {
	public int flags;

	/** value grows 10% per level step of the record. */
	public static int scaleStat(Tower tower, int value, int step) {
		return value + value * tower.level * step / 10;
	}

	/** Upgraded (rematch) records get half as much again. */
	public static int scaleUpgradedStat(Tower tower, int value, int step) {
		return scaleStat(tower, value, step) * 3 / 2;
	}
}
