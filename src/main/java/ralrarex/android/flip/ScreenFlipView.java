package ralrarex.android.flip;

import android.view.MotionEvent;

import java.util.Vector;

import touch.Button;
import ralrarex.android.ui.ViewHost;

/**
 * The flip view of the game screen: one page, and the view's touches queued until the loop
 * thread drains them.
 */
public final class ScreenFlipView extends PageFlipView {

    private final FlipPage page;
    private final Vector events = new Vector();

    public ScreenFlipView() {
        page = new FlipPage();
        pages.addElement(page);
    }

    public final void prepareFrame() {
        page.update();
    }

    /**
     * Keeps a copy of the event for pollEvents (any thread).
     */
    public final void queue(MotionEvent event) {
        events.addElement(MotionEvent.obtain(event));
    }

    /**
     * Hands the queued touches, in logical pixels, to the touch screen, then the events the game
     * posted.
     */
    public final void pollEvents() {
        float scale = ViewHost.getInstance().getScale();
        while (!events.isEmpty()) {
            MotionEvent e = (MotionEvent)events.elementAt(0);
            events.removeElementAt(0);
            TouchSample sample = page.getSample();
            sample.update(page, e);
            Button.getInstance().dispatch(e, (int)(sample.touchX / scale), (int)(sample.touchY / scale));
            e.recycle();
        }
        Button.getInstance().deliver();
    }
}
