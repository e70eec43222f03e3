/*
 * Draws through an Android Canvas bound to one bitmap, adding an origin to every destination
 * coordinate and scaling the colour and image alpha by a blend value. Clips are Canvas save levels
 * above the count found at construction, and the clip methods never restore below it. drawAligned
 * reads inline colour tags, which nextTag finds and strip removes for measuring.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws on a bitmap through an Android canvas. Coordinates are moved by the origin; colours are
 * ARGB, and a colour with a zero alpha byte counts as opaque.
 */
public final class GraphicsCanvas {

    private Bitmap bitmap;
    private Canvas canvas;
    private final Paint paint;
    private final Paint imagePaint;
    private final Font font;
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    /**
     * The colour as last set, with its alpha already forced nonzero; setBlend and drawAligned
     * reapply it.
     */
    private int color;
    private int blendAlpha;
    private int originX, originY;
    /**
     * The save count of the fresh canvas, the level that all clip resets return to.
     */
    private final int base;

    GraphicsCanvas(Bitmap bitmap) {
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
        base = canvas.getSaveCount();
        paint = new Paint();
        paint.setTextSize(12);
        imagePaint = new Paint();
        imagePaint.setFilterBitmap(false);
        font = new Font(paint);
        blendAlpha = 255;
        setColor(0xFF000000);
    }

    public static int rgb(int r, int g, int b) {
        // Each channel is masked to 8 bits: rgb(255, 128, 0) is 0xFFFF8000, and 256 would wrap to
        // 0.
        return 0xFF000000 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    public static int rgba(int r, int g, int b, int a) {
        return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    public final void setColor(int color) {
        // A zero alpha byte means opaque here, so 0x00FF0000 draws the same solid red as
        // 0xFFFF0000.
        if ((color >>> 24) == 0)
            color |= 0xFF000000;
        this.color = color;
        paint.setColor(color);
        // The blend scales the colour's alpha: alpha 200 with blendAlpha 128 gives 200 * 128 / 255
        // = 100.
        paint.setAlpha((color >>> 24) * blendAlpha / 255);
    }

    public final void setColor(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public final void setColorRgb(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public final void fillRect(float x, float y, float w, float h) {
        canvas.drawRect(x + originX, y + originY, x + originX + w, y + originY + h, paint);
    }

    public final void fillBar(float x, float y, float w, float h) {
        fillRect(x, y, w, h);
    }

    /**
     * Outlines a rectangle that covers w + 1 by h + 1 pixels.
     */
    public final void drawRect(int x, int y, int w, int h) {
        // For drawRect(0, 0, 3, 2) the edges are rows 0 and 2 and columns 0 and 3, each one pixel
        // thick.
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y, 1, h + 1);
        fillRect(x + w, y, 1, h + 1);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1 + originX + 0.5F, y1 + originY + 0.5F, x2 + originX + 0.5F, y2 + originY + 0.5F, paint);
    }

    public final void drawImage(OffscreenBuffer image, float x, float y) {
        canvas.drawBitmap(image.bitmap, x + originX, y + originY, imagePaint);
    }

    public final void drawRegion(OffscreenBuffer image, float dx, float dy, int sx, int sy, int w, int h) {
        drawScaled(image, dx, dy, w, h, sx, sy, w, h);
    }

    public final void drawImageRegion(OffscreenBuffer image, float dx, float dy, int sx, int sy, int w, int h) {
        drawRegion(image, dx, dy, sx, sy, w, h);
    }

    public final void drawBuffer(OffscreenBuffer image, float dx, float dy, int sx, int sy, int w, int h) {
        drawRegion(image, dx, dy, sx, sy, w, h);
    }

    public final void drawScaled(OffscreenBuffer image, float dx, float dy, int dw, int dh, int sx, int sy, int sw, int sh) {
        // Android rectangles take right and bottom edges; only the destination moves by the
        // origin, because the source is in image pixels.
        src.set(sx, sy, sx + sw, sy + sh);
        dst.set(dx + originX, dy + originY, dx + originX + dw, dy + originY + dh);
        canvas.drawBitmap(image.bitmap, src, dst, imagePaint);
    }

    public final void drawBufferScaled(OffscreenBuffer image, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh) {
        drawScaled(image, dx, dy, dw, dh, sx, sy, sw, sh);
    }

    /**
     * Moves the pixels of the area by (dx, dy) inside the same bitmap.
     */
    public final void copyArea(int x, int y, int w, int h, int dx, int dy) {
        // The area is moved by the origin and cut to the bitmap: x = -5, w = 20 becomes x = 0, w =
        // 15.
        x += originX;
        y += originY;
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        if (x + w > bitmap.getWidth()) w = bitmap.getWidth() - x;
        if (y + h > bitmap.getHeight()) h = bitmap.getHeight() - y;
        if (w <= 0 || h <= 0 || (dx == 0 && dy == 0))
            return;
        Bitmap part = Bitmap.createBitmap(bitmap, x, y, w, h);
        canvas.save();
        // The clip keeps the moved pixels inside the area: a 10 pixel wide area shifted by dx = 4
        // keeps its first 6 columns, now at columns 4 to 9.
        canvas.clipRect(x, y, x + w, y + h);
        canvas.drawBitmap(part, x + dx, y + dy, null);
        canvas.restore();
        part.recycle();
    }

    public final Font getFont() {
        return font;
    }

    /**
     * Draws text with its top left corner at (x, y).
     */
    public final void drawString(String text, float x, float y) {
        // Android places text by its baseline; ascent is negative, so subtracting it puts the top
        // of the text at y.
        canvas.drawText(text, x + originX, y + originY - paint.ascent(), paint);
    }

    /**
     * Draws text anchored at x: 2 centres it, 4 puts its right edge there, anything else its left
     * edge. Text between <co=RRGGBB> and </co> is drawn in that colour.
     */
    public final void drawAligned(String text, float x, float y, int anchor) {
        // Widths are measured without tags and halved with integer division: a width of 41 moves
        // centred text 20 pixels left.
        if (anchor == 2)
            x -= font.stringWidth(strip(text)) / 2;
        else if (anchor == 4)
            x -= font.stringWidth(strip(text));
        int saved = color;
        int i = 0;
        while (true) {
            int tag = nextTag(text, i);
            // Each pass draws the plain run before the next tag and moves x past it, so
            // "a<co=FF0000>b</co>c" draws a, then b in red, then c in the saved colour.
            String part = text.substring(i, tag < 0 ? text.length() : tag);
            drawString(part, x, y);
            x += font.stringWidth(part);
            if (tag < 0)
                break;
            int end = text.indexOf('>', tag);
            if (text.startsWith("<co=", tag))
                setColor(0xFF000000 | Integer.parseInt(text.substring(tag + 4, end), 16));
            else
                setColor(saved);
            i = end + 1;
        }
        setColor(saved);
    }

    public final void drawStringAnchored(String text, int x, int y, int anchor) {
        drawAligned(text, x, y, anchor);
    }

    public final void drawTagged(String text, float x, float y, int anchor) {
        drawAligned(text, x, y, anchor);
    }

    /**
     * The index of the next colour tag from i on, or -1.
     */
    private static int nextTag(String text, int i) {
        int open = text.indexOf("<co=", i);
        int close = text.indexOf("</co>", i);
        // An opening tag with no '>' after it does not count as a tag and is drawn as plain text.
        if (open >= 0 && text.indexOf('>', open) < 0)
            open = -1;
        if (open < 0 || (close >= 0 && close < open))
            return close;
        return open;
    }

    private static String strip(String text) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int tag;
        while ((tag = nextTag(text, i)) >= 0) {
            sb.append(text.substring(i, tag));
            // indexOf cannot return -1 here: closing tags end in '>', and nextTag has already
            // checked opening tags for one.
            i = text.indexOf('>', tag) + 1;
        }
        sb.append(text.substring(i));
        return sb.toString();
    }

    /**
     * Replaces the clip with the rectangle.
     */
    public final void setClip(float x, float y, float w, float h) {
        // Returning to base first drops every earlier clip, so the rectangle replaces them instead
        // of narrowing them.
        canvas.restoreToCount(base);
        canvas.save();
        canvas.clipRect(x + originX, y + originY, x + originX + w, y + originY + h);
    }

    /**
     * Narrows the clip to the rectangle.
     */
    public final void clipRect(float x, float y, float w, float h) {
        // Only the first clip since a reset saves, so clips narrowed by repeated calls share one
        // level that resetClip removes.
        if (canvas.getSaveCount() == base)
            canvas.save();
        canvas.clipRect(x + originX, y + originY, x + originX + w, y + originY + h);
    }

    public final void resetClip() {
        canvas.restoreToCount(base);
    }

    final void pushClip(int x, int y, int w, int h) {
        // Each push takes its own save level, so popClip undoes just this clip.
        canvas.save();
        canvas.clipRect(x + originX, y + originY, x + originX + w, y + originY + h);
    }

    final void popClip() {
        if (canvas.getSaveCount() > base)
            canvas.restore();
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Mode 1 draws everything that follows with the given alpha (0..255); mode 0 draws opaque.
     */
    public final void setBlend(int mode, int alpha) {
        // Mode 0 ignores alpha; any other mode clamps it, so 300 becomes 255 and -10 becomes 0.
        blendAlpha = mode == 0 ? 255 : Math.max(0, Math.min(255, alpha));
        imagePaint.setAlpha(blendAlpha);
        setColor(color);
    }

    public final void resetBlend() {
        setBlend(0, 255);
    }

    /**
     * Ends a drawing pass: the clip, origin and blend go back to their defaults.
     */
    public final void flush() {
        resetClip();
        setOrigin(0, 0);
        resetBlend();
    }

    public final void finish() {
        flush();
    }

    public final void dispose() {
        if (canvas != null)
            canvas.restoreToCount(base);
        canvas = null;
        bitmap = null;
    }

    public final Object getNativeCanvas() {
        return canvas;
    }
}
