package ralrarex.android.util;

/**
 * Flag helpers; every mask is a bit value (1, 2, 4, ...), not a bit index.
 */
public class Bits {

    public static final boolean has(int value, int mask) {
        return (value & mask) != 0;
    }

    public static final boolean isSet(int value, int mask) {
        return has(value, mask);
    }

    public static final int set(int value, int mask) {
        return value | mask;
    }

    public static final int clear(int value, int mask) {
        return value & ~mask;
    }
}
