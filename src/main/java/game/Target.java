package game;

import app.game.Equipment;
import core.GameState;
import ralrarex.android.util.Bits;

/**
 * What a running quest aims at: its definition, its reward rank and the facility that sent the
 * party.
 */
public class Target {
	public Troop troop;
	public int rank;
	protected Equipment info;

	public final Troop getTroop() {
		return troop;
	}

	public final Equipment getEquipment() {
		return info;
	}

	/** Ends the running quest. */
	public static void finish() {
		Battle.getInstance().endQuest();
	}

	/** Clear effects of e: the boss's clear counter (flag 2) or the upgrade count (flag 4). */
	public static void complete(Equipment e) {
		if (Bits.has(e.flags, 2)) {
			GameState.getInstance().towers[e.towerIndex].misses++;
		} else if (Bits.has(e.flags, 4)) {
			e.turns++;
		}
		Quest q = Battle.getInstance().currentQuest;
		if (q != null) {
			q.clearInfo = e;
		}
	}
}
