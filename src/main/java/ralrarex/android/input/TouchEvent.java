package ralrarex.android.input;

/**
 * A touch on an area. action: 0 press, 1 release, 5 tap, 8 move, 12 pinch. x, y are screen
 * pixels; screenX, screenY the same point relative to the area. Events posted by the game
 * (touch.Button.postEvent) carry their type as action and their payload in data.
 */
public final class TouchEvent {

    public TouchArea source;
    public int action;
    public int x, y;
    public int screenX, screenY;
    public int pinchDelta;
    public Object data;
}
