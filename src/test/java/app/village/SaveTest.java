package app.village;

import android.view.MotionEvent;

import app.game.Building;
import core.GameState;
import game.Battle;
import game.CameraView;
import game.GameMap;
import game.Quest;
import game.Troop;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest
{
	@Test
	public void pauseSavesTheTownAndTheNextStartResumesIt() throws Exception
	{
		Play.town();
		GameState state = GameState.getInstance();
		Battle battle = Battle.getInstance();
		// a house on the first free ground inside the town, as GameForm's mode 1 places it
		int[] tile = null;
		for (int y = 0; y < GameMap.mapHeight && tile == null; y++)
			for (int x = 0; x < GameMap.mapWidth && tile == null; x++)
				if (GameMap.insideZone(x, y) && GameMap.insideZone(x + 1, y) && state.cells[y][x].content == Building.empty.tileKind)
					tile = new int[] { x, y };
		Troop house = Building.place(tile, 6, 0, true, true);
		state.pay(state.buildingTypes[6].getCost(), 0);
		// the last moment of the month, then a step
		state.status.ints[3] = 3;
		state.status.ints[4] = 10800 - GameState.frameStep;
		int month = state.status.ints[2];
		Play.frames(2);
		assertEquals((month + 1) % 12, state.status.ints[2]);
		// a quest sets out, as its page (TownScreen 23) starts it
		Quest quest = state.quests.size() > 0 ? (Quest) state.quests.elementAt(0) : battle.createQuest(0);
		Vector members = new Vector();
		for (int i = 0; i < state.players.length; i++)
			if (state.players[i].joined != 0)
				members.addElement(new Integer(i));
		battle.startQuest(quest, members);
		// the camera is dragged
		float scale = ralrarex.android.ui.ViewHost.getInstance().getScale();
		Play.touch(MotionEvent.ACTION_DOWN, 120 * scale, 200 * scale);
		Play.frames(1);
		Play.touch(MotionEvent.ACTION_MOVE, 60 * scale, 150 * scale);
		Play.frames(1);
		Play.touch(MotionEvent.ACTION_UP, 60 * scale, 150 * scale);
		Play.frames(10);
		while (Display.current() != Game.mainForm)
			FormManager.back();
		// the hunt's party reaches the town gate, which takes it on its trip
		Troop gate = quest.getTroop();
		for (int i = 0; i < 1000 && gate.selected.size() == 0; i++)
		{
			Play.frames(1);
			while (Display.current() != Game.mainForm)
				FormManager.back();
		}
		int out = gate.selected.size();
		assertTrue(out > 0 && gate.mode == 1);

		android.app.ActivityThread.currentActivityThread().getInstrumentation().callActivityOnPause(Play.main);
		long money = state.status.longs[0];
		int[] date = { state.status.ints[1], state.status.ints[2], state.status.ints[3] };
		int buildings = battle.actors.size();
		int questInfo = quest.getInfo().recordId;
		float cameraX = CameraView.cameraPos.x;
		float cameraY = CameraView.cameraPos.y;
		assertTrue(cameraX != 426.0F || cameraY != -72.0F);

		// A new process starts from nothing: the game's leftovers in memory are cleared.
		while (FormManager.current() != null)
			FormManager.back();
		state.status.longs[0] = 0;
		state.status.ints[2] = 0;
		state.quests.removeAllElements();
		battle.currentQuest = null;
		CameraView.getInstance().reset();
		Play.launch();
		assertTrue(Play.waitUntil(() -> Display.current() == Game.mainForm, 20000));
		FrameLimiter.getInstance().stop();
		Thread.sleep(300);

		// behind the licence check: the countdown went on from the save
		assertEquals(8, Game.record.values[5]);
		assertEquals(money, state.status.longs[0]);
		assertArrayEquals(date, new int[] { state.status.ints[1], state.status.ints[2], state.status.ints[3] });
		assertEquals(buildings, battle.actors.size());
		Troop restored = state.cells[tile[1]][tile[0]].getUnit();
		assertNotNull(restored);
		assertEquals(house.side, restored.side);
		assertEquals(house.mode, restored.mode);
		assertEquals(questInfo, battle.currentQuest.getInfo().recordId);
		assertTrue(state.quests.contains(battle.currentQuest));
		assertEquals(members, battle.adventurers);
		assertEquals(cameraX, CameraView.cameraPos.x, 0.01F);
		assertEquals(cameraY, CameraView.cameraPos.y, 0.01F);
		// the trip goes on from the save and clears the hunt
		assertEquals(out, battle.currentQuest.getTroop().selected.size());
		int cleared = battle.questsCleared;
		for (int i = 0; i < 500 && battle.currentQuest != null; i++)
			Play.frames(1);
		assertNull(battle.currentQuest);
		assertEquals(cleared + 1, battle.questsCleared);
	}

	@Test
	public void aSaveBeforeTheTownStartedHoldsOnlyTheRecord() throws Exception
	{
		Play.licenceServer();
		Play.launch();
		// the refusal shows (as a page when an earlier start left the art loaded)
		assertTrue(Play.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || Display.current() instanceof TownScreen, 10000));
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.dat");
		assertEquals(4 + 6 * 4, file.length());
		assertNull(Game.town);
	}
}
