/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * A flow sample (enterprise 0, format 1): sequence number, source id, sampling rate, sample
 * pool, drops, input and output interface (each one unsigned int whose upper 2 bits give the
 * format of the lower 30) and the flow records.
 */
public class CompactFlowSampleHeader {

    private final long samplingRate;
    private final long inputInterface;
    private final long outputInterface;
    private final Vector<FlowRecordHeader> flowRecords;

    CompactFlowSampleHeader(ByteBuffer in) {
        Xdr.uint(in); // sequence number
        Xdr.uint(in); // source id: type in the upper 8 bits, index in the lower 24
        samplingRate = Xdr.uint(in);
        Xdr.uint(in); // sample pool
        Xdr.uint(in); // drops
        inputInterface = Xdr.uint(in);
        outputInterface = Xdr.uint(in);
        flowRecords = FlowRecordHeader.readAll(in);
    }

    public long getSamplingRate() {
        return samplingRate;
    }

    /** The input interface field as sent (format bits included). */
    public long getInputInterface() {
        return inputInterface;
    }

    /** The output interface field as sent (format bits included). */
    public long getOutputInterface() {
        return outputInterface;
    }

    public Vector<FlowRecordHeader> getFlowRecords() {
        return flowRecords;
    }
}
