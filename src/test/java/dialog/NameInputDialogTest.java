package dialog;

import android.app.AlertDialog;
import android.os.Looper;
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

	private static EditText field(AlertDialog d)
	{
		return (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(1);
	}

	// Presses a button as a user does: the dialog's dismissal follows the click at once.
	private static void press(AlertDialog d, int button)
	{
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Types the name into the name dialog and presses its confirm button.
	private void enter(String name) throws Exception
	{
		AlertDialog d = next();
		field(d).setText(name);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	// Once the dialog has returned, no copy of it comes back in the frames after.
	private static void staysClosed(Thread loop) throws Exception
	{
		assertTrue(Play.waitUntil(() -> !loop.isAlive(), 5000));
		for (int i = 0; i < 5; i++)
		{
			frame();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
	}

	// Opens the person's page and taps its rename entry; the loop thread runs the frame that
	// opens the dialog and waits for it.
	private static Thread rename(Player person) throws Exception
	{
		TownScreen page = new TownScreen(60);
		page.player = person;
		page.page = 1;
		FormManager.push(page);
		Play.frames(1);
		int y = 0;
		while (y < Display.getHeight() && Button.getInstance().hit(Display.getWidth() / 2, y) != 100)
			y++;
		float s = ViewHost.getInstance().getScale();
		Play.touch(MotionEvent.ACTION_DOWN, Display.getWidth() / 2 * s, y * s);
		Play.frames(1);
		Play.touch(MotionEvent.ACTION_UP, Display.getWidth() / 2 * s, y * s);
		Thread loop = new Thread(() -> frame());
		loop.start();
		return loop;
	}

	// The refusal on screen, dismissed.
	private String refusal() throws Exception
	{
		AlertDialog d = next();
		assertEquals("信息", shadowOf(d).getTitle().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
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
		assertNotEquals("阿尔", person.name);
		String old = person.name;
		Thread loop = rename(person);
		press(next(), AlertDialog.BUTTON_NEGATIVE);
		staysClosed(loop);
		assertEquals(old, person.name);
		loop = rename(person);
		enter("");
		assertEquals("请输入名字", refusal());
		enter("一二三四五六七");
		assertEquals("请在全角6文字以内", refusal());
		// the dialog comes back holding what was typed
		AlertDialog d = next();
		assertEquals("一二三四五六七", field(d).getText().toString());
		field(d).setText("a/b");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("由于系统原因 / | < > \\ 无法使用", refusal());
		enter("阿尔");
		staysClosed(loop);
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
		press(next(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(Play.waitUntil(() -> !t.isAlive(), 5000));
		assertEquals("阿尔", got[0]);
		assertEquals("贝拉\b", got[1]);
		assertNull(got[2]);
	}
}
