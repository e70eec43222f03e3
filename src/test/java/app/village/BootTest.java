package app.village;

import android.app.AlertDialog;
import android.os.Looper;

import com.braronia.dnasdw.Main;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootTest
{
	@BeforeClass
	public static void licenceServer() throws Exception
	{
		try
		{
			licence.LicenceServer.start(8765, 0);
		}
		catch (java.net.BindException e)
		{
		}
	}

	/** Writes the boot record as Game.save does, with the countdown still running. */
	static void writeSave(int countdown) throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.dat");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(6);
		for (int i = 0; i < 6; i++)
			out.writeInt(i == 0 ? 101 : i == 5 ? countdown : 0);
		out.close();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	static boolean waitUntil(java.util.function.BooleanSupplier condition, int ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	@Test
	public void firstStartAsksTheLicenceServerShowsTheRefusalAndLeaves() throws Exception
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(licence.LicenceServer.REFUSAL, shadowOf(dialog).getMessage().toString());
		// the countdown of a fresh save starts at zero, so this start asked the server
		assertEquals(-1, Game.record.values[5]);
		dialog.dismiss();
		assertTrue(waitUntil(main::isFinishing, 5000));
	}

	@Test
	public void startBehindTheCheckLoadsEveryTableAndOpensTheTown() throws Exception
	{
		writeSave(10);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(waitUntil(() -> Display.current() == Game.mainForm, 20000));
		waitUntil(() -> false, 3000);
		assertSame(Game.mainForm, Display.current());
		android.view.View view = ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		java.io.FileOutputStream png = new java.io.FileOutputStream("target/town.png");
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		assertEquals(9, Display.current().getId());
		assertEquals(9, Game.record.values[5]);
		assertNotNull(Game.baseSprites);
		assertTrue(Game.tenants.length > 0 && Game.characters.length > 0 && Game.quests.length > 0);
		assertEquals(217, Game.eventMessages.length);
	}
}
