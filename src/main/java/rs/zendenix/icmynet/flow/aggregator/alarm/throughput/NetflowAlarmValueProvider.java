/*
 * Turns a list of traffic volumes into a per-second rate for one named throughput threshold.
 * getValue reads one counter from element 0 or element 1 of the list, or sums the in and out
 * counters over every element for the TOTAL keys. It multiplies byte counts by 8 for the BITS keys
 * and divides by the aggregation interval in seconds. The one shared instance is reached through
 * getInstance.
 */
package rs.zendenix.icmynet.flow.aggregator.alarm.throughput;

import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.Volume;
import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;
import rs.zendenix.icmynet.model.netflow.alarm.NetFlowAlarmThroughputThresholds;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

/**
 * Netflow alarm value provider
 */
public class NetflowAlarmValueProvider extends AbstractValueProvider<String, List<Volume>> {
	
	/**
	 * instance;
	 */
	private static NetflowAlarmValueProvider instance = new NetflowAlarmValueProvider();
	
	/**
	 * private constructor
	 */
	private NetflowAlarmValueProvider() {
		
	}
	
	/**
	 * Gets instance of provider
	 * @return static instance
	 */
	public static NetflowAlarmValueProvider getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider#getValue(java.lang.Object, java.lang.String)
	 */
	@Override
	public Object getValue(List<Volume> traffic, String key) {
		// Keys are matched against the enum constant names. Keys ending in SRC, UPLOAD or a bare
		// IN/OUT read element 0, and keys ending in DST read element 1, so those need a list of at
		// least two elements.
		Long value = null;
		Long factor = 1L;
		// The interval is in seconds: 300 when the configured aggregation interval equals 5, and
		// 60 for any other configured value.
		Long interval = 60L;
		if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
			interval = 300L;
		}
		// Byte counters take factor 8 so the result is in bits; packet and flow keys keep factor
		// 1.
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_DST.name())) {
			value = traffic.get(1).getBytesOut();
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_IN.name())) {
			value = traffic.get(0).getBytesIn();
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_IN_DST.name())) {
			value = traffic.get(1).getBytesIn();
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_IN_SRC.name())) {
			value = traffic.get(0).getBytesIn();
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_OUT.name())) {
			value = traffic.get(0).getBytesOut();
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_OUT_DST.name())) {
			value = traffic.get(1).getBytesOut();
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_OUT_SRC.name())) {
			value = traffic.get(0).getBytesOut();
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_SRC.name())) {
			value = traffic.get(0).getBytesOut();
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_TOTAL.name())) {
			// The sum starts at 0 and adds both directions of every volume. For example, two
			// volumes with bytesIn/bytesOut of 100/50 and 30/20 give 200 bytes, or 1600 bits
			// before division.
			value = new Long(0);
			factor = 8L;
			for (Volume volume : traffic) {
				value += volume.getBytesIn();
				value += volume.getBytesOut();
			}
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_UPLOAD.name())) {
			value = traffic.get(0).getBytesOut();
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.BITS_DOWNLOAD.name())) {
			// DOWNLOAD reads element 1 when there is more than one element and falls back to
			// element 0 otherwise, so it also works on a one-element list, unlike the DST keys.
			if (traffic.size() > 1) {
				value = traffic.get(1).getBytesIn();
			} else {
				value = traffic.get(0).getBytesIn();
			}
			factor = 8L;
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_DST.name())) {
			value = traffic.get(1).getPacketsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_IN.name())) {
			value = traffic.get(0).getPacketsIn();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_IN_DST.name())) {
			value = traffic.get(1).getPacketsIn();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_IN_SRC.name())) {
			value = traffic.get(0).getPacketsIn();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_OUT.name())) {
			value = traffic.get(0).getPacketsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_OUT_DST.name())) {
			value = traffic.get(1).getPacketsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_OUT_SRC.name())) {
			value = traffic.get(0).getPacketsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_SRC.name())) {
			value = traffic.get(0).getPacketsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_TOTAL.name())) {
			value = new Long(0);
			for (Volume volume : traffic) {
				value += volume.getPacketsIn();
				value += volume.getPacketsOut();
			}
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_UPLOAD.name())) {
			value = traffic.get(0).getPacketsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.PACKETS_DOWNLOAD.name())) {
			// The packet download keeps the same element-1-else-element-0 fallback as the bits
			// download.
			if (traffic.size() > 1) {
				value = traffic.get(1).getPacketsIn();
			} else {
				value = traffic.get(0).getPacketsIn();
			}
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_DST.name())) {
			value = traffic.get(1).getFlowsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_IN.name())) {
			value = traffic.get(0).getFlowsIn();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_IN_DST.name())) {
			value = traffic.get(1).getFlowsIn();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_IN_SRC.name())) {
			value = traffic.get(0).getFlowsIn();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_OUT.name())) {
			value = traffic.get(0).getFlowsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_OUT_DST.name())) {
			value = traffic.get(1).getFlowsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_OUT_SRC.name())) {
			value = traffic.get(0).getFlowsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_SRC.name())) {
			value = traffic.get(0).getFlowsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_TOTAL.name())) {
			value = new Long(0);
			for (Volume volume : traffic) {
				value += volume.getFlowsIn();
				value += volume.getFlowsOut();
			}
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_UPLOAD.name())) {
			value = traffic.get(0).getFlowsOut();
		}
		if (key.equals(NetFlowAlarmThroughputThresholds.FLOWS_DOWNLOAD.name())) {
			// The flow download keeps the same element-1-else-element-0 fallback as the bits
			// download.
			if (traffic.size() > 1) {
				value = traffic.get(1).getFlowsIn();
			} else {
				value = traffic.get(0).getFlowsIn();
			}
		}
		// Integer division truncates. For example, BITS_IN with bytesIn 7505 over 60 seconds gives
		// 7505*8 = 60040, and 60040/60 = 1000 bits per second. The same bytes over 300 seconds
		// give 200.
		return (value*factor) / interval;
	}
}
