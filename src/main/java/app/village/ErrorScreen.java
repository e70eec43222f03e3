package app.village;

/**
 * Shows what went wrong: the cause's text as a text screen.
 */
public final class ErrorScreen extends TownScreen
{
	public ErrorScreen(Exception e)
	{
		super(0);
		setText(String.valueOf(e));
	}
}
