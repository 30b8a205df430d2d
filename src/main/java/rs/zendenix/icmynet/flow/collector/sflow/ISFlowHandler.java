/*
 * Lets callers read interface values, flow records and the sampling rate the same way from either
 * sFlow flow-sample header type T.
 */
package rs.zendenix.icmynet.flow.collector.sflow;

import java.util.Vector;

import net.decix.jsflow.header.FlowRecordHeader;
import net.decix.jsflow.header.SampleDataHeader;

public interface ISFlowHandler<T> {
	T getFlowSampleHeader(SampleDataHeader header);

	boolean isSingleInterfaceFormat();

	int getInputInterfaceValue();

	int getOutputInterfaceValue();

	Vector<FlowRecordHeader> getFlowRecords();

	long getSamplingRate();
}
