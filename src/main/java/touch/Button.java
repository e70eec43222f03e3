package touch;

import android.view.MotionEvent;

import java.util.Vector;

import app.village.Input;
import ralrarex.android.engine.Form;
import ralrarex.android.input.TouchArea;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.ViewHost;

/**
 * The touch screen: the areas registered during the last paint and the finger on them. Touches
 * become TouchEvents for the top form: press 0, move 8, release 1, tap 5 (the finger stayed
 * within a few pixels), pinch 12. A tap that no form consumes presses the area's key bit, or
 * confirm (0x100000) when it has none or hits no area.
 */
public final class Button {

    private static Button instance;

    /** The finger's last position. */
    public int touchX, touchY;

    private final Vector areas = new Vector();
    private TouchArea pressed;
    /** The form on top when the press began: only its release is a tap. */
    private Form pressForm;
    private boolean down;
    private boolean moved;
    private int pressX, pressY;
    private float spread;
    private int tapped = -1;
    /** Events posted by the game, delivered with the next touches. */
    private final Vector posted = new Vector();

    private Button() {
    }

    public static Button getInstance() {
        if (instance == null)
            instance = new Button();
        return instance;
    }

    public static Button getScreen() {
        return getInstance();
    }

    public final int getWidth() {
        return ViewHost.getInstance().getWidth();
    }

    public final int getHeight() {
        return ViewHost.getInstance().getHeight();
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    /**
     * Forgets the areas; ViewHost calls it when a frame begins.
     */
    public final void clear() {
        areas.removeAllElements();
    }

    public static void registerArea(GraphicsCanvas canvas, int id, int x, int y, int w, int h, int key, TouchArea area) {
        area.id = id;
        area.x = x;
        area.y = y;
        area.width = w;
        area.height = h;
        area.key = key;
        getInstance().areas.addElement(area);
    }

    /**
     * Outlines a button and registers it.
     */
    public static void registerButton(GraphicsCanvas canvas, int id, int x, int y, int w, int h, int key) {
        canvas.setColor(GraphicsCanvas.rgb(64, 48, 32));
        canvas.drawRect(x, y, w - 1, h - 1);
        registerArea(canvas, id, x, y, w, h, key, TouchArea.standard());
    }

    /**
     * Draws the arrow sprite's frame and registers it; a tap presses key bit k (16 left, 18 right).
     */
    public static void drawArrow(GraphicsCanvas canvas, int x, int y, Sprite arrow, int frame, int key) {
        arrow.draw(canvas, x, y, null, frame);
        int[] rect = arrow.getFrameRect(frame, 0);
        TouchArea area = TouchArea.standard();
        area.inset = 8;
        registerArea(canvas, -1, x + rect[6], y + rect[7], rect[4], rect[5], key, area);
    }

    /**
     * Marks the menu area (id 4) while the finger is on it.
     */
    public static void highlightMenu() {
        Button b = getInstance();
        if (b.down && b.pressed != null && b.pressed.id == 4) {
            GraphicsCanvas canvas = ViewHost.getInstance().beginDraw();
            if (canvas == null)
                return;
            canvas.setBlend(1, 64);
            canvas.setColor(GraphicsCanvas.rgb(255, 255, 255));
            canvas.fillRect(b.pressed.x, Math.max(0, b.pressed.y), b.pressed.width, b.pressed.height + Math.min(0, b.pressed.y));
            canvas.resetBlend();
            ViewHost.getInstance().endDraw();
        }
    }

    public final boolean isTouching(int id) {
        return down && pressed != null && pressed.id == id;
    }

    public final boolean isTouched(int id) {
        return isTouching(id);
    }

    /**
     * Queues an event of the given type at (x, y) for area id; the caller fills in its data. The
     * top form gets it with the next touches.
     */
    public final TouchEvent postEvent(int type, int x, int y, int id, Object data) {
        TouchEvent event = new TouchEvent();
        event.source = TouchArea.standard();
        event.source.id = id;
        event.action = type;
        event.x = x;
        event.y = y;
        event.data = data;
        posted.addElement(event);
        return event;
    }

    /**
     * Hands the posted events to the top form.
     */
    public final void deliver() {
        Form form = IApplication.getInstance().getTimer().getCurrentForm();
        while (!posted.isEmpty()) {
            TouchEvent event = (TouchEvent)posted.elementAt(0);
            posted.removeElementAt(0);
            if (form != null)
                form.handleEvent(event);
        }
    }

    /**
     * Whether the last tap hit area id; true once per tap.
     */
    public final boolean wasTapped(int id) {
        if (tapped != id)
            return false;
        tapped = -1;
        return true;
    }

    /**
     * The id of the topmost area at (x, y), or -1.
     */
    public final int hit(int x, int y) {
        TouchArea area = find(x, y);
        return area == null ? -1 : area.id;
    }

    private TouchArea find(int x, int y) {
        for (int i = areas.size() - 1; i >= 0; i--) {
            TouchArea area = (TouchArea)areas.elementAt(i);
            if (area.contains(x, y))
                return area;
        }
        return null;
    }

    /**
     * Handles one MotionEvent at logical point (x, y) on the loop thread.
     */
    public final void dispatch(MotionEvent e, int x, int y) {
        Form form = IApplication.getInstance().getTimer().getCurrentForm();
        touchX = x;
        touchY = y;
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            down = true;
            moved = false;
            pressX = x;
            pressY = y;
            tapped = -1;
            pressed = find(x, y);
            pressForm = form;
            if (form != null)
                form.onPointerPress(x, y);
            send(form, 0, x, y, 0);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            moved = true;
            spread = spread(e);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            spread = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            if (e.getPointerCount() >= 2) {
                float s = spread(e);
                if (spread > 0 && (int)(s - spread) != 0) {
                    send(form, 12, x, y, (int)(s - spread));
                    spread = s;
                }
                break;
            }
            if (Math.abs(x - pressX) > 6 || Math.abs(y - pressY) > 6)
                moved = true;
            if (form != null)
                form.onPointerDrag(x, y);
            send(form, 8, x, y, 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            down = false;
            send(form, 1, x, y, 0);
            if (!moved && form == pressForm && e.getActionMasked() == MotionEvent.ACTION_UP) {
                if (pressed != null)
                    tapped = pressed.id;
                if (send(form, 5, x, y, 0))
                    Input.press(pressed != null && pressed.key != 0 ? 1 << pressed.key : 0x100000);
            }
            pressed = null;
            break;
        }
    }

    /**
     * Gives the event to the form; true when nobody consumed it.
     */
    private boolean send(Form form, int action, int x, int y, int pinchDelta) {
        if (form == null || pressed == null)
            return true;
        TouchEvent event = new TouchEvent();
        event.source = pressed;
        event.action = action;
        event.x = x;
        event.y = y;
        event.screenX = x - pressed.x;
        event.screenY = y - pressed.y;
        event.pinchDelta = pinchDelta;
        return form.handleEvent(event);
    }

    private float spread(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float)Math.sqrt(dx * dx + dy * dy) / ViewHost.getInstance().getScale();
    }
}
