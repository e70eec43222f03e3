package ralrarex.android.util;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Splitting of table rows and texts.
 */
public class StringUtil {

    // Keeps empty tokens, no trimming.
    public static final String[] split(String s, String sep) {
        return split(s, sep, true, false);
    }

    /**
     * Splits s at every sep. keepEmpty keeps empty tokens ("a,,b" gives three); trim trims each
     * token first.
     */
    public static final String[] split(String s, String sep, boolean keepEmpty, boolean trim) {
        Vector tokens = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf(sep, start);
            String token = end < 0 ? s.substring(start) : s.substring(start, end);
            if (trim) {
                token = token.trim();
            }
            if (keepEmpty || token.length() > 0) {
                tokens.addElement(token);
            }
            if (end < 0) {
                break;
            }
            start = end + sep.length();
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    // "1&2&3" gives {1, 2, 3}; an empty string gives an empty array.
    public static final int[] splitInts(String s, String sep) {
        String[] tokens = split(s, sep, false, false);
        int[] values = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            values[i] = Integer.parseInt(tokens[i]);
        }
        return values;
    }

    // The non-empty lines of a UTF-8 text entry.
    public static final String[] readLines(Archive archive, String entry) {
        return split(new String(archive.read(entry), StandardCharsets.UTF_8), "\n", false, false);
    }
}
