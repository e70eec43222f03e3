package app.village;

/**
 * Calls between the game and its host.
 */
public final class SystemHooks
{
	private static boolean booted;

	private SystemHooks()
	{
	}

	// BootForm has made sure a save exists, so the host may save from now on.
	public static void onBootStarted()
	{
		booted = true;
	}

	// The host is pausing: the game is saved.
	public static void onPause()
	{
		if (booted)
			Game.save();
	}
}
