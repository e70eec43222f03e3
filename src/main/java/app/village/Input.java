package app.village;

import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.ViewHost;

/**
 * Key state. Bits: 0x800 pound, 0x10000 left, 0x20000 up, 0x40000 right, 0x80000 down,
 * 0x100000 confirm. Keys held on the device and keys injected with press() both count; the
 * loop calls nextFrame() once before each update.
 */
public final class Input
{
	private static int held;
	private static int pressed;
	private static int current;
	private static int last;
	private static int triggered;
	private static int holdTicks;

	private Input()
	{
	}

	public static synchronized void reset()
	{
		held = 0;
		flush();
	}

	// Drops pressed and triggered keys, so nothing pressed before counts afterwards.
	public static synchronized void flush()
	{
		pressed = 0;
		current = held;
		last = held;
		triggered = 0;
		holdTicks = 0;
	}

	public static synchronized int getKeys()
	{
		return current | held | pressed;
	}

	public static boolean isPressed(int mask)
	{
		return (getKeys() & mask) != 0;
	}

	// Down this frame and not the frame before.
	public static synchronized boolean isTriggered(int mask)
	{
		return (triggered & mask) != 0;
	}

	// Triggered, then again every 3 frames once a key has been held for 8 frames.
	public static synchronized boolean isRepeated(int mask)
	{
		return (triggered & mask) != 0 || (current & mask) != 0 && holdTicks >= 8 && holdTicks % 3 == 0;
	}

	// Injects a key press for the next frame.
	public static synchronized void press(int mask)
	{
		pressed |= mask;
	}

	public static synchronized void keyDown(int mask)
	{
		held |= mask;
		pressed |= mask;
	}

	public static synchronized void keyUp(int mask)
	{
		held &= ~mask;
	}

	static synchronized void nextFrame()
	{
		last = current;
		current = held | pressed;
		pressed = 0;
		triggered = current & ~last;
		if (current != 0 && current == last)
			holdTicks++;
		else
			holdTicks = 0;
	}

	public static GraphicsCanvas beginOffscreen(GraphicsCanvas target)
	{
		return ViewHost.getInstance().beginOffscreen(target);
	}

	public static void endOffscreen(GraphicsCanvas canvas)
	{
		ViewHost.getInstance().endOffscreen(canvas);
	}
}
