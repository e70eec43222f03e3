package ralrarex.android.input;

/**
 * A touch area registered during a paint: its id, rectangle, the key bit pressed when a tap on it
 * is not consumed (0 none), flags, and inset, a margin by which the area reaches past its
 * rectangle on every side.
 */
public final class TouchArea {

    public int id;
    public int x, y, width, height;
    public int key;
    public int flags;
    public int inset;

    public static TouchArea standard() {
        return new TouchArea();
    }

    public static TouchArea withFlags(int flags) {
        TouchArea area = new TouchArea();
        area.flags = flags;
        return area;
    }

    public final boolean contains(int px, int py) {
        return px >= x - inset && py >= y - inset && px < x + width + inset && py < y + height + inset;
    }
}
