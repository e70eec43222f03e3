package ralrarex.android.ui;

/**
 * A terrain part: its type (0 passable, 1 blocked).
 */
public final class Part {

    public int type;

    public final void reset() {
        type = 0;
    }

    public final void setType(int type) {
        this.type = type;
    }
}
