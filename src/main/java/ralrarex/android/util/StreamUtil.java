/*
 * Reads and writes big-endian shorts, ints, booleans and float points. Reads pull single bytes
 * through readByte, which turns an IOException or end of stream into a RuntimeException, so
 * callers need no checked handling. Writes still throw IOException. readPoint and writePoint pair
 * up, storing each coordinate as its raw int bits.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.math.vector.Point;

/**
 * Big-endian reads and writes, as DataInputStream/DataOutputStream. A read that fails or meets
 * the end of the stream throws a RuntimeException.
 */
public class StreamUtil {

    private static final int readByte(InputStream in) {
        int b;
        try {
            b = in.read();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (b < 0) {
            // read returns -1 at end of stream; this is reported as a wrapped EOFException.
            throw new RuntimeException(new EOFException());
        }
        return b;
    }

    public static final short readShort(InputStream in) {
        // Java evaluates operands left to right, so the first byte read is the high byte; the cast
        // sign-extends, and 0xFF,0xFE gives -2.
        return (short)((readByte(in) << 8) | readByte(in));
    }

    public static final int readInt(InputStream in) {
        // A first byte of 0x80 shifted by 24 lands in the sign bit, giving a negative int as in
        // two's complement.
        return (readByte(in) << 24) | (readByte(in) << 16) | (readByte(in) << 8) | readByte(in);
    }

    public static final boolean readBoolean(InputStream in) {
        return readByte(in) != 0;
    }

    // x, y and z as float bits.
    public static final Point readPoint(InputStream in) {
        Point p = new Point();
        p.x = Float.intBitsToFloat(readInt(in));
        p.y = Float.intBitsToFloat(readInt(in));
        p.z = Float.intBitsToFloat(readInt(in));
        return p;
    }

    public static final byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            // Copies in 4096-byte chunks until read returns no bytes; the stream is left open.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    public static final void writeShort(OutputStream out, short v) throws IOException {
        // write keeps only the low 8 bits, so v >> 8 sends the high byte; -2 is written as 0xFF
        // then 0xFE.
        out.write(v >> 8);
        out.write(v);
    }

    public static final void writeInt(OutputStream out, int v) throws IOException {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    public static final void writeBoolean(OutputStream out, boolean v) throws IOException {
        out.write(v ? 1 : 0);
    }

    public static final void writePoint(OutputStream out, Point p) throws IOException {
        // Float.intBitsToFloat in readPoint restores the same float value from these bits.
        writeInt(out, Float.floatToIntBits(p.x));
        writeInt(out, Float.floatToIntBits(p.y));
        writeInt(out, Float.floatToIntBits(p.z));
    }
}
