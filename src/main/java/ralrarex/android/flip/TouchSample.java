package ralrarex.android.flip;

import android.view.MotionEvent;

/**
 * A class representing a touch sample.
 */
final class TouchSample {

    /**
     * The action of the last event, or -1 if none was recorded.
     */
    public int action;

    /**
     * The touch X coordinate.
     */
    public float touchX;

    /**
     * The touch Y coordinate.
     */
    public float touchY;

    /**
     * Creates a touch sample.
     */
    public TouchSample() {
        action = -1;
    }

    /**
     * Updates from an Android event.
     *
     * @param page  The page where the event occurred.
     * @param event The event.
     */
    public final void update(FlipPage page, MotionEvent event) {
        action = event.getAction();
        touchX = event.getX();
        touchY = event.getY();
        touchY += page.y;
    }

    /**
     * Checks whether no finger is down: no action has been recorded, or the last one was a release
     * or a cancel.
     *
     * @return true if so, false if not.
     */
    public final boolean isReleased() {
        return action == -1 || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }
}
