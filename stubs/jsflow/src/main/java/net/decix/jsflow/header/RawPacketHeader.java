/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

/**
 * Sampled packet header (flow record format 1): header protocol, frame length, stripped bytes
 * and the first bytes of the frame.
 */
public class RawPacketHeader {

    /** Header protocol: Ethernet (ISO 8802-3). */
    private static final long ETHERNET = 1;
    /** Header protocol: the header starts at an IPv4 header. */
    private static final long IPV4 = 11;
    /** Header protocol: the header starts at an IPv6 header. */
    private static final long IPV6 = 12;

    private final long frameLength;
    private final MacHeader macHeader;

    RawPacketHeader(ByteBuffer in) {
        long protocol = Xdr.uint(in);
        frameLength = Xdr.uint(in);
        Xdr.uint(in); // bytes stripped from the frame (e.g. the FCS)
        byte[] header = Xdr.opaque(in);
        if (protocol == ETHERNET) {
            macHeader = MacHeader.ofEthernet(header);
        } else if (protocol == IPV4) {
            macHeader = new MacHeader(MacHeader.TYPE_IPV4, header);
        } else if (protocol == IPV6) {
            macHeader = new MacHeader(MacHeader.TYPE_IPV6, header);
        } else {
            macHeader = new MacHeader(0, header);
        }
    }

    /** Length of the original frame before sampling, in bytes. */
    public long getFrameLength() {
        return frameLength;
    }

    /** The link layer view of the sampled bytes; never null. */
    public MacHeader getMacHeader() {
        return macHeader;
    }
}
