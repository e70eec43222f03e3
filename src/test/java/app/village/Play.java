package app.village;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braronia.dnasdw.Main;

import core.GameState;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import ralrarex.android.resource.AssetLoader;
import ralrarex.android.ui.ViewHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test support: starts Main as the host does, behind the licence check (a save whose boot countdown
 * still runs, written here), waits for the town form, then stops the loop so that a test runs the
 * frames itself.
 */
public final class Play
{
	public static Main main;
	public static View view;

	public static void licenceServer() throws Exception
	{
		try
		{
			licence.LicenceServer.start(8765, 0);
		}
		catch (java.net.BindException e)
		{
			// already listening
		}
	}

	/** Writes the boot record as Game.save does, with the countdown still running. */
	public static void writeSave(int countdown) throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.dat");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(6);
		for (int i = 0; i < 6; i++)
			out.writeInt(i == 0 ? 101 : i == 5 ? countdown : 0);
		out.close();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitUntil(BooleanSupplier condition, int ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	public static Main launch() throws Exception
	{
		main = Robolectric.buildActivity(Main.class).setup().get();
		view = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		return main;
	}

	/** Starts behind the check and stops the loop once the town form is on top. */
	public static GameForm town() throws Exception
	{
		licenceServer();
		writeSave(10);
		launch();
		assertTrue(waitUntil(() -> Display.current() == Game.mainForm, 20000));
		FrameLimiter.getInstance().stop();
		Thread.sleep(300);
		// the same dice every run once the loop stopped, so that a test's fights and walks repeat
		java.lang.reflect.Field dice = game.MathUtil.class.getDeclaredField("rand");
		dice.setAccessible(true);
		dice.set(null, new java.util.Random(7));
		frames(1);
		return (GameForm) Game.mainForm;
	}

	/** Runs n frames as the loop does. */
	public static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			GameState.onFrame();
			ViewHost.getInstance().getFlipView().pollEvents();
			FormManager.runFrame();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A touch on the view, in view pixels, delivered on the next frame. */
	public static void touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap at a point of the game's screen (logical pixels), then one frame. */
	public static void tap(int x, int y)
	{
		tap(x, y, 1);
	}

	/** A tap held down for the given frames. */
	public static void tap(int x, int y, int held)
	{
		float scale = ViewHost.getInstance().getScale();
		touch(MotionEvent.ACTION_DOWN, x * scale, y * scale);
		frames(held);
		touch(MotionEvent.ACTION_UP, x * scale, y * scale);
		frames(1);
	}

	/**
	 * The test's own asset read, for tests run with
	 * {@code @Config(shadows = Play.Assets.class, instrumentedPackages = "ralrarex.android.resource")}:
	 * the asset named hold waits until the test releases go, and the asset named spoil comes with
	 * its first table's first row broken.
	 */
	@Implements(AssetLoader.class)
	public static class Assets
	{
		public static volatile String hold;
		public static volatile String spoil;
		public static final Semaphore reached = new Semaphore(0);
		public static final Semaphore go = new Semaphore(0);

		@Implementation
		protected static byte[] load(String file)
		{
			if (file.equals(hold))
			{
				reached.release();
				go.acquireUninterruptibly();
			}
			byte[] data = reflector(Real.class).load(file);
			if (file.equals(spoil))
			{
				int i = 0;
				while (data[i] != '\n')
					i++;
				data[i + 1] = 'x';
			}
			return data;
		}
	}

	@ForType(AssetLoader.class)
	interface Real
	{
		@Static
		@Direct
		byte[] load(String file);
	}
}
