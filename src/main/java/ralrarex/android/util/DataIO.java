package ralrarex.android.util;

/**
 * The same reads and writes as StreamUtil.
 */
public class DataIO extends StreamUtil {
}
