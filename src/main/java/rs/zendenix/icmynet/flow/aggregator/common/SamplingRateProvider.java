package rs.zendenix.icmynet.flow.aggregator.common;

import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

public class SamplingRateProvider {
	
	private static final int PACKETS_FLOWS_SCALING_FACTOR =  50; // If sampling rate for a flow is bigger than this value (50) it will be scaled to some lower value 
	
	private Long samplingRate;

	public SamplingRateProvider(CFlow cFlow) {
		samplingRate = cFlow.getLong(CFlowType.SAMPLING_INTERVAL.type());
	}

	/**
	 * A missing sampling interval means unsampled, and every rate is then 1.
	 */
	public boolean isFlowSampled() {
		return samplingRate != null;
	}
	
	public Long getBytesSamplingRate() {
		return samplingRate != null ? samplingRate : 1;
	}
	
	public Long getPacketsSamplingRate() {
		return samplingRate != null ? samplingRate : 1;
	}
	
	public Long getFlowSamplingRate() {
		if (samplingRate != null) {
			// Integer division by 50 applies only above 50. Examples: 1000 gives 20, 120 gives 2,
			// and 50 or less gives 1.
			return samplingRate > PACKETS_FLOWS_SCALING_FACTOR ? samplingRate / PACKETS_FLOWS_SCALING_FACTOR : 1;
		}
		return 1l;
	}

}
