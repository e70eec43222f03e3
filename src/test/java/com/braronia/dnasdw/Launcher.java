/*
 * Runs one JUnit test that builds the Main activity under Robolectric and then drives the game's
 * view from a comma-separated list of steps, each split on colons into a name and numeric
 * arguments. Time only moves through waitFor, which sleeps the real thread and also advances the
 * main looper, so the game loop and queued UI work go forward together. Touches are sent straight
 * to the game's view in its own pixel coordinates, and screenshots are numbered by a counter that
 * lasts the whole run.
 */
package com.braronia.dnasdw;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.village.Display;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Main as the host would, runs the game loop and carries out the input steps of
 * -Dsteps (see README): wait:MS, shot, tap:X:Y, drag:X1:Y1:X2:Y2, pinch:DELTA, rotate.
 * Screens go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	/**
	 * Kept so that rotate can pass a configuration change and run can tear the activity down at
	 * the end.
	 */
	private ActivityController<Main> controller;
	/**
	 * Set once in run; every touch is dispatched to it and every shot draws it.
	 */
	private View view;
	/**
	 * Numbers the next screenshot file, so the files come out as screen-0.png, screen-1.png and so
	 * on, in step order.
	 */
	private int shots;

	@Test
	public void run() throws Exception
	{
		try
		{
			// The server is opened before the activity is built, on local port 8765.
			licence.LicenceServer.start(8765, 2000);
		}
		catch (java.net.BindException e)
		{
			// a licence stand-in already listens there
		}
		controller = Robolectric.buildActivity(Main.class).setup();
		view = controller.get().findViewById(android.R.id.content);
		// The game's view is the first child of the content frame, so events sent to it skip the
		// frame's own dispatch.
		view = ((android.view.ViewGroup) view).getChildAt(0);
		// With no -Dsteps the run waits three seconds and takes one shot; "tap:100:200" becomes
		// {"tap", "100", "200"}, and the trim lets spaces sit around the commas.
		for (String step : System.getProperty("steps", "wait:3000,shot").split(","))
			step(step.trim().split(":"));
		controller.pause().stop().destroy();
	}

	/**
	 * A missing argument throws ArrayIndexOutOfBoundsException and a non-number throws
	 * NumberFormatException, and either ends the run.
	 */
	private void step(String[] s) throws Exception
	{
		switch (s[0])
		{
		case "wait":
			waitFor(Integer.parseInt(s[1]));
			break;
		case "shot":
			shot();
			break;
		case "tap":
			touch(MotionEvent.ACTION_DOWN, f(s[1]), f(s[2]));
			// The 100 ms hold lets frames run while the finger is down.
			waitFor(100);
			touch(MotionEvent.ACTION_UP, f(s[1]), f(s[2]));
			break;
		case "drag":
			float x1 = f(s[1]), y1 = f(s[2]), x2 = f(s[3]), y2 = f(s[4]);
			touch(MotionEvent.ACTION_DOWN, x1, y1);
			// Ten moves 50 ms apart in equal steps; from (0,0) to (100,50) they land at (10,5),
			// (20,10) and so on up to (100,50), the point where the up is sent.
			for (int i = 1; i <= 10; i++)
			{
				waitFor(50);
				touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			}
			touch(MotionEvent.ACTION_UP, x2, y2);
			break;
		case "pinch":
			pinch(f(s[1]));
			break;
		case "rotate":
			// the display turns too, so that the window, and with it the view, is resized
			boolean land = view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
			org.robolectric.RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
			controller.configurationChange(new Configuration(org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration()));
			break;
		default:
			throw new IllegalArgumentException("unknown step " + s[0]);
		}
	}

	private static float f(String s)
	{
		return Float.parseFloat(s);
	}

	private void waitFor(int ms) throws InterruptedException
	{
		// The loop runs at least once, so waitFor(0) still advances the looper by 20 ms; the end
		// is set by the wall clock, while the looper gains 20 ms a pass.
		long end = System.currentTimeMillis() + ms;
		do
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		while (System.currentTimeMillis() < end);
	}

	private void touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * The fingers start 100 px apart around the view's centre, and their half-distance d grows
	 * from 50 to 50 + delta/2 over eleven events; with delta 100, d runs 50, 55 … 100, so the
	 * fingers end 200 px apart, and a negative delta brings them together.
	 */
	private void pinch(float delta) throws InterruptedException
	{
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[1].id = 1;
		long down = SystemClock.uptimeMillis();
		// The first finger goes down alone at the same spot as coords[0] of the first two-finger
		// event, which then adds pointer 1.
		touch(MotionEvent.ACTION_DOWN, cx - 50, cy);
		for (int i = 0; i <= 10; i++)
		{
			float d = 50 + delta * i / 20;
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			coords[0].x = cx - d;
			coords[0].y = cy;
			coords[1].x = cx + d;
			coords[1].y = cy;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
			waitFor(50);
		}
		// The up is sent at the point where the second finger ended.
		touch(MotionEvent.ACTION_UP, cx + 50 + delta / 2, cy);
	}

	private void shot() throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, "screen-" + (shots++) + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// A dialog message is printed only while the latest dialog is still showing, so an earlier
		// dismissed one is not reported.
		String shown = dialog != null && dialog.isShowing() ? " (dialog: " + shadowOf(dialog).getMessage() + ")" : "";
		System.out.println("screenshot " + file + ": " + Display.current() + shown);
	}
}
