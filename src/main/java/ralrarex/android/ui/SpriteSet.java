/*
 * Loads an archive's art and sprite table. Images come from entries 0.png, 1.png, ... in order.
 * Each non-blank line of sprites.txt then becomes a Sprite built against those images, and
 * parts.txt only sets how many Parts are made. The alias fields sprites/animations and
 * images/paletteIndex are reassigned after each replacement so that they keep pointing at the live
 * arrays. Drawing goes through drawSprite, which hands the current images to the chosen sprite.
 */
package ralrarex.android.ui;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import ralrarex.android.util.Archive;
import ralrarex.android.util.StringUtil;

/**
 * Images, sprites and parts read from an archive: entries 0.png, 1.png, ..., sprites.txt (one
 * sprite a line; frames split by ';', layers by '|', a layer is image,sx,sy,w,h,ox,oy) and
 * optionally parts.txt (the number of parts).
 */
public final class SpriteSet {

    public OffscreenBuffer[] images;
    /** The same array as animations. */
    public Sprite[] sprites;
    public Sprite[] animations;
    public Part[] parts;
    /** The same array as images. */
    public OffscreenBuffer[] paletteIndex;

    /**
     * Starts with empty arrays, so dispose before any load releases nothing.
     */
    public SpriteSet() {
        images = new OffscreenBuffer[0];
        sprites = new Sprite[0];
        animations = sprites;
        parts = new Part[0];
        paletteIndex = images;
    }

    public final void load(byte[] data) {
        Archive archive = new Archive(data);
        Vector found = new Vector();
        byte[] png;
        // Numbering stops at the first missing name: with 0.png, 1.png and 3.png, only two images
        // load.
        while ((png = archive.read(found.size() + ".png")) != null)
            found.addElement(OffscreenBuffer.decode(png));
        images = new OffscreenBuffer[found.size()];
        found.copyInto(images);
        paletteIndex = images;

        byte[] text = archive.read("sprites.txt");
        String[] lines = text == null ? new String[0] : StringUtil.split(new String(text, StandardCharsets.UTF_8), "\n");
        int n = lines.length;
        // split keeps empty tokens, so a trailing newline leaves one blank last line, which is
        // dropped here; blank lines elsewhere still become sprites.
        if (n > 0 && lines[n - 1].trim().length() == 0)
            n--;
        sprites = new Sprite[n];
        for (int i = 0; i < n; i++)
            sprites[i] = new Sprite(lines[i].trim(), images);
        animations = sprites;

        text = archive.read("parts.txt");
        // A missing parts.txt gives zero parts; text that is not a number throws
        // NumberFormatException.
        n = text == null ? 0 : Integer.parseInt(new String(text, StandardCharsets.UTF_8).trim());
        parts = new Part[n];
        for (int i = 0; i < n; i++)
            parts[i] = new Part();
        archive.close();
    }

    public final void dispose() {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null)
                images[i].release();
        }
    }

    public final void release() {
        dispose();
    }

    public final void drawSprite(GraphicsCanvas canvas, int x, int y, int sprite, int frame) {
        // There is no range check: a sprite index outside 0..sprites.length-1 throws.
        sprites[sprite].draw(canvas, x, y, images, frame);
    }
}
