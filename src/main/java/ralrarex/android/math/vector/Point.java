/*
 * Holds a mutable point of three floats that is overwritten with set or copy and shifted in place
 * with add.
 */
package ralrarex.android.math.vector;

/**
 * A point or vector in world space.
 */
public class Point {

    public float x;
    public float y;
    public float z;

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Point p) {
        set(p.x, p.y, p.z);
    }

    public final void add(float dx, float dy, float dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    /**
     * All three components are read before any changes, so add(this) doubles each one.
     */
    public final void add(Point p) {
        add(p.x, p.y, p.z);
    }

    public final void copy(Point p) {
        set(p);
    }
}
