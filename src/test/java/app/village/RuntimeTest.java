package app.village;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.resource.AssetLoader;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.util.Archive;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Play.Assets.class, instrumentedPackages = "ralrarex.android.resource")
public class RuntimeTest
{
	@Test
	public void theLoopRunsBootFormWhoseLoadingScreenDrawsTheArtAndAGrowingBar() throws Exception
	{
		Play.writeSave(10);
		// the loader is held as it opens the data archive, then at the last sprite sets
		Play.Assets.hold = "pack1/10";
		Play.launch();
		assertTrue(Play.Assets.reached.tryAcquire(10, TimeUnit.SECONDS));
		assertTrue(Display.current() instanceof BootForm);
		// the bar is progress * 60 / 30 px: step 1 of the tables, then step 27 of the sprite sets
		assertTrue(Play.waitUntil(() -> barWidth(shot()) == 2, 5000));
		// the background tiles load.dat's image 1 over the screen
		byte[] png = new Archive(AssetLoader.load("load.dat")).read("1.png");
		assertEquals(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0), shot().getPixel(0, 0));
		Play.Assets.hold = "pack1/6";
		Play.Assets.go.release();
		assertTrue(Play.Assets.reached.tryAcquire(10, TimeUnit.SECONDS));
		assertTrue(Play.waitUntil(() -> barWidth(shot()) == 54, 5000));
		Play.Assets.hold = null;
		Play.Assets.go.release();
		assertTrue(Play.waitUntil(() -> Display.current() == Game.mainForm, 20000));
		FrameLimiter.getInstance().stop();
		Thread.sleep(300);
	}

	@Test
	public void aTapReachesTheTopFormsTouchArea() throws Exception
	{
		Play.town();
		// the top bar is GameForm's area 4, which opens the main menu
		Play.tap(120, 10);
		assertEquals(3, ((TownScreen) Display.current()).screenId);
	}

	@Test
	public void theHostsPauseSavesTheGame() throws Exception
	{
		Play.town();
		Game.record.values[5] = 3;
		android.app.ActivityThread.currentActivityThread().getInstrumentation().callActivityOnPause(Play.main);
		assertTrue(Game.hasSaveData());
		assertEquals(3, Game.record.values[5]);
	}

	// The view as shown.
	private static Bitmap shot()
	{
		Bitmap b = Bitmap.createBitmap(Play.view.getWidth(), Play.view.getHeight(), Bitmap.Config.ARGB_8888);
		Play.view.draw(new Canvas(b));
		return b;
	}

	// The drawn width of the progress bar's row y 130, x 85..144 of the centred 240x240 design area.
	private static int barWidth(Bitmap b)
	{
		int w = Display.getWidth();
		int h = Display.getHeight();
		int n = 0;
		for (int x = 85; x < 145; x++)
		{
			int px = (int) (((w - 240) / 2 + x + 0.5F) * b.getWidth() / w);
			int py = (int) (((h - 240) / 2 + 130 + 0.5F) * b.getHeight() / h);
			if (b.getPixel(px, py) == GraphicsCanvas.rgb(0, 241, 99))
				n++;
		}
		return n;
	}
}
