package app.village;

import android.app.AlertDialog;

import com.braronia.dnasdw.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
}
