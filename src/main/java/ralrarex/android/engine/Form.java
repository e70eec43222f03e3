package ralrarex.android.engine;

import java.io.IOException;

import ralrarex.android.input.TouchEvent;
import ralrarex.android.ui.GraphicsCanvas;

/**
 * A screen on the form stack. Life: init() once, then each frame update() (top form only) and
 * draw(); release() when it leaves the stack.
 */
public abstract class Form {

    private final int id;

    protected Form(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean init() {
        return true;
    }

    public boolean update() throws IOException, InterruptedException {
        return true;
    }

    public void draw(GraphicsCanvas canvas) {
    }

    public boolean release() {
        return true;
    }

    public boolean isReady() {
        return true;
    }

    /**
     * A touch on a registered area; returns true when the event is not consumed.
     */
    public boolean handleEvent(TouchEvent event) {
        return true;
    }

    /**
     * The finger went down at (x, y); returns the id of the area hit there, or -1.
     */
    public int onPointerPress(int x, int y) {
        return touch.Button.getInstance().hit(x, y);
    }

    public void onPointerDrag(int x, int y) {
    }
}
