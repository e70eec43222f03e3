package app.village;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.game.Potion;
import core.GameState;
import game.Battle;
import game.CameraView;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.ViewHost;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownTest
{
	@Test
	public void theTopBarShowsSeasonDateMoneyAndClock() throws Exception
	{
		GameState gs = start();
		gs.status.ints[1] = gs.status.ints[2] = gs.status.ints[3] = 0;
		Play.frames(1);
		// month 0 is winter (season 3); year, month and week are shown 1-based
		assertEquals(3, gs.shownSeason);
		assertEquals(1, gs.shownYear);
		assertEquals(1, gs.shownMonth);
		assertEquals(1, gs.shownWeek);
		assertEquals(gs.status.longs[0], gs.shownMoney);
		assertEquals("50,000Ｇ", gs.textBuilder.toString());
		// the clock's yellow mark on the bar
		assertTrue(count(screen(), 0, 0, Play.view.getWidth(), 30, Color.YELLOW) > 0);
	}

	@Test
	public void aDragScrollsTheMapByItsLength() throws Exception
	{
		start();
		float x = CameraView.position.x, y = CameraView.position.y;
		float s = ViewHost.getInstance().getScale();
		Play.touch(MotionEvent.ACTION_DOWN, 160, 280);
		Play.frames(1);
		Play.touch(MotionEvent.ACTION_MOVE, 120, 260);
		Play.frames(1);
		Play.touch(MotionEvent.ACTION_MOVE, 80, 240);
		Play.frames(1);
		Play.touch(MotionEvent.ACTION_UP, 80, 240);
		Play.frames(2);
		// left and up at zoom 100: the camera moves right and down by as many logical pixels
		assertEquals(x + (int) (160 / s) - (int) (80 / s), CameraView.position.x, 0.01);
		assertEquals(y - (int) (280 / s) + (int) (240 / s), CameraView.position.y, 0.01);
		assertEquals(CameraView.position.x, CameraView.drawnPosition.x, 0.01);
	}

	@Test
	public void aPinchZoomsWithinTheBounds() throws Exception
	{
		start();
		GameForm town = Game.mainForm;
		pinch(300);
		assertEquals(200, town.tileSize);
		pinch(-190);
		Play.frames(2);
		assertEquals(60, town.tileSize);
	}

	@Test
	public void weeksAndMonthsPassAndTheBarFollows() throws Exception
	{
		GameState gs = start();
		int t = gs.status.ints[4];
		Play.frames(1);
		assertEquals(t + GameState.frameStep, gs.status.ints[4]);
		// double speed: two steps a frame
		gs.status.ints[13] = 1;
		Play.frames(1);
		assertEquals(t + 3 * GameState.frameStep, gs.status.ints[4]);
		turn(0, 0, 3);
		assertEquals(1, gs.status.ints[2]);
		assertEquals(0, gs.status.ints[3]);
		assertEquals(2, gs.shownMonth);
		assertEquals(1, gs.shownWeek);
		// the week brought the residents out; the map shows their markers
		assertTrue(gs.heroUnits.size() > 0);
		closeAll();
		int[] at = ((game.Unit) gs.heroUnits.elementAt(0)).screenPos;
		CameraView.position.set(at[0], at[1], 0);
		CameraView.target.set(at[0], at[1], 0);
		Play.frames(1);
		assertTrue(count(screen(), 0, 40, Play.view.getWidth(), Play.view.getHeight(), Color.rgb(40, 90, 255)) > 0);
		// the twelfth month begins: its message names the month that the bar shows
		turn(0, 10, 3);
		boolean named = false;
		for (int i = 0; i < 40 && !named; i++)
		{
			Play.frames(1);
			if (Display.current() instanceof TownScreen)
			{
				named = PageTest.shows((TownScreen) Display.current(), (gs.status.ints[2] + 1) + "月了");
				Play.tap(120, 300);
			}
		}
		assertTrue(named);
	}

	@Test
	public void moneyBelowZeroIsRedAndWarnedOf() throws Exception
	{
		GameState gs = start();
		gs.status.longs[0] = 100;
		Play.frames(1);
		Bitmap bar = (Bitmap) gs.topBarBuffer.getImage();
		assertEquals(0, reds(bar));
		assertFalse(gs.hasSeenMessage(161));
		// the week's salaries take the balance below zero
		turn(0, 0, 0);
		assertTrue(gs.status.longs[0] < 0);
		assertTrue(reds(bar) > 0);
		closeAll();
		assertTrue(gs.hasSeenMessage(161));
	}

	@Test
	public void monthsRestockAtSeasonStartAndPayTheBonusFromTheSecondYear() throws Exception
	{
		GameState gs = start();
		Potion potion = gs.potions[0];
		potion.flags |= 4;
		turn(0, 1, 3);
		assertEquals(0, potion.flags & 4);
		assertEquals(Battle.restockBase + 3, Battle.getInstance().restockTime);
		closeAll();
		turn(0, 2, 3);
		assertFalse(gs.hasSeenMessage(122));
		closeAll();
		turn(1, 2, 3);
		assertTrue(gs.hasSeenMessage(122) && gs.hasSeenMessage(123));
		int bonuses = 0;
		for (int i = 0; i < gs.players.length; i++)
			if (gs.players[i].joined != 0 && gs.players[i].status[2] == 1)
				bonuses += gs.players[i].bonus;
		assertTrue(bonuses > 0);
		long money = gs.status.longs[0];
		assertTrue(closeAll().contains(new Integer(90)));
		assertEquals(money - bonuses, gs.status.longs[0]);
	}

	@Test
	public void theYearTurnsAndYearFifteenEnds() throws Exception
	{
		GameState gs = start();
		int level = Battle.maxMonsters;
		turn(0, 11, 3);
		assertEquals(1, gs.status.ints[1]);
		assertEquals(level + 1, Battle.maxMonsters);
		closeAll();
		turn(15, 2, 3);
		assertTrue(closeAll().contains(new Integer(17)));
		assertEquals(1, gs.status.ints[14]);
		assertEquals(1, gs.settings.values[9]);
		// the ending opens every rank-up term; the tests after this one start without it
		Battle.allTermsMet = 0;
	}

	/**
	 * The town on top with no screen over it. The tests of a run share one GameState, so each
	 * test starts with no message seen, normal speed, money and the camera at their start.
	 */
	static GameState start() throws Exception
	{
		Play.town();
		closeAll();
		GameState gs = GameState.getInstance();
		java.lang.reflect.Field seen = GameState.class.getDeclaredField("seenMessages");
		seen.setAccessible(true);
		java.util.Arrays.fill((int[]) seen.get(gs), 0);
		gs.status.ints[13] = 0;
		gs.status.longs[0] = 50000;
		CameraView.position.set(426, -72, 0);
		CameraView.target.set(426, -72, 0);
		return gs;
	}

	/** Sets the date and the last frame of its week, then runs that frame. */
	static void turn(int year, int month, int week)
	{
		int[] ints = GameState.getInstance().status.ints;
		ints[1] = year;
		ints[2] = month;
		ints[3] = week;
		ints[4] = 10800 - GameState.frameStep * (1 + ints[13]);
		Play.frames(1);
	}

	/** Closes with a tap every screen that opens over the map; returns their page ids. */
	static Vector closeAll()
	{
		Vector ids = new Vector();
		for (int i = 0; i < 40; i++)
		{
			Play.frames(1);
			if (Display.current() instanceof TownScreen)
			{
				ids.addElement(new Integer(((TownScreen) Display.current()).screenId));
				Play.tap(120, 300);
			}
		}
		return ids;
	}

	/** Two fingers on the map move apart by delta logical pixels (together when negative). */
	static void pinch(int delta)
	{
		float s = ViewHost.getInstance().getScale();
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		Play.touch(MotionEvent.ACTION_DOWN, 20 * s, 200 * s);
		for (int i = 0; i <= 4; i++)
		{
			MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			c[0].x = (20 - delta * i / 8) * s;
			c[1].x = (220 + delta * i / 8) * s;
			c[0].y = c[1].y = 200 * s;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, down, action, 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0);
			Play.view.dispatchTouchEvent(e);
			e.recycle();
			Play.frames(1);
		}
		Play.touch(MotionEvent.ACTION_UP, 20 * s, 200 * s);
		Play.frames(1);
	}

	static Bitmap screen()
	{
		Bitmap bitmap = Bitmap.createBitmap(Play.view.getWidth(), Play.view.getHeight(), Bitmap.Config.ARGB_8888);
		Play.view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static int count(Bitmap b, int x0, int y0, int x1, int y1, int color)
	{
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (b.getPixel(x, y) == color)
					n++;
		return n;
	}

	/** Red text pixels in the money slot of the bar (right of x 118). */
	static int reds(Bitmap bar)
	{
		int n = 0;
		for (int y = 0; y < bar.getHeight(); y++)
			for (int x = 118; x < bar.getWidth(); x++)
			{
				int c = bar.getPixel(x, y);
				if (Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80)
					n++;
			}
		return n;
	}
}
