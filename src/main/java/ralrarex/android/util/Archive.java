package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Named entries one after another, each "name<TAB>byteLength\n" followed by byteLength bytes.
 */
public class Archive {

    private byte[] data;
    private Vector names = new Vector();
    private Vector spans = new Vector();

    public Archive(byte[] data) {
        this.data = data;
        int pos = 0;
        while (pos < data.length) {
            int eol = pos;
            while (eol < data.length && data[eol] != '\n') {
                eol++;
            }
            String header = new String(data, pos, eol - pos, StandardCharsets.UTF_8);
            int tab = header.lastIndexOf('\t');
            int length = Integer.parseInt(header.substring(tab + 1));
            if (tab < 0 || eol + 1 + length > data.length) {
                throw new RuntimeException("bad archive entry: " + header);
            }
            names.addElement(header.substring(0, tab));
            spans.addElement(new int[] {eol + 1, length});
            pos = eol + 1 + length;
        }
    }

    // {offset, length} of the named entry, or null when there is none.
    private int[] find(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : (int[])spans.elementAt(i);
    }

    // The caller closes the stream; null when there is no such entry.
    public final InputStream open(String name) {
        int[] span = find(name);
        return span == null ? null : new ByteArrayInputStream(data, span[0], span[1]);
    }

    // A copy of the entry's bytes; null when there is no such entry.
    public final byte[] read(String name) {
        int[] span = find(name);
        if (span == null) {
            return null;
        }
        byte[] bytes = new byte[span[1]];
        System.arraycopy(data, span[0], bytes, 0, bytes.length);
        return bytes;
    }

    public final void close() {
        data = null;
    }
}
