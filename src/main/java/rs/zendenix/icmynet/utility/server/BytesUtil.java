/*
 * Turns an int into four, and a long into eight, big-endian bytes, highest byte first.
 */
package rs.zendenix.icmynet.utility.server;

/**
 * Big-endian byte forms of numbers, as flow fields carry them.
 */
public final class BytesUtil {

    private BytesUtil() {
    }

    public static byte[] intToBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        // Fills from index 7 backwards, shifting eight bits each pass, so 0x0102 ends as bytes
        // ..., 1, 2.
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }
}
