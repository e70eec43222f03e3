package app.village;

/**
 * Calls from the game to the host.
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

	static boolean isBooted()
	{
		return booted;
	}
}
