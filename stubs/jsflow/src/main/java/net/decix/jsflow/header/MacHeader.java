/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

/**
 * The link layer of a sampled header: the EtherType and the bytes that follow the link header
 * (the offcut, for IPv4 starting at the IP header).
 */
public class MacHeader {

    static final int TYPE_IPV4 = 0x0800;
    static final int TYPE_IPV6 = 0x86DD;
    private static final int TYPE_VLAN = 0x8100;
    private static final int ETHERNET_HEADER = 14;
    private static final int VLAN_TAG = 4;

    private final int type;
    private final byte[] offcut;

    MacHeader(int type, byte[] offcut) {
        this.type = type;
        this.offcut = offcut;
    }

    /**
     * Destination and source MAC, EtherType; one 802.1Q tag is passed over to the inner
     * EtherType. A header too short for that gives type 0 and no offcut.
     */
    static MacHeader ofEthernet(byte[] frame) {
        if (frame.length < ETHERNET_HEADER) {
            return new MacHeader(0, new byte[0]);
        }
        int start = ETHERNET_HEADER;
        int type = etherType(frame, 12);
        if (type == TYPE_VLAN && frame.length >= ETHERNET_HEADER + VLAN_TAG) {
            type = etherType(frame, 16);
            start += VLAN_TAG;
        }
        byte[] offcut = new byte[frame.length - start];
        System.arraycopy(frame, start, offcut, 0, offcut.length);
        return new MacHeader(type, offcut);
    }

    private static int etherType(byte[] frame, int at) {
        return ((frame[at] & 0xFF) << 8) | (frame[at + 1] & 0xFF);
    }

    /** The EtherType, e.g. 0x0800 for IPv4. */
    public int getType() {
        return type;
    }

    /** The bytes after the link header. */
    public byte[] getOffcut() {
        return offcut;
    }
}
