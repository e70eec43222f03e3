package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

import app.village.Input;
import touch.Button;
import ralrarex.android.flip.PageFlipView;
import ralrarex.android.flip.ScreenFlipView;

/**
 * The game's view. The loop draws a frame into a back bitmap of the logical screen size
 * (the view scaled so that its short side is 240 px, or the view itself when it is smaller);
 * the outermost endDraw copies it to the front bitmap that paint() shows, stretched to the view.
 */
public final class ViewHost {

    private static ViewHost instance;

    private View view;
    private ScreenFlipView flipView;
    private Bitmap back, front;
    private GraphicsCanvas screen;
    private Canvas frontCanvas;
    private int depth;
    /** The canvases being drawn, innermost last. */
    private final Vector targets = new Vector();
    private final Paint copy = new Paint();
    private final Paint paint = new Paint();
    private final Rect dst = new Rect();

    private ViewHost() {
        copy.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setFilterBitmap(false);
    }

    public static ViewHost getInstance() {
        if (instance == null)
            instance = new ViewHost();
        return instance;
    }

    /**
     * Binds the view: its context becomes the application's, its touches go to the flip view's
     * queue (drained by pollEvents on the loop thread).
     */
    public final void attach(View view) {
        this.view = view;
        IApplication.getInstance().context = view.getContext();
        flipView = new ScreenFlipView();
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                flipView.queue(event);
                return true;
            }
        });
    }

    /**
     * Shows the last finished frame; the view calls it from onDraw.
     */
    public final void paint(Canvas canvas) {
        synchronized (paint) {
            if (front != null) {
                dst.set(0, 0, view.getWidth(), view.getHeight());
                canvas.drawBitmap(front, null, dst, paint);
            }
        }
    }

    /**
     * View pixels per logical pixel.
     */
    public final float getScale() {
        int s = view == null ? 0 : Math.min(view.getWidth(), view.getHeight());
        return s > 240 ? s / 240F : 1F;
    }

    public final int getWidth() {
        return view == null ? 0 : (int)(view.getWidth() / getScale());
    }

    public final int getHeight() {
        return view == null ? 0 : (int)(view.getHeight() / getScale());
    }

    public static int getViewWidth() {
        return getInstance().getWidth();
    }

    public static int getViewHeight() {
        return getInstance().getHeight();
    }

    public final PageFlipView getFlipView() {
        return flipView;
    }

    /**
     * Opens a frame on the screen canvas; null while the view has no size. Calls nest; the
     * outermost endDraw shows the frame. A new frame starts black and drops the touch areas of
     * the last one.
     */
    public final GraphicsCanvas beginDraw() {
        int w = getWidth();
        int h = getHeight();
        if (depth == 0) {
            if (w <= 0 || h <= 0)
                return null;
            if (back == null || back.getWidth() != w || back.getHeight() != h) {
                back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                screen = new GraphicsCanvas(back);
            }
            targets.addElement(screen);
            screen.setColor(0xFF000000);
            screen.fillRect(0, 0, w, h);
            Button.getInstance().clear();
        }
        depth++;
        return screen;
    }

    public final void endDraw() {
        if (depth == 0 || --depth > 0)
            return;
        targets.removeElement(screen);
        screen.flush();
        synchronized (paint) {
            if (front == null || front.getWidth() != back.getWidth() || front.getHeight() != back.getHeight()) {
                front = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
                frontCanvas = new Canvas(front);
            }
            frontCanvas.drawBitmap(back, 0, 0, copy);
        }
        view.postInvalidate();
    }

    /**
     * Makes the canvas the target of ClipRegion until endOffscreen.
     */
    public final GraphicsCanvas beginOffscreen(GraphicsCanvas canvas) {
        if (canvas != null)
            targets.addElement(canvas);
        return canvas;
    }

    public final void endOffscreen(GraphicsCanvas canvas) {
        int i = targets.lastIndexOf(canvas);
        if (i >= 0)
            targets.removeElementAt(i);
    }

    final GraphicsCanvas getTarget() {
        return targets.isEmpty() ? null : (GraphicsCanvas)targets.lastElement();
    }

    public final int getFlags() {
        return Input.getKeys();
    }

    public final boolean isKeyPressed(int key) {
        return Input.isPressed(key);
    }
}
