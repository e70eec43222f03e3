/*
 * Drives quests through the weekly clock: when quests arrive, the quest panel and its fee, wages
 * after twelve weeks, clearing a quest and its rewards, and the monthly rank. All tests share one
 * process and the GameState and Battle singletons, so start() wipes the seen messages, counters,
 * lists and quest fields before every test. week() sets the clock so the next frame begins a new
 * week, and screens() confirms each page that covers the town and records its id. pan() waits
 * while the panel moves the camera, and untilCleared runs frames until the running quest ends.
 */
package app.village;

import core.GameState;
import game.Battle;
import game.CameraView;
import game.GameMap;
import game.Quest;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestTest
{
	private GameForm town;
	private GameState state;
	private Battle battle;

	private void start() throws Exception
	{
		town = Play.town();
		state = GameState.getInstance();
		battle = Battle.getInstance();
		// the tests of this class share one process: each begins on a fresh board
		java.lang.reflect.Field seen = GameState.class.getDeclaredField("seenMessages");
		seen.setAccessible(true);
		seen.set(state, new int[16]);
		state.status.ints[1] = state.status.ints[2] = state.status.ints[3] = 0;
		// a quest left running ends as the game ends it, so that the gate lets its party go
		battle.abandonQuest();
		state.quests.removeAllElements();
		state.encounters.removeAllElements();
		state.monsterUnits.removeAllElements();
		state.heroUnits.removeAllElements();
		battle.questWeeks = battle.rank = battle.questsCleared = 0;
		// onNewWeek(false) sets up the week on the emptied lists, and screens() closes whatever
		// pages it raised.
		battle.onNewWeek(false);
		screens();
	}

	// Lets the clock reach the next week on the next frame.
	private void week()
	{
		// 10790 puts the clock just short of a new week, so one frame crosses it.
		state.status.ints[4] = 10790;
		Play.frames(1);
	}

	// Runs frames while the screens over the town are confirmed one by one; their ids in order.
	private Vector screens()
	{
		Vector ids = new Vector();
		Play.frames(1);
		for (int i = 0; i < 40 && Display.current() != town; i++)
		{
			// A page on top that is not a TownScreen fails the cast; error screens and a body
			// showing the literal <0> fail the test. At most 40 pages are confirmed.
			assertFalse(Display.current() instanceof ErrorScreen);
			assertFalse(PageTest.shows((TownScreen) Display.current(), "<0>"));
			ids.addElement(new Integer(((TownScreen) Display.current()).screenId));
			Input.press(0x100000);
			Play.frames(2);
		}
		return ids;
	}

	private void pan()
	{
		// Mode 5 lasts while the panel pans the camera; at most 200 frames are run, and the panel
		// must then be back in mode 4.
		for (int i = 0; i < 200 && town.gameMode == 5; i++)
			Play.frames(1);
		assertEquals(4, town.gameMode);
	}

	private void assertCameraAt(Quest q)
	{
		int[] c = GameMap.tileCenters[q.location[1]][q.location[0]];
		// The camera rests at the tile centre offset by +30 in x and −5 in y.
		assertEquals(c[0] + 30, (int) CameraView.position.x);
		assertEquals(c[1] - 5, (int) CameraView.position.y);
	}

	@Test
	public void questsComeInWeeksOneAndThreeFromTheSecondHalfOfTheFirstYear() throws Exception
	{
		start();
		state.status.ints[2] = 5;
		// With ints[2] at 5 the week moves ints[3] to 1 but brings no quest; with ints[2] at 6 and
		// ints[3] reset to 0, a quest of type 0 comes with message 13.
		week();
		assertEquals(1, state.status.ints[3]);
		assertEquals(0, state.quests.size());
		screens();
		state.status.ints[2] = 6;
		state.status.ints[3] = 0;
		week();
		assertEquals(1, state.quests.size());
		assertEquals(0, ((Quest) state.quests.elementAt(0)).getInfo().type);
		assertTrue(state.hasSeenMessage(13));
		assertTrue(screens().size() > 0);
	}

	@Test
	public void panelFlipsThroughQuestsAndStartsOneAfterTheFeeCheck() throws Exception
	{
		start();
		Quest first = battle.createQuest(0);
		Quest second = battle.createQuest(1);
		town.openQuestPanel(0);
		pan();
		assertCameraAt(first);
		// After this key and one frame, the panel pans on to the second quest.
		Input.press(0x40000);
		Play.frames(1);
		pan();
		assertCameraAt(second);
		// the left arrow over the title
		int left = (GameForm.originX + GameForm.viewWidth) / 2 - 120;
		int top = (GameForm.originY + GameForm.viewHeight) / 2 - 120;
		Play.tap(left + 52, top + 68);
		pan();
		assertCameraAt(first);
		// With 10 G the fee check fails: message 11 comes and no quest starts.
		state.status.longs[0] = 10;
		Input.press(0x100000);
		Play.frames(1);
		assertTrue(state.hasSeenMessage(11));
		assertNull(battle.currentQuest);
		screens();
		state.status.longs[0] = 5000;
		// the start button under the fee
		Play.tap(left + 120, top + 198);
		Play.frames(1);
		// Page 23 asks to confirm; yes starts the quest and takes its totalCost.
		assertEquals(23, ((TownScreen) Display.current()).screenId);
		Input.press(0x100000);
		Play.frames(2);
		assertSame(town, Display.current());
		assertSame(first, battle.currentQuest);
		assertEquals(5000 - first.getInfo().totalCost(), state.status.longs[0]);
		assertEquals(0, town.gameMode);
	}

	// Confirms the screens before the wage question; the money then.
	private long untilWageQuestion()
	{
		Play.frames(1);
		// At most 20 pages are confirmed before page 33, the wage question, must be on top.
		for (int i = 0; i < 20 && !(Display.current() instanceof TownScreen && ((TownScreen) Display.current()).screenId == 33); i++)
		{
			Input.press(0x100000);
			Play.frames(2);
		}
		assertEquals(33, ((TownScreen) Display.current()).screenId);
		return state.status.longs[0];
	}

	private Quest runQuest(int type)
	{
		Quest q = battle.createQuest(type);
		// The party is given as player indices 0 and 1, boxed as Integers.
		Vector party = new Vector();
		party.addElement(new Integer(0));
		party.addElement(new Integer(1));
		battle.startQuest(q, party);
		return q;
	}

	@Test
	public void afterTwelveWeeksTheWageQuestionPaysOrAbandonsTheQuest() throws Exception
	{
		start();
		Quest q = runQuest(0);
		int wages = state.players[0].wage + state.players[1].wage;
		battle.popularity = 50;
		// 11 weeks plus the week that follows make twelve, which brings message 65 and the wage
		// question. Popularity starts at 50 so that each refusal shows as a drop of 10.
		battle.questWeeks = 11;
		week();
		assertTrue(state.hasSeenMessage(65));
		long money = untilWageQuestion();
		Input.press(0x100000);
		Play.frames(2);
		assertEquals(money - wages, state.status.longs[0]);
		assertSame(q, battle.currentQuest);
		assertEquals(0, battle.questWeeks);
		// yes without the money
		battle.questWeeks = 11;
		week();
		untilWageQuestion();
		// The money is cut after the question appears, one gold short of the wages, so yes fails
		// with messages 11 and 80, the quest is dropped and popularity falls to 40.
		state.status.longs[0] = wages - 1;
		Input.press(0x100000);
		Play.frames(2);
		assertTrue(state.hasSeenMessage(11) && state.hasSeenMessage(80));
		assertNull(battle.currentQuest);
		assertFalse(state.quests.contains(q));
		assertEquals(40, battle.popularity);
		screens();
		// no
		runQuest(0);
		// Plenty of money, so the quest ends here only because of the no key, which takes
		// popularity from 40 to 30.
		state.status.longs[0] = 100000;
		battle.questWeeks = 11;
		week();
		untilWageQuestion();
		Input.press(0x200000);
		Play.frames(2);
		assertNull(battle.currentQuest);
		assertEquals(30, battle.popularity);
	}

	@Test
	public void clearingADungeonQuestRewardsThePartyWithItsPages() throws Exception
	{
		start();
		state.status.longs[0] = 100000;
		Quest q = runQuest(1);
		int gold = state.players[0].gold + state.players[1].gold;
		Vector ids = untilCleared();
		assertFalse(state.quests.contains(q));
		assertTrue(ids.toString(), ids.contains(new Integer(30)) && ids.contains(new Integer(31)));
		assertEquals(1, battle.questsCleared);
		// The party's combined gold must grow; pages 30 and 31 must be among those shown.
		assertTrue(state.players[0].gold + state.players[1].gold > gold);
	}

	// Runs frames until the running quest ends; the ids of the screens shown on the way.
	private Vector untilCleared()
	{
		Vector ids = new Vector();
		// Pages are confirmed whenever one covers the town, so the quest can go on; at most 3000
		// frames are run, and a last screens() closes the pages left when it ends.
		for (int i = 0; i < 3000 && battle.currentQuest != null; i++)
		{
			Play.frames(1);
			if (Display.current() != town)
				ids.addAll(screens());
		}
		ids.addAll(screens());
		assertNull(battle.currentQuest);
		return ids;
	}

	@Test
	public void aHuntSetsOutThroughTheGateAndClearsWhenItsTripEnds() throws Exception
	{
		start();
		state.status.longs[0] = 5000;
		Quest q = battle.createQuest(0);
		town.openQuestPanel(0);
		pan();
		// the start button under the fee, then yes
		Play.tap((GameForm.originX + GameForm.viewWidth) / 2, (GameForm.originY + GameForm.viewHeight) / 2 + 78);
		Play.frames(1);
		Input.press(0x100000);
		Play.frames(2);
		assertSame(q, battle.currentQuest);
		game.Troop gate = q.getTroop();
		game.Unit unit = null;
		// The hero unit whose cellIndex is 0 (the last such, if several) is kept to check it after
		// the trip.
		for (int i = 0; i < state.heroUnits.size(); i++)
			if (((game.Unit) state.heroUnits.elementAt(i)).cellIndex == 0)
				unit = (game.Unit) state.heroUnits.elementAt(i);
		int gold = state.players[0].gold, gold1 = state.players[1].gold;
		// the whole party goes in together
		for (int i = 0; i < 3000 && gate.selected.size() == 0; i++)
			Play.frames(1);
		assertEquals(2, gate.selected.size());
		Vector ids = untilCleared();
		assertTrue(ids.toString(), ids.contains(new Integer(30)) && ids.contains(new Integer(32)));
		assertTrue(state.hasSeenMessage(126) && state.hasSeenMessage(201) && state.hasSeenMessage(92));
		assertFalse(state.quests.contains(q));
		assertEquals(1, battle.questsCleared);
		assertTrue(q.rank > 0);
		// Each member gains rank × 5 gold; with rank 3 that is 15 each.
		assertEquals(gold + q.rank * 5, state.players[0].gold);
		assertEquals(gold1 + q.rank * 5, state.players[1].gold);
		// the party is out of the gate and walks in town again; the gate waits for the next trip
		Play.frames(1);
		assertEquals(0, gate.selected.size());
		assertTrue(game.Unit.isActive(unit) && unit.actionState != 0);
		assertEquals(1, gate.mode);
		runQuest(0);
		untilCleared();
		assertEquals(2, battle.questsCleared);
	}

	@Test
	public void theQuestListAnswersARunningQuestAsItsMarkerDoes() throws Exception
	{
		start();
		state.status.longs[0] = 5000;
		Quest q = runQuest(0);
		// 菜单, 任务, 任务一览
		PageTest.tapButton(4);
		PageTest.page();
		PageTest.tapButton(104);
		assertEquals(22, PageTest.page().screenId);
		PageTest.tapButton(100);
		assertEquals(26, PageTest.page().screenId);
		// The list answers with page 26 and then a text page with id 0 and message 62; no fee is
		// taken again and the same quest keeps running.
		assertTrue(screens().contains(new Integer(0)));
		assertTrue(state.hasSeenMessage(62));
		assertEquals(0, town.gameMode);
		assertEquals(5000, state.status.longs[0]);
		assertSame(q, battle.currentQuest);
	}

	@Test
	public void theRankRisesAtTheTurnOfAMonthWhenItsTermsHold() throws Exception
	{
		start();
		int[][] places = {{6, 6, 6}, {7, 9, 6}, {8, 6, 9}, {8, 9, 9}};
		// Each row holds a type and then the tile's x and y.
		for (int i = 0; i < places.length; i++)
			assertNotNull(app.game.Building.place(new int[] {places[i][1], places[i][2]}, places[i][0], 0, false, true));
		// a house, two facilities and two workshops stand; no quest is cleared yet
		state.status.ints[3] = 3;
		week();
		assertEquals(0, battle.rank);
		screens();
		// what a cleared quest's encounter counts
		battle.addClearedQuest(1);
		state.status.ints[3] = 3;
		week();
		// One cleared quest meets the terms, so the rank rises to 1, with message 36 and page 48.
		assertEquals(1, battle.rank);
		assertTrue(state.hasSeenMessage(36));
		assertTrue(screens().contains(new Integer(48)));
	}
}
