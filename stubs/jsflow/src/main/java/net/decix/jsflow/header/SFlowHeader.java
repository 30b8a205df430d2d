/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * An sFlow version 5 datagram: version, agent address, sub-agent id, sequence number, uptime and
 * the sample records.
 */
public class SFlowHeader {

    private final long ipVersionAgent;
    private final Vector<SampleDataHeader> sampleDataHeaders = new Vector<>();

    /**
     * Reads a datagram from the start of the buffer.
     *
     * @throws IllegalArgumentException when the version is not 5
     */
    public SFlowHeader(ByteBuffer in) {
        long version = Xdr.uint(in);
        if (version != 5) {
            throw new IllegalArgumentException("Not an sFlow version 5 datagram: version " + version);
        }
        in.mark();
        ipVersionAgent = Xdr.uint(in);
        in.reset();
        Xdr.address(in);
        Xdr.uint(in); // sub-agent id
        Xdr.uint(in); // sequence number
        Xdr.uint(in); // uptime in ms
        long samples = Xdr.uint(in);
        for (long i = 0; i < samples; i++) {
            sampleDataHeaders.add(new SampleDataHeader(in));
        }
    }

    /** The agent address type: 1 IPv4, 2 IPv6 (0 unknown). */
    public long getIPVersionAgent() {
        return ipVersionAgent;
    }

    public Vector<SampleDataHeader> getSampleDataHeaders() {
        return sampleDataHeaders;
    }
}
