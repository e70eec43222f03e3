package dialog;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import app.game.Player;
import app.village.Display;
import app.village.FormManager;
import app.village.Game;
import app.village.Play;
import app.village.TownScreen;
import core.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.ui.ViewHost;
import touch.Button;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NameInputDialogTest
{
	private AlertDialog last;

	// The next dialog on screen, once the one before has gone.
	private AlertDialog next() throws Exception
	{
		assertTrue(Play.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != last && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
		return last = ShadowAlertDialog.getLatestAlertDialog();
	}

	// Types the name into the name dialog and presses its confirm button.
	private void enter(String name) throws Exception
	{
		AlertDialog d = next();
		((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(1)).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	// The refusal on screen, dismissed.
	private String refusal() throws Exception
	{
		AlertDialog d = next();
		assertEquals("信息", shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return shadowOf(d).getMessage().toString();
	}

	// One loop frame on this thread; the test thread idles the main looper.
	private static void frame()
	{
		try
		{
			Play.frames(1);
		}
		catch (IllegalStateException e)
		{
		}
	}

	@Test
	public void renamingAPersonRefusesBadNamesAndKeepsAGoodOne() throws Exception
	{
		Play.town();
		Player person = GameState.getInstance().players[0];
		TownScreen page = new TownScreen(60);
		page.player = person;
		page.page = 1;
		FormManager.push(page);
		Play.frames(1);
		// the rename entry, tapped
		int y = 0;
		while (y < Display.getHeight() && Button.getInstance().hit(Display.getWidth() / 2, y) != 100)
			y++;
		assertNotEquals("阿尔", person.name);
		float s = ViewHost.getInstance().getScale();
		Play.touch(MotionEvent.ACTION_DOWN, Display.getWidth() / 2 * s, y * s);
		Play.frames(1);
		Play.touch(MotionEvent.ACTION_UP, Display.getWidth() / 2 * s, y * s);
		// the loop thread runs the frame that opens the dialog and waits for it
		Thread loop = new Thread(() -> frame());
		loop.start();
		enter("");
		assertEquals("请输入名字", refusal());
		enter("一二三四五六七");
		assertEquals("请在全角6文字以内", refusal());
		enter("a/b");
		assertEquals("由于系统原因 / | < > \\ 无法使用", refusal());
		enter("阿尔");
		assertTrue(Play.waitUntil(() -> !loop.isAlive(), 5000));
		assertEquals("阿尔", person.name);
		assertSame(Game.mainForm, Display.current());
	}

	@Test
	public void onlyAChangedNameComesBackMarkedAndCancelGivesNull() throws Exception
	{
		Play.town();
		String[] got = new String[3];
		Thread t = new Thread(() -> {
			got[0] = new NameInputDialog("名字", "阿尔", 12).showModal(ViewHost.getInstance());
			got[1] = new NameInputDialog("名字", "阿尔", 12).showModal(ViewHost.getInstance());
			got[2] = new NameInputDialog("名字", "阿尔", 12).showModal(ViewHost.getInstance());
		});
		t.start();
		enter("阿尔");
		enter("贝拉");
		next().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Play.waitUntil(() -> !t.isAlive(), 5000));
		assertEquals("阿尔", got[0]);
		assertEquals("贝拉\b", got[1]);
		assertNull(got[2]);
	}
}
