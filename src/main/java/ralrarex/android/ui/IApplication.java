package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

import ralrarex.android.engine.AnimationTimer;

/**
 * The running application: its Android context (handed over by ViewHost.attach), the display,
 * the rotation and the game loop's timer.
 */
public final class IApplication {

    private static IApplication instance;

    Context context;
    private AnimationTimer timer;

    private IApplication() {
    }

    public static IApplication getInstance() {
        if (instance == null)
            instance = new IApplication();
        return instance;
    }

    /**
     * Blocks the caller for about n frames of the loop.
     */
    public static void waitFrames(int n) {
        try {
            Thread.sleep(n * 1000L / 21);
        } catch (InterruptedException e) {
        }
    }

    public final Context getContext() {
        return context;
    }

    public final int getDisplayWidth() {
        return context == null ? 0 : context.getResources().getDisplayMetrics().widthPixels;
    }

    public final int getDisplayHeight() {
        return context == null ? 0 : context.getResources().getDisplayMetrics().heightPixels;
    }

    public final boolean hasRotation() {
        return context != null;
    }

    /**
     * Quarter turns 0..3 from the natural (portrait) orientation. When the display reports no
     * turn that the configuration shows, one quarter turn is added. Off the UI thread the display
     * may be unknown: then the configuration alone tells.
     */
    public final int getRotation() {
        if (context == null)
            return 0;
        android.view.Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int r = display == null ? 0 : display.getRotation();
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape != (r % 2 == 1))
            r = (r + 1) % 4;
        return r;
    }

    public final boolean isActive() {
        return context instanceof Activity && !((Activity)context).isFinishing();
    }

    public final boolean isTerminating() {
        return !(context instanceof Activity) || ((Activity)context).isFinishing();
    }

    /**
     * The loop's timer: the last one created, or a new (not started) one.
     */
    public final AnimationTimer getTimer() {
        if (timer == null)
            new AnimationTimer();
        return timer;
    }

    public final void setTimer(AnimationTimer timer) {
        this.timer = timer;
    }
}
