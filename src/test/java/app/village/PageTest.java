/*
 * Checks that taps on the town map and on the menus open the right pages: residents, monsters,
 * facilities, quest markers, the menu entries and queued messages. page() runs six frames and
 * returns the page on top, or null, and close taps a page away and expects the map back. tapButton
 * finds a button by scanning the screen for its registered hit area. tapMap and tapMarker move the
 * camera and then turn a map point into a tap in logical screen pixels.
 */
package app.village;

import android.graphics.Bitmap;

import app.game.Building;
import app.game.Tower;
import core.GameState;
import game.Battle;
import game.CameraView;
import game.GameMap;
import game.Quest;
import game.Troop;
import game.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.ViewHost;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageTest
{
	/** The page on top, or null when the map is. */
	static TownScreen page()
	{
		// Six frames give a page opened by the last tap or key time to come to the top.
		Play.frames(6);
		return Display.current() instanceof TownScreen ? (TownScreen) Display.current() : null;
	}

	/** Taps the page away and checks that the map is back. */
	static void close(GameForm town)
	{
		Play.tap(120, 300);
		// A page that leads on to another page fails here, so callers loop with page() while more
		// pages are queued.
		assertSame(town, Display.current());
	}

	/** Taps the on-screen area registered with the id. */
	static void tapButton(int id)
	{
		Play.frames(1);
		// The scan steps two pixels each way in logical coordinates and taps the first hit found,
		// row by row from the top; an area thinner than two pixels can be missed.
		for (int y = 0; y < Display.getHeight(); y += 2)
			for (int x = 0; x < Display.getWidth(); x += 2)
				if (touch.Button.getInstance().hit(x, y) == id)
				{
					Play.tap(x, y);
					return;
				}
		fail("button " + id + " is not on screen");
	}

	/** Puts the camera away to the left of a point of the map and taps a little above the point. */
	static void tapMap(int x, int y, int above, int away)
	{
		// Setting both position and target keeps the camera from gliding. The tap falls at width/2
		// + away and height/2 − above; with away 100 and above 14 it is 100 px right of the centre
		// and 14 px above it.
		CameraView.position.set(x - away, y, 0);
		CameraView.target.set(x - away, y, 0);
		Play.frames(2);
		Play.tap(Display.getWidth() / 2 + x - (int) CameraView.position.x, Display.getHeight() / 2 - above - y + (int) CameraView.position.y);
	}

	/**
	 * Puts the camera left of the point (the cursor stands in the view's middle) and taps the
	 * middle of the marker drawn in the colour.
	 */
	static void tapMarker(int x, int y, int color)
	{
		CameraView.position.set(x - 60, y, 0);
		CameraView.target.set(x - 60, y, 0);
		Play.frames(2);
		// The screenshot is in device pixels, so the mean of the matching pixels is divided by the
		// host's scale to get the logical point that Play.tap expects.
		Bitmap b = TownTest.screen();
		int n = 0, sx = 0, sy = 0;
		for (int py = 0; py < b.getHeight(); py++)
			for (int px = 0; px < b.getWidth(); px++)
				if (b.getPixel(px, py) == color)
				{
					n++;
					sx += px;
					sy += py;
				}
		assertTrue(n > 0);
		float scale = ViewHost.getInstance().getScale();
		Play.tap((int) (sx / n / scale), (int) (sy / n / scale));
	}

	static boolean shows(TownScreen page, String text)
	{
		return page.body().toString().contains(text);
	}

	@Test
	public void tappingAResidentFollowsItAndAConfirmOrASecondTapOpensItsPage() throws Exception
	{
		GameForm town = Play.town();
		GameState state = GameState.getInstance();
		// a new week brings the residents out
		state.status.ints[4] = 10790;
		while (page() != null)
			close(town);
		Unit unit = (Unit) state.heroUnits.elementAt(0);
		// With away 100 the tap lands off the view's centre: it selects the resident and follows
		// it (mode 6), and the confirm key then opens page 60 on its first page.
		tapMap(unit.screenPos[0], unit.screenPos[1], 14, 100);
		Play.frames(1);
		assertEquals(6, town.gameMode);
		Input.press(0x100000);
		TownScreen page = page();
		assertEquals(60, page.screenId);
		assertSame(unit, page.unit);
		assertEquals(1, page.page);
		assertTrue(shows(page, unit.getPlayer().name));
		assertTrue(shows(page, "HP " + unit.getPlayer().hp + "/" + unit.getPlayer().maxHp));
		close(town);
		Play.frames(20);
		// With away 0 the tap falls on the centre, where the cursor already stands, so this tap
		// opens the page at once; that page holds the player rather than the unit.
		tapMap(unit.screenPos[0], unit.screenPos[1], 14, 0);
		page = page();
		assertEquals(60, page.screenId);
		assertSame(unit.getPlayer(), page.player);
		close(town);
	}

	@Test
	public void theCursorStillPicksAfterSixtyQuietFrames() throws Exception
	{
		GameForm town = Play.town();
		GameState state = GameState.getInstance();
		state.status.ints[4] = 10790;
		while (page() != null)
			close(town);
		CameraView camera = CameraView.getInstance();
		// After onCameraMoved and sixty frames with no input, pickAt must still find the resident
		// at the same 14 px offset the taps use.
		camera.onCameraMoved();
		Play.frames(60);
		assertSame(town, Display.current());
		Unit unit = (Unit) state.heroUnits.elementAt(0);
		camera.selectedUnit = null;
		camera.pickAt(unit.screenPos[0], unit.screenPos[1] + 14);
		assertSame(unit, camera.selectedUnit);
	}

	@Test
	public void tappingAMonsterOpensItsDetail() throws Exception
	{
		GameForm town = Play.town();
		GameState state = GameState.getInstance();
		// Granting item 0 adds a monster, taken as the last of monsterUnits.
		state.grantItems(new int[] {0});
		Unit monster = (Unit) state.monsterUnits.lastElement();
		Play.frames(2);
		tapMap(monster.screenPos[0], monster.screenPos[1], 14, 0);
		TownScreen page = page();
		assertEquals(92, page.screenId);
		Tower tower = (Tower) page.subject;
		// The page's title is that of the tower at the monster's cellIndex.
		assertTrue(shows(page, state.towers[monster.cellIndex].title));
		assertTrue(shows(page, "HP " + tower.hp));
		close(town);
	}

	@Test
	public void tappingAFacilityOpensItsPageAndClosingItPansThere() throws Exception
	{
		GameForm town = Play.town();
		int[][] zone = GameMap.zoneRects[0];
		// The middle tile of zone 0's rectangle; the second facility stands three tiles to the
		// right, so the two do not overlap.
		int[] tile = {(zone[0][0] + zone[1][0]) / 2, (zone[0][1] + zone[1][1]) / 2};
		// a house (74) and a square, whose type is special (81)
		Troop[] facilities = {Building.place(tile, 6, 0, true, true), Building.place(new int[] {tile[0] + 3, tile[1]}, 9, 0, true, true)};
		for (int i = 0; i < 2; i++)
		{
			// The centre is cloned so that the pan check later compares against the point that was
			// tapped.
			int[] center = facilities[i].getCenter().clone();
			tapMap(center[0], center[1], 0, 0);
			TownScreen page = page();
			assertEquals(i == 0 ? 74 : 81, page.screenId);
			assertSame(facilities[i], page.troop);
			assertTrue(shows(page, facilities[i].getType().name));
			// Moving the camera 100 px off gives the close a distance to pan: mode 7 while it
			// moves, then mode 0 within 20 frames with the camera's x back on the centre.
			CameraView.position.x += 100;
			close(town);
			assertEquals(7, town.gameMode);
			Play.frames(20);
			assertEquals(0, town.gameMode);
			assertEquals(center[0], (int) CameraView.position.x);
			while (page() != null)
				close(town);
		}
	}

	@Test
	public void tappingAQuestOpensThePanelOrWhileOneRunsItsPage() throws Exception
	{
		GameForm town = Play.town();
		Battle battle = Battle.getInstance();
		Quest quest = battle.createQuest(0);
		int[] spot = GameMap.tileScreenPos[quest.tilePos[1]][quest.tilePos[0]];
		// The marker is drawn in rgb(0, 200, 60) 30 px right of and 15 px above the quest tile's
		// screen point; after the tap the panel opens in mode 4, and button 2 leaves it again.
		tapMarker(spot[0] + 30, spot[1] - 15, GraphicsCanvas.rgb(0, 200, 60));
		Play.frames(20);
		assertEquals(4, town.gameMode);
		tapButton(2);
		assertEquals(0, town.gameMode);
		// the panel's menu button leads to the adventure menu
		tapMap(spot[0] + 30, spot[1] - 15, 0, 0);
		Play.frames(20);
		tapButton(6);
		assertEquals(22, page().screenId);
		close(town);
		// With the quest running, the same marker opens page 26 and not the panel.
		battle.currentQuest = quest;
		tapMap(spot[0] + 30, spot[1] - 15, 0, 0);
		TownScreen page = page();
		assertEquals(26, page.screenId);
		assertTrue(shows(page, quest.getInfo().describe(true)));
		close(town);
		// the message about the running quest follows
		assertEquals(0, page().screenId);
		close(town);
	}

	@Test
	public void theMenusReachTheirJobs() throws Exception
	{
		GameForm town = Play.town();
		String[] entries = {"建设", "铺路", "撤去", "移动", "任务", "战斗"};
		int[] actions = {-1, 1, 3, 6};
		// Entry 0 is skipped here: the building list is reached later through button 3. actions
		// lines up with the entry index, so actions[0] is never read; button 10 leaves building
		// mode and button 2 leaves mode 2.
		for (int i = 1; i < entries.length; i++)
		{
			tapButton(4);
			TownScreen menu = page();
			assertEquals(3, menu.screenId);
			tapButton(100 + i);
			Play.frames(2);
			if (i < 4)
			{
				assertEquals(1, town.gameMode);
				assertEquals(actions[i], Building.action);
				tapButton(10);
			}
			else if (i == 4)
			{
				assertEquals(22, page().screenId);
				tapButton(100);
				// no quest yet: a text says so
				assertEquals(0, page().screenId);
				close(town);
			}
			else
			{
				assertEquals(2, town.gameMode);
				tapButton(2);
			}
			Play.frames(2);
			assertEquals(0, town.gameMode);
			assertSame(town, Display.current());
		}
		// button 3 opens the building list, whose entries place a type
		tapButton(3);
		TownScreen list = page();
		assertEquals(14, list.screenId);
		tapButton(100);
		Play.frames(2);
		assertEquals(1, town.gameMode);
		// An entry of the building list leaves action 0 and a chosen type.
		assertEquals(0, Building.action);
		assertTrue(Building.selectedType >= 0);
	}

	@Test
	public void messagesShowInTurnWithTheirSpeaker() throws Exception
	{
		GameForm town = Play.town();
		GameState state = GameState.getInstance();
		state.addMessage(11, null, null);
		// addMessage returns the queued page, so its speaker can be set before it is shown;
		// speaker 1 of kind 1 puts player 1's name on the body's first line.
		TownScreen second = state.addMessage(80, null, null);
		second.speakerId = 1;
		second.speakerKind = 1;
		TownScreen page = page();
		assertTrue(shows(page, Game.eventMessages[11]));
		close(town);
		page = page();
		assertSame(second, page);
		assertEquals(state.players[1].name, page.body().elementAt(0));
		assertTrue(shows(page, Game.eventMessages[80]));
		close(town);
		// Once both messages are closed no page is left over the map.
		assertNull(page());
	}
}
