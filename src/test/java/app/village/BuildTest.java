package app.village;

import app.game.Building;
import core.GameState;
import game.CameraView;
import game.PathNode;
import game.Troop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.math.vector.Point;

import static org.junit.Assert.*;

/**
 * Building mode (GameForm mode 1), entered through the menu and driven by taps on tiles. The town
 * is tiles 5..18 both ways, with roads on column 11 and row 12. The town stays in memory from one
 * test to the next, so each test uses tiles of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildTest
{
	GameForm town;
	GameState gs;
	// frames a tap on the map is held down
	int held = 1;

	@Before
	public void start() throws Exception
	{
		town = Play.town();
		gs = GameState.getInstance();
		gs.status.longs[0] = 50000;
		Building.rotation = 0;
	}

	// Main menu (TownScreen 3) entry: 0 build, 1 road, 2 remove, 3 move.
	void menu(int entry)
	{
		Play.tap(100, 5);
		Play.tap(50, 60 + entry * 20);
	}

	// Build list (TownScreen 14) entry: 1 house 500 G, 2 weapon shop 1500 G (two tiles).
	void build(int entry)
	{
		menu(0);
		Play.tap(120, 137 + entry * 20);
		assertEquals(1, town.gameMode);
	}

	// The back (2) and rotate (9) buttons at the ends of the prompt strip.
	void back()
	{
		Play.tap(20, Display.getHeight() - 10);
	}

	void rotate()
	{
		Play.tap(Display.getWidth() - 20, Display.getHeight() - 10);
	}

	// Taps towards the tile until the cursor stands on it, then taps it once more to confirm.
	void at(int x, int y)
	{
		Point iso = new Point();
		iso.set(x * 100 + 50, 0, y * 100 + 50);
		for (int i = 0; i < 8 && (CameraView.cursorTile[0] != x || CameraView.cursorTile[1] != y); i++)
		{
			tapWorld(iso);
			Play.frames(20);
		}
		assertArrayEquals(new int[]{x, y}, CameraView.cursorTile);
		tapWorld(iso);
		Play.frames(2);
	}

	// Taps the point on the screen, or the nearest point of the map view towards it.
	void tapWorld(Point iso)
	{
		int[] out = new int[2];
		CameraView.isoToScreen(iso, out);
		int x = Display.getWidth() / 2 + (int) ((out[0] - CameraView.position.x) * town.tileSize / 100);
		int y = Display.getHeight() / 2 + (int) ((CameraView.position.y - out[1]) * town.tileSize / 100);
		Play.tap(Math.max(40, Math.min(Display.getWidth() - 40, x)), Math.max(60, Math.min(Display.getHeight() - 60, y)), held);
	}

	PathNode cell(int x, int y)
	{
		return gs.cells[y][x];
	}

	long money()
	{
		return gs.status.longs[0];
	}

	@Test
	public void placesABuildingOnAFreeTownTileForItsCost()
	{
		build(1);
		at(8, 8);
		Troop house = cell(8, 8).getUnit();
		assertNotNull(house);
		assertEquals(6, house.getType().id);
		assertEquals(1, cell(8, 8).content);
		assertEquals(50000 - 500, money());
		assertEquals("已经建造了", Building.prompt);
		// the building site becomes the house once its interval (60) has passed; a house whose
		// traits hold 8192 and 65536 brings their events 212 and 215, not those of 512 and 1024
		assertEquals(0, house.mode);
		house.getType().traits = 8192 | 65536;
		Play.frames(70);
		house.getType().traits = 0;
		assertEquals(1, house.mode);
		assertTrue(gs.hasSeenMessage(212) && gs.hasSeenMessage(215));
		assertFalse(gs.hasSeenMessage(74) || gs.hasSeenMessage(75));
		TownTest.closeAll();
	}

	@Test
	public void refusesAnOccupiedTile()
	{
		build(1);
		at(14, 8);
		Troop house = cell(14, 8).getUnit();
		at(14, 8);
		assertEquals("有建筑物了", Building.prompt);
		assertSame(house, cell(14, 8).getUnit());
		assertEquals(50000 - 500, money());
	}

	@Test
	public void refusesATileOutsideTheTown()
	{
		build(1);
		at(4, 8);
		assertEquals("请在街内选择", Building.prompt);
		assertNull(cell(4, 8).getUnit());
		assertEquals(50000, money());
	}

	@Test
	public void withoutTheMoneyMessage11ComesAndNothingChanges()
	{
		gs.status.longs[0] = 499;
		build(1);
		at(14, 15);
		assertTrue(gs.hasSeenMessage(11));
		assertNull(cell(14, 15).getUnit());
		assertEquals(4, cell(14, 15).content);
		assertEquals(499, money());
		Play.frames(2);
		assertEquals(0, ((TownScreen) Display.current()).screenId);
	}

	@Test
	public void aRefusalRaisedOnThePressStaysAfterThatTapsRelease()
	{
		build(1);
		at(7, 15);
		back();
		gs.status.longs[0] = 299;
		menu(3);
		// the press on the cursor's tile picks the building up: 300 G asked; the refusal opens
		// while the finger is still down
		held = 3;
		at(7, 15);
		Play.frames(5);
		assertEquals(0, ((TownScreen) Display.current()).screenId);
		assertEquals(6, Building.action);
		Play.tap(100, 100);
		assertSame(town, Display.current());
		back();
		// a road's first tile, pressed, with less than one tile's price
		gs.status.longs[0] = 5;
		menu(1);
		at(6, 7);
		Play.frames(5);
		assertEquals(0, ((TownScreen) Display.current()).screenId);
		Play.tap(100, 100);
		assertSame(town, Display.current());
		assertEquals(5, money());
	}

	@Test
	public void laysARoadAlongTheLongerAxisChargedPerTile()
	{
		menu(1);
		at(6, 7);
		assertEquals(2, Building.action);
		at(8, 6);
		for (int x = 6; x <= 8; x++)
			assertEquals(3, cell(x, 7).content);
		assertEquals(4, cell(8, 6).content);
		assertEquals(50000 - 3 * 10, money());
		assertEquals(1, Building.action);
	}

	@Test
	public void removesABuilding()
	{
		build(1);
		at(16, 9);
		back();
		assertEquals(0, town.gameMode);
		menu(2);
		at(16, 9);
		assertEquals("撤去了", Building.prompt);
		assertNull(cell(16, 9).getUnit());
		assertEquals(4, cell(16, 9).content);
	}

	@Test
	public void removesARoadFromOneTileToAnother()
	{
		menu(2);
		at(11, 14);
		assertEquals(5, Building.action);
		at(11, 16);
		assertEquals("撤去了", Building.prompt);
		for (int y = 14; y <= 16; y++)
			assertEquals(4, cell(11, y).content);
		assertEquals(3, cell(11, 17).content);
	}

	@Test
	public void movesABuildingFor300AndNotOntoItsOwnFootprint()
	{
		build(1);
		at(7, 15);
		back();
		menu(3);
		at(7, 15);
		assertEquals(7, Building.action);
		long before = money();
		Troop house = cell(7, 15).getUnit();
		at(7, 15);
		assertSame(house, cell(7, 15).getUnit());
		assertEquals(before, money());
		at(8, 16);
		assertNull(cell(7, 15).getUnit());
		assertEquals(4, cell(7, 15).content);
		assertEquals(6, cell(8, 16).getUnit().getType().id);
		assertEquals(before - 300, money());
	}

	@Test
	public void rotateTogglesTheGhost()
	{
		build(2);
		rotate();
		assertEquals(1, Building.rotation);
		at(15, 15);
		assertNotNull(cell(16, 15).getUnit());
		assertSame(cell(15, 15).getUnit(), cell(16, 15).getUnit());
		rotate();
		assertEquals(0, Building.rotation);
	}
}
