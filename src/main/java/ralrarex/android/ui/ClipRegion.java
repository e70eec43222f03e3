/*
 * Pairs clip pushes and pops on a static stack of the canvases pushed to, so each pop undoes its
 * push on the same canvas.
 */
package ralrarex.android.ui;

import java.util.Vector;

/**
 * Nested clips on the canvas that is being drawn (see ViewHost).
 */
public final class ClipRegion {

    private static final Vector stack = new Vector();

    private ClipRegion() {
    }

    public static void push(int x, int y, int w, int h) {
        GraphicsCanvas canvas = ViewHost.getInstance().getTarget();
        if (canvas != null)
            canvas.pushClip(x, y, w, h);
        // A null target is pushed too, so pushes and pops stay paired.
        stack.addElement(canvas);
    }

    public static void pop() {
        if (stack.isEmpty())
            return;
        GraphicsCanvas canvas = (GraphicsCanvas)stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        if (canvas != null)
            canvas.popClip();
    }
}
