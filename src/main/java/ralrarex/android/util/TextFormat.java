package ralrarex.android.util;

public class TextFormat {

    // Fills every <0> in pattern with arg0.
    public static final String format(String pattern, String arg0) {
        return pattern.replace("<0>", arg0);
    }
}
