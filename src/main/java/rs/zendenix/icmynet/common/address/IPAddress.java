package rs.zendenix.icmynet.common.address;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An IPv4 or IPv6 address, optionally with a prefix length (a CIDR block such as 10.0.0.0/8).
 * A plain address carries the full length (32 or 128). Instances are immutable values: equal when
 * family, bytes and prefix length are equal, ordered IPv4 before IPv6, then by the unsigned
 * bytes, then by the prefix length. {@link #toString()} gives the textual form, which PostgreSQL
 * accepts as inet and Elasticsearch as ip term text.
 */
public final class IPAddress implements Comparable<IPAddress>, Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] bytes;
    private final int prefixLength;

    IPAddress(byte[] bytes, int prefixLength) {
        this.bytes = bytes.clone();
        this.prefixLength = prefixLength;
    }

    /** True when this address and the given block are of one family and the block's prefix bits match. */
    public boolean fitsInto(IPAddress cidr) {
        if (cidr == null || cidr.bytes.length != bytes.length || cidr.prefixLength > prefixLength) {
            return false;
        }
        int bits = cidr.prefixLength;
        for (int i = 0; bits > 0; i++, bits -= 8) {
            int mask = bits >= 8 ? 0xFF : (0xFF << (8 - bits)) & 0xFF;
            if (((bytes[i] ^ cidr.bytes[i]) & mask) != 0) {
                return false;
            }
        }
        return true;
    }

    /** True when the given address lies inside this address taken as a block. */
    public boolean contains(IPAddress address) {
        return address != null && address.fitsInto(this);
    }

    @Override
    public int compareTo(IPAddress other) {
        if (bytes.length != other.bytes.length) {
            return bytes.length - other.bytes.length;
        }
        int c = Arrays.compareUnsigned(bytes, other.bytes);
        return c != 0 ? c : Integer.compare(prefixLength, other.prefixLength);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IPAddress && prefixLength == ((IPAddress) o).prefixLength
            && Arrays.equals(bytes, ((IPAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(bytes) + prefixLength;
    }

    /** Dotted quad for IPv4, RFC 5952 form for IPv6; "/len" follows when the prefix is shorter than the address. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (bytes.length == 4) {
            for (int i = 0; i < 4; i++) {
                sb.append(i == 0 ? "" : ".").append(bytes[i] & 0xFF);
            }
        } else {
            int[] words = new int[8];
            for (int i = 0; i < 8; i++) {
                words[i] = ((bytes[2 * i] & 0xFF) << 8) | (bytes[2 * i + 1] & 0xFF);
            }
            int bestStart = -1;
            int bestLength = 1;
            for (int i = 0; i < 8; i++) {
                int j = i;
                while (j < 8 && words[j] == 0) {
                    j++;
                }
                if (j - i > bestLength) {
                    bestStart = i;
                    bestLength = j - i;
                }
            }
            for (int i = 0; i < 8; i++) {
                if (i == bestStart) {
                    sb.append("::");
                    i += bestLength - 1;
                    continue;
                }
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                    sb.append(':');
                }
                sb.append(Integer.toHexString(words[i]));
            }
        }
        if (prefixLength < bytes.length * 8) {
            sb.append('/').append(prefixLength);
        }
        return sb.toString();
    }
}
