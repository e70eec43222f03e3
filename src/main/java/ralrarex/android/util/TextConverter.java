package ralrarex.android.util;

public class TextConverter {

    // Texts are shown as they are given.
    public static final String convert(String text) {
        return text;
    }
}
