/*
 * Checks, under Robolectric, that a hero sent to a tile beyond the town wall gets a path of
 * adjacent, walkable cells ending at that tile, then walks it frame by frame without standing on a
 * blocked cell and arrives with an empty path.
 */
package game;

import app.village.Play;
import core.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathTest
{
	/**
	 * Move types 0 and 3 count as impassable, for both planned cells and tiles the hero stands on.
	 */
	private static boolean blocked(PathNode cell)
	{
		return cell.moveType == 0 || cell.moveType == 3;
	}

	@Test
	public void anAdventurerSentBehindTheTownWallWalksRoundItAndArrives() throws Exception
	{
		Play.town();
		GameState state = GameState.getInstance();
		state.encounters.removeAllElements();
		state.monsterUnits.removeAllElements();
		Battle.getInstance().currentQuest = null;
		Battle.getInstance().onNewWeek(false);
		Unit hero = (Unit) state.heroUnits.elementAt(0);
		// a tile outside the wall; the straight line to it crosses the wall, the gate is off to one side
		int[][] zone = GameMap.zoneRects[Battle.currentLevel];
		int[] to = {zone[0][0] + 4, zone[0][1] + 2};
		// The grid is indexed row first, so tile[1] picks the row.
		PathNode prev = state.grid[hero.tile[1]][hero.tile[0]];
		hero.chooseMoveTarget(to);
		assertTrue(hero.path.size() > 0);
		for (int i = 0; i < hero.path.size(); i++)
		{
			int[] p = (int[]) hero.path.elementAt(i);
			PathNode cell = state.grid[p[1]][p[0]];
			// Each step moves at most one cell on each axis, so diagonal steps pass; the first
			// step is measured from the hero's start tile.
			assertTrue(Math.abs(p[0] - prev.position[0]) <= 1 && Math.abs(p[1] - prev.position[1]) <= 1);
			assertFalse(blocked(cell));
			prev = cell;
		}
		// The last path cell must be the target's own grid node.
		assertSame(state.grid[to[1]][to[0]], prev);
		// it walks the path: never onto the wall, and it gets there
		for (int i = 0; i < 1000 && !(hero.tile[0] == to[0] && hero.tile[1] == to[1] && hero.path.size() == 0); i++)
		{
			// The loop stops after 1000 frames, so a hero that never arrives fails the asserts
			// below instead of hanging.
			Play.frames(1);
			assertFalse(blocked(state.grid[hero.tile[1]][hero.tile[0]]));
		}
		assertEquals(to[0], hero.tile[0]);
		assertEquals(to[1], hero.tile[1]);
		assertEquals(0, hero.path.size());
	}
}
