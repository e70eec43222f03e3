package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * The text metrics of a canvas.
 */
public final class Font {

    private final Paint paint;

    Font(Paint paint) {
        this.paint = paint;
    }

    public final int stringWidth(String text) {
        return (int)Math.ceil(paint.measureText(text));
    }
}
