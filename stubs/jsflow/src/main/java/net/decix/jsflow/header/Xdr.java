/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

/**
 * XDR (RFC 4506) primitives of the sFlow stand-in: big-endian 4-byte units, variable-length
 * opaque data padded to a multiple of four bytes.
 */
final class Xdr {

    private Xdr() {
    }

    /** An unsigned int. */
    static long uint(ByteBuffer in) {
        return in.getInt() & 0xFFFFFFFFL;
    }

    /** An unsigned hyper; values above Long.MAX_VALUE come out negative. */
    static long hyper(ByteBuffer in) {
        return in.getLong();
    }

    /** Variable-length opaque data (length, bytes, padding). */
    static byte[] opaque(ByteBuffer in) {
        int length = checkedLength(in);
        byte[] bytes = new byte[length];
        in.get(bytes);
        skipPadding(in, length);
        return bytes;
    }

    /** Variable-length opaque data read as a buffer of its own, for a nested structure. */
    static ByteBuffer opaqueBuffer(ByteBuffer in) {
        return ByteBuffer.wrap(opaque(in));
    }

    /** A string (length-prefixed and padded like opaque data); skipped, as no caller reads one. */
    static void skipString(ByteBuffer in) {
        int length = checkedLength(in);
        in.position(in.position() + length);
        skipPadding(in, length);
    }

    /**
     * An sFlow address: type 0 (unknown, no bytes), 1 (IPv4, 4 bytes) or 2 (IPv6, 16 bytes).
     * Gives the address bytes, empty for an unknown address.
     */
    static byte[] address(ByteBuffer in) {
        long type = uint(in);
        int length = type == 1 ? 4 : type == 2 ? 16 : type == 0 ? 0 : -1;
        if (length < 0) {
            throw new IllegalArgumentException("Unknown sFlow address type " + type);
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    private static int checkedLength(ByteBuffer in) {
        long length = uint(in);
        if (length > in.remaining()) {
            throw new IllegalArgumentException("sFlow opaque length " + length + " exceeds the data left");
        }
        return (int) length;
    }

    private static void skipPadding(ByteBuffer in, int length) {
        int pad = (4 - (length & 3)) & 3;
        in.position(in.position() + Math.min(pad, in.remaining()));
    }
}
