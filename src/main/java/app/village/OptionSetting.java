package app.village;

/**
 * The frame rate option: 0 is the normal 20 frames a second, any other value 30.
 */
public final class OptionSetting
{
	private OptionSetting()
	{
	}

	public static void apply(int option)
	{
		FrameLimiter.getInstance().setFrameRate(option == 0 ? 20 : 30);
	}
}
