package ralrarex.android.util;

public class TextFormat {

    // Fills every <0> in pattern with value.
    public static final String format(String pattern, String value) {
        return pattern.replace("<0>", value);
    }
}
