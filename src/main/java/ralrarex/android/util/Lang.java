package ralrarex.android.util;

/**
 * The game's language: its texts are Chinese, and lengths are counted in full-width characters.
 */
public class Lang {

    public static final boolean isDoubleWidth() {
        return true;
    }

    // The texts need no translation, so a text is its own entry.
    public static final String get(String text) {
        return text;
    }
}
