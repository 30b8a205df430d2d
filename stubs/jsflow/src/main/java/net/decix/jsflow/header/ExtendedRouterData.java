/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

/**
 * Extended router data (flow record format 1002): next hop address, source and destination
 * mask lengths.
 */
public class ExtendedRouterData {

    private final long nextHop;

    ExtendedRouterData(ByteBuffer in) {
        byte[] address = Xdr.address(in);
        long value = 0;
        if (address.length == 4) {
            for (byte b : address) {
                value = (value << 8) | (b & 0xFF);
            }
        }
        nextHop = value;
        Xdr.uint(in); // source mask length
        Xdr.uint(in); // destination mask length
    }

    /** An IPv4 next hop as an unsigned int; 0 when the next hop is unknown or IPv6. */
    public long getNextHop() {
        return nextHop;
    }
}
