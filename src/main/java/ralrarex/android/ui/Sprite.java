package ralrarex.android.ui;

import ralrarex.android.util.StringUtil;

/**
 * A sprite: frames of layers, each layer a rectangle of an image drawn at an offset from the
 * anchor point.
 */
public final class Sprite {

    /** frames[f][l] = {image, sx, sy, w, h, ox, oy} */
    private final int[][][] frames;
    /** The images of the set the sprite came from; used when a caller passes null. */
    private final OffscreenBuffer[] own;
    private int current;

    Sprite(String line, OffscreenBuffer[] images) {
        own = images;
        String[] f = line.length() == 0 ? new String[0] : StringUtil.split(line, ";");
        frames = new int[f.length][][];
        for (int i = 0; i < f.length; i++) {
            String[] l = StringUtil.split(f[i], "|");
            frames[i] = new int[l.length][];
            for (int j = 0; j < l.length; j++)
                frames[i][j] = StringUtil.splitInts(l[j].trim(), ",");
        }
    }

    private int[][] frame(int frame) {
        if (frames.length == 0)
            return new int[0][];
        frame %= frames.length;
        if (frame < 0)
            frame += frames.length;
        return frames[frame];
    }

    /**
     * Returns {layer, image, sx, sy, w, h, ox, oy}; zeros past the last layer.
     */
    public final int[] getFrameRect(int frame, int layer) {
        int[] r = new int[8];
        r[0] = layer;
        int[][] f = frame(frame);
        if (layer < f.length)
            System.arraycopy(f[layer], 0, r, 1, 7);
        return r;
    }

    public final int[] frameAt(int frame, int layer) {
        return getFrameRect(frame, layer);
    }

    /**
     * Draws every layer of the frame; images null means the sprite's own set.
     */
    public final void draw(GraphicsCanvas canvas, float x, float y, OffscreenBuffer[] images, int frame) {
        int[][] f = frame(frame);
        for (int i = 0; i < f.length; i++)
            drawPart(canvas, x, y, images, f[i]);
    }

    public final void drawFrame(GraphicsCanvas canvas, float x, float y, OffscreenBuffer[] images, int frame) {
        draw(canvas, x, y, images, frame);
    }

    public final void drawLayer(GraphicsCanvas canvas, int x, int y, OffscreenBuffer[] images, int frame, int layer) {
        int[][] f = frame(frame);
        if (layer < f.length)
            drawPart(canvas, x, y, images, f[layer]);
    }

    public final void drawCurrent(GraphicsCanvas canvas, int x, int y, OffscreenBuffer[] images) {
        draw(canvas, x, y, images, current);
    }

    /**
     * Moves drawCurrent on to the next frame.
     */
    public final void animate() {
        current = frames.length == 0 ? 0 : (current + 1) % frames.length;
    }

    private void drawPart(GraphicsCanvas canvas, float x, float y, OffscreenBuffer[] images, int[] l) {
        if (images == null)
            images = own;
        if (l[0] < images.length && images[l[0]] != null)
            canvas.drawRegion(images[l[0]], x + l[5], y + l[6], l[1], l[2], l[3], l[4]);
    }
}
