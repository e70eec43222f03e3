package ralrarex.android.engine;

import java.util.Vector;

import ralrarex.android.flip.PageFlipView;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ViewHost;

/**
 * The game loop: a thread that calls tick() until stop(). The application hands over its form
 * stack (top last) and the work of one frame with setForms.
 */
public class AnimationTimer implements Runnable {

    private Vector forms;
    private Runnable frame;
    private Thread thread;
    private volatile boolean cancelled;
    private volatile boolean paused;

    public AnimationTimer() {
        IApplication.getInstance().setTimer(this);
    }

    public final void setForms(Vector forms, Runnable frame) {
        this.forms = forms;
        this.frame = frame;
    }

    public final void start() {
        cancelled = false;
        thread = new Thread(this, "AnimationTimer");
        thread.start();
    }

    public final void stop() {
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * The next tick skips its frame: the time spent (rendering offscreen) is no game time.
     */
    public void pause() {
        paused = true;
    }

    public final void run() {
        while (!cancelled) {
            try {
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs before each frame: a changed rotation flips the page.
     */
    protected void updateState() {
        PageFlipView flipView = ViewHost.getInstance().getFlipView();
        if (flipView != null)
            flipView.flip(false);
    }

    /**
     * One frame: nothing until a form is on the stack, then updateState() and the frame's work.
     */
    protected void tick() {
        if (getCurrentForm() == null || frame == null)
            return;
        updateState();
        if (paused)
            paused = false;
        else
            frame.run();
    }

    /**
     * Draws the whole stack, bottom first.
     */
    public final void draw(GraphicsCanvas canvas) {
        for (int i = 0; forms != null && i < forms.size(); i++)
            ((Form)forms.elementAt(i)).draw(canvas);
    }

    public final Form getCurrentForm() {
        Vector v = forms;
        return v == null || v.isEmpty() ? null : (Form)v.lastElement();
    }

    public final Form getCurrentScene() {
        return getCurrentForm();
    }

    public final Form getDisplayedScene() {
        return getCurrentForm();
    }
}
