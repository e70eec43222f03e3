/*
 * Paces the game loop as a single AnimationTimer instance. tick() polls the flip view's events
 * until 1000/frameRate ms have passed since the last tick, measures the elapsed time, counts ticks
 * per second into fps and runs a countdown for phase 2. updateState() tracks the current form and,
 * for a TownScreen, sets a short delay when its first line changes on screen 0.
 */
package app.village;

import core.GameState;
import ralrarex.android.engine.AnimationTimer;
import ralrarex.android.engine.Form;
import ralrarex.android.flip.PageFlipView;
import ralrarex.android.ui.ViewHost;

public final class FrameLimiter extends AnimationTimer
{
	/**
	 * Time at which the previous tick ended; both the wait and the elapsed time are measured from
	 * it.
	 */
	private long startTime;
	/**
	 * 0 is idle, 1 advances to 2 on the next tick, and 2 subtracts elapsed ms from remainingTime
	 * until it reaches 0 or less.
	 */
	private int phase;
	/**
	 * Stored one above the value seen through the getter and setter; the default of 21 gives a
	 * 1000/21 = 47 ms frame.
	 */
	private int frameRate;
	private int remainingTime;
	private int tickCount;
	private int fps;
	private long lastFpsTime;
	private int frameCounter;
	private boolean paused;
	private int lastFormId;
	private int lastScreenId;
	private int lastFirstLine;

	private static FrameLimiter instance = null;

	public static FrameLimiter getInstance()
	{
		if (instance == null)
			instance = new FrameLimiter();

		return instance;
	}

	protected FrameLimiter()
	{
		super();
		this.startTime = System.currentTimeMillis();
		this.phase = 0;
		this.paused = false;
		this.lastFormId = -1;
		this.lastScreenId = -1;
		this.tickCount = 0;
		this.frameRate = 21;
		this.fps = 1;
	}

	public final int getFrameRate()
	{
		return this.frameRate - 1;
	}

	/**
	 * The argument must not be -1, because tick() divides 1000 by the stored value.
	 */
	public final void setFrameRate(int frameRate)
	{
		this.frameRate = frameRate + 1;
	}

	@Override
	public final void pause()
	{
		super.pause();
	}

	@Override
	protected final void updateState()
	{
		super.updateState();

		Form currentForm = getCurrentForm();

		if (currentForm.getId() == 4)
		{
			TownScreen screen = (TownScreen) currentForm;

			// When form 4 stays on screen 0 across two updates and firstLine changed, the
			// TownScreen gets a 5-tick delay.
			if (currentForm.getId() == lastFormId && screen.screenId == 0 && screen.screenId == lastScreenId && screen.firstLine != lastFirstLine)
			{
				screen.delayTicks = 5;
			}
			lastScreenId = screen.screenId;
			lastFirstLine = screen.firstLine;
		}
		lastFormId = currentForm.getId();
	}

	@Override
	protected final void tick()
	{
		GameState.onFrame();
		int delta = 1000 / this.frameRate;
		if (!paused)
		{
			try
			{
				ViewHost host = ViewHost.getInstance();
				PageFlipView flipView = host.getFlipView();

				// Polls events instead of sleeping for the whole gap, so input keeps flowing while
				// it waits.
				while (System.currentTimeMillis() - startTime < delta)
				{
					Thread.sleep(0);
					flipView.pollEvents();
				}
			}
			catch (Exception e)
			{
			}
		}
		
		long elapsed = System.currentTimeMillis() - startTime;
		startTime = System.currentTimeMillis();
		
		// A negative difference, when the clock moves back, is replaced by one frame's delta.
		if (elapsed < 0)
			elapsed = delta;

		// fps is set to the number of ticks counted in each window of at least 1000 ms and is
		// never below 1.
		if (System.currentTimeMillis() - this.lastFpsTime >= 1000L)
		{
			this.fps = this.frameCounter;
			if (fps <= 0) this.fps = 1;
			this.frameCounter = 0;
			this.lastFpsTime = System.currentTimeMillis();
		}
		else
			this.frameCounter++;
		
		int currentPhase = this.phase;
		if (currentPhase == 1)
		{
			this.phase = 2;
		}
		else if (currentPhase == 2)
		{
			this.remainingTime = (int) (this.remainingTime - elapsed);
			if (this.remainingTime <= 0)
			{
				this.phase = 0;
				this.remainingTime = 0;
			}
		}
		this.tickCount++;
		this.tickCount %= Integer.MAX_VALUE;
		super.tick();
	}
}
