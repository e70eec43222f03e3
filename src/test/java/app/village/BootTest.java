package app.village;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.braronia.dnasdw.Main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.ui.MessageBox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The starts that show a dialog need the art unloaded, as in a new process: they run before the town start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest
{
	@Test
	public void firstStartAsksTheLicenceServerShowsTheRefusalAndLeaves() throws Exception
	{
		Play.licenceServer();
		Main main = Play.launch();
		assertTrue(Play.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(licence.LicenceServer.REFUSAL, shadowOf(dialog).getMessage().toString());
		// the countdown of a fresh save starts at zero, so this start asked the server
		assertEquals(-1, Game.record.values[5]);
		dialog.dismiss();
		assertTrue(Play.waitUntil(main::isFinishing, 5000));
	}

	@Test
	public void startBehindTheCheckLoadsEveryTableAndOpensTheTown() throws Exception
	{
		GameForm town = Play.town();
		Play.frames(20);
		assertSame(town, Display.current());
		assertEquals(9, Game.record.values[5]);
		assertNotNull(Game.baseSprites);
		assertTrue(Game.tenants.length > 0 && Game.characters.length > 0 && Game.quests.length > 0);
		assertEquals(217, Game.eventMessages.length);
	}

	@Test
	@Config(shadows = Play.Assets.class, instrumentedPackages = "ralrarex.android.resource")
	public void aBrokenRowInTheDataArchiveShowsTheReadFailureAndKey0x800TheCause() throws Exception
	{
		Play.writeSave(10);
		// no art loaded yet, as at a first start: the failure comes as a dialog
		Game.baseSprites = null;
		Play.Assets.spoil = "pack1/10";
		Play.Assets.hold = "pack1/10";
		Main main = Play.launch();
		assertTrue(Play.Assets.reached.tryAcquire(10, java.util.concurrent.TimeUnit.SECONDS));
		// the user holds # while the tables load
		Play.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
		Play.Assets.hold = null;
		Play.Assets.go.release();
		boolean shown = Play.waitUntil(() -> Display.current() instanceof ErrorScreen && ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		Play.Assets.spoil = null;
		assertTrue(shown);
		FrameLimiter.getInstance().stop();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("读取失败。", shadowOf(dialog).getMessage().toString());
		java.lang.reflect.Field text = TownScreen.class.getDeclaredField("text");
		text.setAccessible(true);
		assertTrue(((String) text.get(Display.current())).startsWith(NumberFormatException.class.getName()));
		// the dialog and the error screen are closed: the app leaves
		Play.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
		dialog.dismiss();
		assertTrue(Play.waitUntil(() -> !MessageBox.isShowing(), 5000));
		Thread.sleep(300);
		Play.tap(120, 120);
		assertTrue(main.isFinishing());
	}
}
