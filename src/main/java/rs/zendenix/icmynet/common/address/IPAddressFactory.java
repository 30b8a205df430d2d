/*
 * Turns raw bytes or address text into IPAddress values. createAddress(String) trims the text,
 * splits off an optional "/len" and picks parseV4 or parseV6 by whether a colon is present.
 * parseV6 splits at "::" and hands each side to groups, which may call parseV4 for a dotted tail.
 * Every numeric field goes through parseNumber, and every rejection builds its exception through
 * bad with the whole text as given.
 */
package rs.zendenix.icmynet.common.address;

/**
 * Builds {@link IPAddress} values from raw bytes (4 or 16) or from text ("a.b.c.d", an IPv6
 * literal, either optionally followed by "/len"). Bad input gives an IllegalArgumentException;
 * no name is ever resolved.
 */
public final class IPAddressFactory {

    /**
     * Holds only static methods, so no instance is ever made.
     */
    private IPAddressFactory() {
    }

    /**
     * A byte array gets the full prefix length, so 4 bytes give /32 and 16 bytes give /128.
     */
    public static IPAddress createAddress(byte[] bytes) {
        if (bytes == null || (bytes.length != 4 && bytes.length != 16)) {
            throw new IllegalArgumentException("An IP address has 4 or 16 bytes");
        }
        return new IPAddress(bytes, bytes.length * 8);
    }

    public static IPAddress createAddress(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No IP address given");
        }
        String s = text.trim();
        int slash = s.indexOf('/');
        String host = slash < 0 ? s : s.substring(0, slash);
        byte[] bytes = host.indexOf(':') < 0 ? parseV4(host, text) : parseV6(host, text);
        int length = bytes.length * 8;
        if (slash >= 0) {
            length = parseNumber(s.substring(slash + 1), 10, length, text);
        }
        return new IPAddress(bytes, length);
    }

    private static byte[] parseV4(String s, String text) {
        // The limit -1 keeps trailing empty parts, so "1.2.3." yields four parts and its empty
        // last part is rejected.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            throw bad(text);
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The cast keeps the low 8 bits, so 200 is stored as -56 and read back through & 0xFF.
            bytes[i] = (byte) parseNumber(parts[i], 10, 255, text);
        }
        return bytes;
    }

    private static byte[] parseV6(String s, String text) {
        byte[] bytes = new byte[16];
        int gap = s.indexOf("::");
        // A second "::" is refused; ":::" also fails, because the search from gap + 1 finds it.
        if (gap >= 0 && s.indexOf("::", gap + 1) >= 0) {
            throw bad(text);
        }
        String head = gap < 0 ? s : s.substring(0, gap);
        String tail = gap < 0 ? "" : s.substring(gap + 2);
        byte[] front = groups(head, text);
        byte[] back = groups(tail, text);
        // Without "::" all eight groups are needed. With it the sides may fill at most 14 bytes,
        // so "::" stands for at least one zero group. For example, "2001:db8::1" gives 4 + 2
        // bytes.
        if (gap < 0 ? front.length != 16 : front.length + back.length > 14) {
            throw bad(text);
        }
        System.arraycopy(front, 0, bytes, 0, front.length);
        // The tail is aligned to the end, and the untouched bytes between stay zero, which fills
        // the gap.
        System.arraycopy(back, 0, bytes, 16 - back.length, back.length);
        return bytes;
    }

    /** Bytes of colon-separated hex groups; the last group may be a dotted IPv4 address. */
    private static byte[] groups(String s, String text) {
        if (s.isEmpty()) {
            return new byte[0];
        }
        String[] parts = s.split(":", -1);
        byte[] out = new byte[16];
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            if (i == parts.length - 1 && parts[i].indexOf('.') >= 0) {
                if (n + 4 > 16) {
                    throw bad(text);
                }
                System.arraycopy(parseV4(parts[i], text), 0, out, n, 4);
                n += 4;
            } else {
                if (n + 2 > 16 || parts[i].length() > 4) {
                    throw bad(text);
                }
                int word = parseNumber(parts[i], 16, 0xFFFF, text);
                out[n++] = (byte) (word >> 8);
                out[n++] = (byte) word;
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    private static int parseNumber(String s, int radix, int max, String text) {
        // Integer.parseInt accepts a leading sign, hence the explicit check. The four-character
        // cap rejects "00255" even though its value fits.
        if (s.isEmpty() || s.length() > 4 || s.charAt(0) == '+' || s.charAt(0) == '-') {
            throw bad(text);
        }
        try {
            int value = Integer.parseInt(s, radix);
            if (value > max) {
                throw bad(text);
            }
            return value;
        } catch (NumberFormatException e) {
            throw bad(text);
        }
    }

    private static IllegalArgumentException bad(String text) {
        return new IllegalArgumentException("Not an IP address: " + text);
    }
}
