/*
 * Wraps a compact flow sample header. The constructor pulls the header from a sample and stores
 * it, and every accessor except getFlowSampleHeader reads that stored header.
 */
package rs.zendenix.icmynet.flow.collector.sflow;

import java.util.Vector;

import net.decix.jsflow.header.CompactFlowSampleHeader;
import net.decix.jsflow.header.FlowRecordHeader;
import net.decix.jsflow.header.SampleDataHeader;

public class SFlowCompactHandler implements ISFlowHandler<CompactFlowSampleHeader> {

	private CompactFlowSampleHeader flowHeader;

	public SFlowCompactHandler(SampleDataHeader sampleDataHeader) {
		this.flowHeader = sampleDataHeader.getCompactFlowSampleHeader();
	}

	/**
	 * Reads from the argument rather than the stored header, so its result can come from a
	 * different sample than the other accessors use.
	 */
	@Override
	public CompactFlowSampleHeader getFlowSampleHeader(SampleDataHeader sampleDataHeader) {
		return sampleDataHeader.getCompactFlowSampleHeader();
	}

	@Override
	public boolean isSingleInterfaceFormat() {
		return true; // This is always a single value
	}

	@Override
	public int getInputInterfaceValue() {
		return (int) flowHeader.getInputInterface();
	}

	@Override
	public int getOutputInterfaceValue() {
		return (int) flowHeader.getOutputInterface();
	}

	@Override
	public Vector<FlowRecordHeader> getFlowRecords() {
		return flowHeader.getFlowRecords();
	}

	@Override
	public long getSamplingRate() {
		return flowHeader.getSamplingRate();
	}

}
