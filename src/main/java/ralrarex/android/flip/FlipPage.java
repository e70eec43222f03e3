package ralrarex.android.flip;

import java.util.Vector;

import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ViewHost;

/**
 * The page that a flip turns: the game screen (the form stack) at the screen size it was last
 * updated to. y is the page's vertical scroll, added to touches.
 */
public class FlipPage {

    public int y;
    private int width, height;
    private final Vector items = new Vector();
    private final TouchSample sample = new TouchSample();

    public FlipPage() {
        update();
    }

    public final int getX() {
        return 0;
    }

    public final int getY() {
        return 0;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * The page's scale in percent.
     */
    public final int getScale() {
        return 100;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final FlipItem getItem(int i) {
        return (FlipItem)items.elementAt(i);
    }

    final TouchSample getSample() {
        return sample;
    }

    /**
     * Whether the last touch lies on the item.
     */
    public boolean handleTouch(FlipItem item) {
        if (sample.isReleased())
            return false;
        double scale = getScale() / 100d;
        int tx = (int)sample.touchX - getX();
        int ty = (int)sample.touchY - getY();
        return tx >= item.x * scale && ty >= item.y * scale
            && tx < (item.x + item.width) * scale && ty < (item.y + item.height) * scale;
    }

    public void draw(GraphicsCanvas canvas) {
        drawBackground(canvas);
        IApplication.getInstance().getTimer().draw(canvas);
        drawLayer(canvas);
    }

    public void drawLayer(GraphicsCanvas canvas) {
    }

    public void drawBackground(GraphicsCanvas canvas) {
        canvas.setColor(0, 0, 0);
        canvas.fillRect(getX(), getY(), width, height);
    }

    /**
     * Takes the current screen size.
     */
    public void update() {
        width = ViewHost.getInstance().getWidth();
        height = ViewHost.getInstance().getHeight();
    }

    public void beginUpdate() {
    }

    public void endUpdate() {
    }

    /**
     * Forgets the last touch.
     */
    public void stop() {
        sample.action = -1;
    }
}
