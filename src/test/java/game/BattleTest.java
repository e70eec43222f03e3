/*
 * Tests combat and movement on the town map, using the game state and Battle singletons that every
 * test in the process shares. Each test first calls start, which brings up the town and empties
 * the lists of field units, encounters and projectiles, so that units from an earlier test do not
 * interfere. Some tests run whole frames through Play.frames and Input.press and read the outcome
 * from the state. Others call the unit, formation, projectile and path-finding methods directly
 * and trace their numbers.
 */
package game;

import app.village.Display;
import app.village.GameForm;
import app.village.Input;
import app.village.Play;
import core.GameState;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.util.Bits;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest
{
	/**
	 * These three are set by start, and each test calls it first.
	 */
	private GameForm town;
	private GameState state;
	private Battle battle;

	private void start() throws Exception
	{
		town = Play.town();
		state = GameState.getInstance();
		battle = Battle.getInstance();
		// the tests of this class share one process: each begins with an empty field
		state.encounters.removeAllElements();
		state.monsterUnits.removeAllElements();
		state.projectiles.removeAllElements();
		state.heroUnits.removeAllElements();
		battle.currentQuest = null;
		battle.onNewWeek(false);
	}

	private int[] townCentre()
	{
		// The zone is two corner points; the centre is their midpoint rounded down, so corners
		// (10,4) and (21,15) give (15,9).
		int[][] zone = GameMap.zoneRects[Battle.currentLevel];
		return new int[] {(zone[0][0] + zone[1][0]) / 2, (zone[0][1] + zone[1][1]) / 2};
	}

	@Test
	public void inBattleModeAConfirmShootsFromTheCommanderAndTheHitHurtsTheTarget() throws Exception
	{
		start();
		// After one frame in mode 2, exactly one monster is on the field.
		town.setMode(2);
		Play.frames(1);
		assertEquals(1, state.monsterUnits.size());
		Unit monster = (Unit) state.monsterUnits.elementAt(0);
		int hp = monster.hp;
		// nobody for the monster to chase; the commander stands four tiles from it
		state.heroUnits.removeAllElements();
		// Positions count 100 units to a tile, so +400 on x puts the commander four tiles from the
		// monster.
		Battle.commander.position.set(monster.position.x + 400, 0, monster.position.z);
		Input.press(0x100000);
		// One frame after the press, the shot is already in flight.
		Play.frames(1);
		assertEquals(1, state.projectiles.size());
		assertSame(monster, Battle.commander.target);
		// At most 300 frames; the loop ends as soon as the projectile list empties.
		for (int i = 0; i < 300 && state.projectiles.size() > 0; i++)
			Play.frames(1);
		assertEquals(0, state.projectiles.size());
		assertTrue(monster.hp < hp);
	}

	@Test
	public void aMonsterStruckOnTheMapsLastRowStaysOnTheMapAndTheFightGoesOn() throws Exception
	{
		start();
		town.setMode(2);
		Play.frames(1);
		Unit monster = (Unit) state.monsterUnits.elementAt(0);
		state.heroUnits.removeAllElements();
		// mapHeight * 100 is the map's far edge in z, so edge lies 2 units inside the last row,
		// and the commander stands four tiles back from it.
		int edge = GameMap.mapHeight * 100 - 2;
		monster.position.set(monster.position.x, 0, edge);
		Battle.commander.position.set(monster.position.x, 0, edge - 400);
		Input.press(0x100000);
		Play.frames(1);
		for (int i = 0; i < 300 && state.projectiles.size() > 0; i++)
			Play.frames(1);
		assertEquals(0, state.projectiles.size());
		// the hit pushes away from the commander, over the edge; the push stops on the last row
		assertTrue(monster.position.z < GameMap.mapHeight * 100);
		// Twenty more frames check that play goes on with the town form still on top.
		Play.frames(20);
		assertSame(town, Display.current());
	}

	@Test
	public void anEncounterIsFoughtToItsEndAndPaysTheAdventurers() throws Exception
	{
		start();
		int[][] zone = GameMap.zoneRects[Battle.currentLevel];
		// outside the town's gate, so that the adventurers' path out is short
		Encounter e = Encounter.create(0, new int[] {(zone[0][0] + zone[1][0]) / 2, zone[0][1] + 3});
		assertNotNull(e);
		assertTrue(e.members.size() > 0);
		int gold = 0;
		for (int i = 0; i < state.players.length; i++)
			gold += state.players[i].gold;
		boolean fought = false;
		// Up to 3000 frames, or until the encounter leaves the list; whenever another form opens
		// over the town, a press and a frame move past it, and fought records whether the front
		// line ever held a unit.
		for (int i = 0; i < 3000 && state.encounters.contains(e); i++)
		{
			Play.frames(1);
			fought |= e.formation.front.size() > 0;
			if (Display.current() != town)
			{
				Input.press(0x100000);
				Play.frames(1);
			}
		}
		assertTrue(fought);
		assertFalse(state.encounters.contains(e));
		assertTrue(state.isEventDone(91));
		int after = 0;
		for (int i = 0; i < state.players.length; i++)
			after += state.players[i].gold;
		// The adventurers' total gold must rise over the encounter.
		assertTrue(after > gold);
	}

	@Test
	public void hitsDamageAndTheFormationsTurns() throws Exception
	{
		start();
		Unit hero = (Unit) state.heroUnits.elementAt(0);
		Unit monster = Battle.createUnit(99, 0, townCentre());
		assertTrue(Unit.computeDamage(hero, monster) >= 1);
		// the defence can take a strike down to 1, never below
		int defence = hero.getPlayer().stats[1];
		// Defence is raised for a single call and restored at once, since the player is shared
		// with later tests.
		hero.getPlayer().stats[1] = 1000;
		assertEquals(1, Unit.computeDamage(monster, hero));
		hero.getPlayer().stats[1] = defence;
		// a monster at 0 goes down and leaves; an adventurer at 0 retreats and comes back healed
		hero.target = monster;
		// Damage equal to the monster's hp takes it to exactly 0; the hit on the hero overshoots
		// by 5 and must stop at 0.
		Unit.resolveHit(hero, monster, monster.hp);
		assertEquals(16, monster.actionState);
		assertNull(hero.target);
		assertSame(hero, monster.target);
		Unit.resolveHit(monster, hero, hero.hp + 5);
		assertEquals(0, hero.hp);
		assertEquals(2, hero.actionState);
		// 200 updates of each unit are enough for the monster to be removed and the hero to return
		// at full hp.
		for (int i = 0; i < 200; i++)
		{
			hero.update();
			monster.update();
		}
		assertTrue(monster.removed);
		assertEquals(1, hero.actionState);
		assertEquals(hero.getMaxHp(), hero.hp);

		// the front line acts at half period, 3 ticks apart from 10; the back line at the full
		// period, 40 later; a line that loses its last unit dissolves the formation
		Formation f = new Formation();
		Unit a = Battle.createUnit(100, 0, townCentre());
		Unit b = Battle.createUnit(101, 0, townCentre());
		Unit m = Battle.createUnit(102, 0, townCentre());
		Unit[] all = {a, b, m};
		for (int i = 0; i < all.length; i++)
			all[i].flags = Bits.set(all[i].flags, 128);
		f.front.addElement(a);
		f.front.addElement(b);
		f.back.addElement(m);
		// Ticks 1 to 39 return false; tick 40 sets a to 10, b to 13 and leaves m at 0; ticks 41 to
		// 80 then set m to 50 and complete cycle 1.
		for (int i = 1; i < 40; i++)
			assertFalse(f.tick());
		assertEquals(0, a.actionDelay);
		f.tick();
		assertEquals(10, a.actionDelay);
		assertEquals(13, b.actionDelay);
		assertEquals(0, m.actionDelay);
		for (int i = 41; i <= 80; i++)
			assertFalse(f.tick());
		assertEquals(50, m.actionDelay);
		assertEquals(1, f.cycle);
		m.flags = Bits.clear(m.flags, 128);
		boolean over = false;
		for (int i = 1; i <= 80; i++)
			over |= f.tick();
		// When the back line loses m, the whole formation dissolves, and its front units also lose
		// bit 128.
		assertTrue(over);
		assertEquals(0, f.front.size());
		assertFalse(Bits.has(a.flags, 128));
	}

	@Test
	public void aLobTakesAsLongWhicheverWayItsTargetLies() throws Exception
	{
		start();
		Unit a = Battle.createUnit(100, 0, townCentre());
		Unit b = Battle.createUnit(101, 0, townCentre());
		int[] frames = new int[2];
		for (int i = 0; i < 2; i++)
		{
			// straight along the ground's z, then along its x, 300 away
			b.position.set(a.position.x + 300 * i, 0, a.position.z + 300 * (1 - i));
			// frames[i] counts the updates before update returns true.
			Projectile lob = Projectile.launch(1, a, b);
			while (!lob.update())
				frames[i]++;
		}
		// The list is emptied so that nothing launched here stays in the shared state.
		state.projectiles.removeAllElements();
		assertEquals(frames[1], frames[0]);
	}

	@Test
	public void theDangerMapsHoldNothingOnACellThatCantBeWalked() throws Exception
	{
		start();
		// a blocked cell far enough out that no cell's half-coordinates reach its own entries
		int x = 0, y = 0;
		// The x == 0 conditions end both loops at the first match; a match can never have x == 0,
		// because col starts above mapWidth / 4.
		for (int row = GameMap.mapHeight / 4 + 1; row < GameMap.mapHeight && x == 0; row++)
			for (int col = GameMap.mapWidth / 4 + 1; col < GameMap.mapWidth && x == 0; col++)
				if (state.cells[row][col].moveType == 0 || state.cells[row][col].moveType == 3)
				{
					x = col;
					y = row;
				}
		assertTrue(x > 0);
		Unit hero = (Unit) state.heroUnits.elementAt(0);
		// halfTile counts half-tiles, so 2x and 2y put the hero on the blocked tile, whose four
		// entries in tileDanger are checked below; the hero is moved back to 0 once the maps are
		// built.
		hero.halfTile[0] = 2 * x;
		hero.halfTile[1] = 2 * y;
		state.game.updateDangerMaps();
		hero.halfTile[0] = hero.halfTile[1] = 0;
		// i from 0 to 3 visits the tile's four half-cells, with row offset i / 2 and column offset
		// i % 2.
		for (int i = 0; i < 4; i++)
			assertEquals(0, state.game.tileDanger[2 * y + i / 2][2 * x + i % 2]);
		// The half-cell just left of the tile still gets danger, which shows the map was filled
		// around the hero.
		assertTrue(state.game.tileDanger[2 * y][2 * x - 1] > 0);
	}

	@Test
	public void anAdventurerWithoutAWeaponIsOfferedOneOfTheLowestColumns() throws Exception
	{
		start();
		app.game.Player player = state.players[0];
		int weapon = player.weaponId;
		player.weaponId = -1;
		int picked = app.game.Unit.pickEquipment(1, player, 0);
		player.weaponId = weapon;
		boolean any = false;
		// The test passes early if the pick matches any entry that has a nonzero state and column
		// of 2 or less; if no such entry exists, the pick must be 0, and if entries exist but none
		// matches, assertFalse fails.
		for (int i = 0; i < app.village.Game.weapons.length; i++)
		{
			app.game.Unit entry = app.village.Game.weapons[i];
			if (entry.state != 0 && entry.column <= 2)
			{
				any = true;
				if (entry.recordId == picked)
					return;
			}
		}
		assertFalse(any);
		assertEquals(0, picked);
	}

	@Test
	public void thePathSearchReachesFartherWithAHigherLimit() throws Exception
	{
		start();
		int[] c = townCentre();
		Unit walker = Battle.createUnit(99, 0, c);
		PathNode from = state.grid[c[1]][c[0]];
		PathFinder finder = PathFinder.getInstance();
		// With limit 0, only the start cell is expanded, so the result holds just its neighbours.
		Vector near = new Vector(finder.findReachable(walker, from, 7, 0));
		Vector far = new Vector(finder.findReachable(walker, from, 7, 200));
		assertTrue(near.size() > 0);
		assertTrue(far.size() > near.size());
		assertFalse(far.contains(from));
		for (int i = 0; i < near.size(); i++)
		{
			PathNode n = (PathNode) near.elementAt(i);
			// only the start cell was expanded: its neighbours
			assertTrue(Math.abs(n.position[0] - c[0]) <= 1 && Math.abs(n.position[1] - c[1]) <= 1);
			assertTrue(far.contains(n));
		}
		// Results come in non-decreasing cost, so lastElement is the costliest cell reached.
		for (int i = 1; i < far.size(); i++)
			assertTrue(((PathNode) far.elementAt(i - 1)).cost <= ((PathNode) far.elementAt(i)).cost);
		// the path to the farthest cell runs back to the start step by step
		PathNode end = (PathNode) far.lastElement();
		// tracePath fills walker.path; each step may move at most one cell along each axis from
		// the one before, starting at the centre, and the last step must be end's own position
		// array.
		assertTrue(PathFinder.tracePath(walker, from, end));
		int[] prev = c;
		for (int i = 0; i < walker.path.size(); i++)
		{
			int[] p = (int[]) walker.path.elementAt(i);
			assertTrue(Math.abs(p[0] - prev[0]) <= 1 && Math.abs(p[1] - prev[1]) <= 1);
			prev = p;
		}
		assertSame(end.position, prev);
	}
}
