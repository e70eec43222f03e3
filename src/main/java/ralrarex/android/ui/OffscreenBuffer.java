package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A bitmap that serves both as an image and as a drawing target.
 */
public final class OffscreenBuffer {

    private static boolean tracking = true;

    Bitmap bitmap;

    OffscreenBuffer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Creates a transparent buffer. While tracking is on, a failed allocation collects garbage
     * and tries once more; while it is off, the error reaches the caller.
     */
    public static OffscreenBuffer create(int w, int h) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        try {
            return new OffscreenBuffer(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        } catch (OutOfMemoryError e) {
            if (!tracking)
                throw e;
            System.gc();
            return new OffscreenBuffer(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }
    }

    public static OffscreenBuffer allocate(int w, int h) {
        return create(w, h);
    }

    public static void setTracking(boolean on) {
        tracking = on;
    }

    /**
     * Decodes PNG bytes; null when they are no image.
     */
    static OffscreenBuffer decode(byte[] png) {
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        return b == null ? null : new OffscreenBuffer(b);
    }

    public final GraphicsCanvas getCanvas() {
        return new GraphicsCanvas(bitmap);
    }

    public final GraphicsCanvas getGraphics() {
        return getCanvas();
    }

    public final int getWidth() {
        return bitmap.getWidth();
    }

    public final int getHeight() {
        return bitmap.getHeight();
    }

    public final Object getImage() {
        return bitmap;
    }

    public final void release() {
        if (bitmap != null)
            bitmap.recycle();
    }

    public final void dispose() {
        release();
    }
}
