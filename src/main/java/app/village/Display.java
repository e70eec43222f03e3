package app.village;

import ralrarex.android.engine.Form;
import ralrarex.android.ui.ViewHost;

/**
 * Screen size and the form on top of the stack.
 */
public final class Display
{
	private Display()
	{
	}

	public static int getWidth()
	{
		return ViewHost.getInstance().getWidth();
	}

	public static int getHeight()
	{
		return ViewHost.getInstance().getHeight();
	}

	public static Form current()
	{
		return FormManager.current();
	}
}
