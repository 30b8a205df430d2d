/*
 * Wraps an expanded flow sample header. It is read once from the sample at construction, and every
 * accessor except getFlowSampleHeader uses that stored copy.
 */
package rs.zendenix.icmynet.flow.collector.sflow;

import java.util.Vector;

import net.decix.jsflow.header.ExpandedFlowSampleHeader;
import net.decix.jsflow.header.FlowRecordHeader;
import net.decix.jsflow.header.SampleDataHeader;

public class SFlowExpandedHandler implements ISFlowHandler<ExpandedFlowSampleHeader> {

	private ExpandedFlowSampleHeader flowHeader;

	public SFlowExpandedHandler(SampleDataHeader sampleHeader) {
		this.flowHeader = sampleHeader.getExpandedFlowSampleHeader();
	}

	/**
	 * Ignores the stored header and extracts a fresh one from the given sample.
	 */
	@Override
	public ExpandedFlowSampleHeader getFlowSampleHeader(SampleDataHeader sampleHeader) {
		return sampleHeader.getExpandedFlowSampleHeader();
	}

	/**
	 * Both format fields must be zero. For example, input format 0 with output format 2 gives
	 * false.
	 */
	@Override
	public boolean isSingleInterfaceFormat() {
		return flowHeader.getInputInterfaceFormat() == 0 && flowHeader.getOutputInterfaceFormat() == 0;
	}

	@Override
	public int getInputInterfaceValue() {
		return (int) flowHeader.getInputInterfaceValue();
	}

	@Override
	public int getOutputInterfaceValue() {
		return (int) flowHeader.getOutputInterfaceValue();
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
