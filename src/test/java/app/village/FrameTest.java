/*
 * Checks three ways the frame loop shapes play: turning the device while the loop runs, the
 * frame-rate setting that paces each tick, and the pause a text page keeps after it turns. Each
 * test gets the town through Play.town, which leaves the loop stopped so that the test runs frames
 * by hand with Play.frames. The rotation test alone starts the loop's own thread again, polls the
 * painted picture until the flip shows and then ends, and stops the loop before any frame is run
 * by hand.
 */
package app.village;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import core.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import ralrarex.android.ui.ViewHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameTest
{
	// Whether the view shows black in its top left corner and something else in its centre.
	private static boolean cornerBlack()
	{
		// The host is painted into an off-screen bitmap the size of the view, so the check reads
		// what the game draws and not the window. 0xFF000000 is opaque black.
		Bitmap b = Bitmap.createBitmap(Play.view.getWidth(), Play.view.getHeight(), Bitmap.Config.ARGB_8888);
		ViewHost.getInstance().paint(new Canvas(b));
		return b.getPixel(1, 1) == 0xFF000000 && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) != 0xFF000000;
	}

	@Test
	public void turningTheDeviceFlipsThePageAndTheGameGoesOnInLandscape() throws Exception
	{
		GameForm town = Play.town();
		ViewHost host = ViewHost.getInstance();
		assertTrue(host.getHeight() > host.getWidth());
		assertFalse(cornerBlack());
		// the device turns; Main handles the change itself and its window is resized
		RuntimeEnvironment.setQualifiers("+land");
		// The test delivers the configuration change to Main itself, has the shadow dispatch the
		// resize, and idles the main looper so the new size reaches the host before it is read.
		Play.main.onConfigurationChanged(Play.main.getResources().getConfiguration());
		((ShadowViewRootImpl) Shadow.extract(Play.main.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.getWidth() > host.getHeight());
		// the loop's next tick turns the old page, then draws the game again
		FrameLimiter.getInstance().start();
		boolean midFlip = Play.waitUntil(FrameTest::cornerBlack, 3000);
		boolean after = Play.waitUntil(() -> !cornerBlack(), 3000);
		// Stopping the loop before any assertion means a failed wait cannot leave the loop's
		// thread running; the sleep matches the one Play.town takes after stopping the loop.
		FrameLimiter.getInstance().stop();
		Thread.sleep(300);
		assertTrue(midFlip);
		assertTrue(after);
		Play.frames(2);
		assertSame(town, Display.current());
		// The game's logical width follows the host once the page has turned.
		assertEquals(host.getWidth(), Display.getWidth());
		assertFalse(cornerBlack());
	}

	private static long ticks(int n)
	{
		FrameLimiter loop = FrameLimiter.getInstance();
		// One tick runs untimed, so the n timed ticks each start from a tick that has just ended.
		loop.tick();
		long start = System.currentTimeMillis();
		for (int i = 0; i < n; i++)
			loop.tick();
		return System.currentTimeMillis() - start;
	}

	@Test
	public void theFrameRateSettingPacesTheLoop() throws Exception
	{
		GameForm town = Play.town();
		GameState state = GameState.getInstance();
		assertEquals(0, state.settings.values[13]);
		assertEquals(20, FrameLimiter.getInstance().getFrameRate());
		long slow = ticks(20);
		state.settings.values[13] = 1;
		// The new rate applies only once init runs again.
		town.init();
		assertEquals(30, FrameLimiter.getInstance().getFrameRate());
		long fast = ticks(20);
		// 1000 / 21 = 47 ms a frame, then 1000 / 31 = 32 ms
		assertTrue(slow >= 19 * 47);
		// At 20 fps the 20 timed ticks need at least 19 × 47 = 893 ms; at 30 fps they must end
		// under 793 ms, and 20 × 32 = 640 ms stays below that.
		assertTrue(fast < 19 * 47 - 100);
		state.settings.values[13] = 0;
		// Puts the setting back to 0 and applies the options again, so later tests do not run at
		// 30 fps.
		OptionSetting.apply(0);
	}

	@Test
	public void aTextPageTurnedOnTheLoopWaitsFiveTicks() throws Exception
	{
		Play.town();
		StringBuilder s = new StringBuilder();
		// A thousand characters are more than one page holds, so the first confirm moves firstLine
		// past 0.
		for (int i = 0; i < 1000; i++)
			s.append('字');
		TownScreen text = TownScreen.createText(s.toString());
		FormManager.push(text);
		Play.frames(1);
		FrameLimiter loop = FrameLimiter.getInstance();
		// updateState lets the loop see the page that is on top before and after the turn; after
		// the turn it holds delayTicks at 5.
		loop.updateState();
		Input.press(0x100000);
		Play.frames(1);
		int turned = text.firstLine;
		assertTrue(turned > 0);
		loop.updateState();
		assertEquals(5, text.delayTicks);
		// a confirm within the delay is lost
		Input.press(0x100000);
		Play.frames(5);
		assertEquals(turned, text.firstLine);
		Input.press(0x100000);
		Play.frames(1);
		// Every page holds the same number of lines, so a second turn doubles firstLine.
		assertEquals(2 * turned, text.firstLine);
	}
}
