package app.village;

import android.app.Activity;

import java.util.Vector;

import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.ViewHost;

/**
 * The form stack, run by FrameLimiter. Each frame only the top form is updated, then the whole
 * stack is drawn bottom up. A form gets init() before it is first updated or drawn and release()
 * when it leaves the stack. When a frame leaves the stack empty the application ends.
 */
public final class FormManager
{
	private static final Vector forms = new Vector();
	private static int width;
	private static int height;

	private FormManager()
	{
	}

	// Hands the stack to the loop and starts it with the first form; forms of an earlier start
	// in this process are dropped.
	public static void start(BaseScreen first)
	{
		forms.removeAllElements();
		push(first);
		FrameLimiter timer = FrameLimiter.getInstance();
		timer.setForms(forms, new Runnable()
		{
			public void run()
			{
				runFrame();
			}
		});
		timer.start();
	}

	public static BaseScreen current()
	{
		return forms.isEmpty() ? null : (BaseScreen) forms.lastElement();
	}

	public static boolean push(BaseScreen form)
	{
		forms.addElement(form);
		return true;
	}

	// Removes the top form.
	public static boolean back()
	{
		if (forms.isEmpty())
			return false;
		BaseScreen form = (BaseScreen) forms.lastElement();
		forms.removeElementAt(forms.size() - 1);
		if (form.started)
		{
			form.started = false;
			form.release();
		}
		return true;
	}

	// Replaces the top form.
	public static void change(BaseScreen form)
	{
		back();
		push(form);
	}

	private static void initForms()
	{
		for (int i = 0; i < forms.size(); i++)
		{
			BaseScreen form = (BaseScreen) forms.elementAt(i);
			if (!form.started)
			{
				form.started = true;
				form.init();
			}
		}
	}

	static void runFrame()
	{
		Input.nextFrame();
		try
		{
			if (width != Display.getWidth() || height != Display.getHeight())
			{
				width = Display.getWidth();
				height = Display.getHeight();
				for (int i = 0; i < forms.size(); i++)
					((BaseScreen) forms.elementAt(i)).onResize(width, height);
			}
			initForms();
			BaseScreen top = current();
			if (top != null && top.isReady())
				top.update();
			initForms();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			push(new ErrorScreen(e));
			initForms();
		}
		if (forms.isEmpty())
		{
			// A message still on screen is read before the application ends.
			while (MessageBox.isShowing())
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
			}
			FrameLimiter.getInstance().stop();
			((Activity) IApplication.getInstance().getContext()).finish();
			return;
		}
		ViewHost host = ViewHost.getInstance();
		GraphicsCanvas canvas = host.beginDraw();
		if (canvas != null)
		{
			try
			{
				FrameLimiter.getInstance().draw(canvas);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				host.endDraw();
			}
		}
	}
}
