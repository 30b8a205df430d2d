/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.util;

/**
 * Byte helpers of the sFlow stand-in.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * The low 32 bits of the value as four big-endian bytes, e.g. an IPv4 address kept as an
     * unsigned int.
     */
    public static byte[] longToFourBytes(long value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }
}
