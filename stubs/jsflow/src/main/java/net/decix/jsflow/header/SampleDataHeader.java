/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

/**
 * One sample record: its data format and, for flow samples, the parsed sample. Other samples
 * (counter samples, vendor formats) are skipped by their length.
 */
public class SampleDataHeader {

    private final long sampleDataFormat;
    private CompactFlowSampleHeader compactFlowSampleHeader;
    private ExpandedFlowSampleHeader expandedFlowSampleHeader;

    SampleDataHeader(ByteBuffer in) {
        sampleDataFormat = Xdr.uint(in);
        ByteBuffer data = Xdr.opaqueBuffer(in);
        if (sampleDataFormat == 1) {
            compactFlowSampleHeader = new CompactFlowSampleHeader(data);
        } else if (sampleDataFormat == 3) {
            expandedFlowSampleHeader = new ExpandedFlowSampleHeader(data);
        }
    }

    /**
     * The data format word: enterprise in the upper 20 bits, format in the lower 12. Standard
     * structures have enterprise 0, so this is 1 for a flow sample and 3 for an expanded one.
     */
    public long getSampleDataFormat() {
        return sampleDataFormat;
    }

    /** The flow sample (format 1), null for other formats. */
    public CompactFlowSampleHeader getCompactFlowSampleHeader() {
        return compactFlowSampleHeader;
    }

    /** The expanded flow sample (format 3), null for other formats. */
    public ExpandedFlowSampleHeader getExpandedFlowSampleHeader() {
        return expandedFlowSampleHeader;
    }
}
