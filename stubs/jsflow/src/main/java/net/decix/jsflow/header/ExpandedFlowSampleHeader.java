/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * An expanded flow sample (enterprise 0, format 3): sequence number, source id type and index,
 * sampling rate, sample pool, drops, input and output interface as format/value pairs and the
 * flow records.
 */
public class ExpandedFlowSampleHeader {

    private final long samplingRate;
    private final long inputInterfaceFormat;
    private final long inputInterfaceValue;
    private final long outputInterfaceFormat;
    private final long outputInterfaceValue;
    private final Vector<FlowRecordHeader> flowRecords;

    ExpandedFlowSampleHeader(ByteBuffer in) {
        Xdr.uint(in); // sequence number
        Xdr.uint(in); // source id type
        Xdr.uint(in); // source id index
        samplingRate = Xdr.uint(in);
        Xdr.uint(in); // sample pool
        Xdr.uint(in); // drops
        inputInterfaceFormat = Xdr.uint(in);
        inputInterfaceValue = Xdr.uint(in);
        outputInterfaceFormat = Xdr.uint(in);
        outputInterfaceValue = Xdr.uint(in);
        flowRecords = FlowRecordHeader.readAll(in);
    }

    public long getSamplingRate() {
        return samplingRate;
    }

    /** 0 for a single interface given by its ifIndex. */
    public long getInputInterfaceFormat() {
        return inputInterfaceFormat;
    }

    public long getInputInterfaceValue() {
        return inputInterfaceValue;
    }

    /** 0 single interface, 1 packet discarded, 2 several output interfaces. */
    public long getOutputInterfaceFormat() {
        return outputInterfaceFormat;
    }

    public long getOutputInterfaceValue() {
        return outputInterfaceValue;
    }

    public Vector<FlowRecordHeader> getFlowRecords() {
        return flowRecords;
    }
}
