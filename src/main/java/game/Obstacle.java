package game;

import java.util.Vector;

import core.GameState;

/**
 * Obstacles that block a trip ({type, strength} from a troop's action queue) until cleared.
 */
public final class Obstacle {
	private static Vector active = new Vector();

	public static void activate(int type, int strength) {
		active.addElement(new int[] { type, strength });
	}

	/** Removes the obstacle and shows its effect over the troop's tile. */
	public static void clear(int[] tile, int type, int strength) {
		for (int i = active.size() - 1; i >= 0; i--) {
			int[] o = (int[]) active.elementAt(i);
			if (o[0] == type) {
				active.removeElementAt(i);
				break;
			}
		}
		int[] p = GameMap.tileScreenPos[tile[1]][tile[0]];
		GameState.getInstance().showEffect(22, p[0] + 30, p[1]);
	}
}
