/*
 * Converts one traffic sample into the number that a threshold criterion compares against.
 * AlarmTrigger passes a counter's volume list, with the source volume at index 0 and the
 * destination volume at index 1. The threshold field name is matched against the
 * NetflowAlarmThresholds names to pick a byte, packet or flow count. That count is scaled to bits
 * when needed and divided by 300 before it is returned as a Long.
 */
package rs.zendenix.icmynet.flow.aggregator.alarm;

import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.Volume;
import rs.zendenix.icmynet.model.filter.adapter.AbstractValueProvider;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmThresholds;

public class NetflowAlarmValueProvider extends AbstractValueProvider<String, List<Volume>> {

	/**
	 * Created eagerly when the class loads, and the private constructor makes it the only
	 * instance, shared by criterion evaluation and trigger-value text alike.
	 */
	private static NetflowAlarmValueProvider instance = new NetflowAlarmValueProvider();
	
	private NetflowAlarmValueProvider() {
	}
	
	public static NetflowAlarmValueProvider getInstance() {
		return instance;
	}
	
	/**
	 * Each key is tested with its own if, so an unmatched key leaves value null and the final
	 * unboxing throws NullPointerException. Keys ending in DST, and their IN/OUT variants, read
	 * index 1 and need a list of at least two volumes.
	 */
	@Override
	public Object getValue(List<Volume> traffic, String key) {
		Long value = null;
		// Stays 1 for packet and flow keys; only the BITS keys set it to 8, which turns byte
		// counts into bits.
		Long factor = (long) 1;
		Long interval = (long) 300;
		// volumes in list are source first, destination second!
		if (key.equals(NetflowAlarmThresholds.BITS_DST.name())) {
			value = traffic.get(1).getBytesOut();
			factor = 8l;
		}
		if (key.equals(NetflowAlarmThresholds.BITS_IN.name())) {
			value = traffic.get(0).getBytesIn();
			factor = 8l;
		}
		if (key.equals(NetflowAlarmThresholds.BITS_IN_DST.name())) {
			value = traffic.get(1).getBytesIn();
			factor = 8l;
		}
		if (key.equals(NetflowAlarmThresholds.BITS_IN_SRC.name())) {
			value = traffic.get(0).getBytesIn();
			factor = 8l;
		}
		if (key.equals(NetflowAlarmThresholds.BITS_OUT.name())) {
			value = traffic.get(0).getBytesOut();
			factor = 8l;
		}
		if (key.equals(NetflowAlarmThresholds.BITS_OUT_DST.name())) {
			value = traffic.get(1).getBytesOut();
			factor = 8l;
		}
		if (key.equals(NetflowAlarmThresholds.BITS_OUT_SRC.name())) {
			value = traffic.get(0).getBytesOut();
			factor = 8l;
		}
		if (key.equals(NetflowAlarmThresholds.BITS_SRC.name())) {
			value = traffic.get(0).getBytesOut();
			factor = 8l;
		}
		// Sums in and out bytes over every volume in the list, whatever its size; an empty list
		// gives 0.
		if (key.equals(NetflowAlarmThresholds.BITS_TOTAL.name())) {
			value = new Long(0);
			factor = 8l;
			for (Volume volume: traffic) {
				value += volume.getBytesIn();
				value += volume.getBytesOut();
			}
		}
		if (key.equals(NetflowAlarmThresholds.BITS_UPLOAD.name())) {
			value = traffic.get(0).getBytesOut();
			factor = 8l;
		}
		// With only one volume, the download value falls back to that volume's incoming bytes
		// instead of reading index 1.
		if (key.equals(NetflowAlarmThresholds.BITS_DOWNLOAD.name())) {
			if (traffic.size() > 1) {
				value = traffic.get(1).getBytesIn();
			} else {
				value = traffic.get(0).getBytesIn();
			}
			factor = 8l;
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_DST.name())) {
			value = traffic.get(1).getPacketsOut();
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_IN.name())) {
			value = traffic.get(0).getPacketsIn();
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_IN_DST.name())) {
			value = traffic.get(1).getPacketsIn();
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_IN_SRC.name())) {
			value = traffic.get(0).getPacketsIn();
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_OUT.name())) {
			value = traffic.get(0).getPacketsOut();
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_OUT_DST.name())) {
			value = traffic.get(1).getPacketsOut();
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_OUT_SRC.name())) {
			value = traffic.get(0).getPacketsOut();
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_SRC.name())) {
			value = traffic.get(0).getPacketsOut();
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_TOTAL.name())) {
			value = new Long(0);
			for (Volume volume: traffic) {
				value += volume.getPacketsIn();
				value += volume.getPacketsOut();
			}
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_UPLOAD.name())) {
			value = traffic.get(0).getPacketsOut();
		}
		if (key.equals(NetflowAlarmThresholds.PACKETS_DOWNLOAD.name())) {
			if (traffic.size() > 1) {
				value = traffic.get(1).getPacketsIn();
			} else {
				value = traffic.get(0).getPacketsIn();
			}
		}
		
		if (key.equals(NetflowAlarmThresholds.FLOWS_DST.name())) {
			value = traffic.get(1).getFlowsOut();
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_IN.name())) {
			value = traffic.get(0).getFlowsIn();
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_IN_DST.name())) {
			value = traffic.get(1).getFlowsIn();
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_IN_SRC.name())) {
			value = traffic.get(0).getFlowsIn();
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_OUT.name())) {
			value = traffic.get(0).getFlowsOut();
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_OUT_DST.name())) {
			value = traffic.get(1).getFlowsOut();
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_OUT_SRC.name())) {
			value = traffic.get(0).getFlowsOut();
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_SRC.name())) {
			value = traffic.get(0).getFlowsOut();
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_TOTAL.name())) {
			value = new Long(0);
			for (Volume volume: traffic) {
				value += volume.getFlowsIn();
				value += volume.getFlowsOut();
			}
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_UPLOAD.name())) {
			value = traffic.get(0).getFlowsOut();
		}
		if (key.equals(NetflowAlarmThresholds.FLOWS_DOWNLOAD.name())) {
			if (traffic.size() > 1) {
				value = traffic.get(1).getFlowsIn();
			} else {
				value = traffic.get(0).getFlowsIn();
			}
		}
		
		// Multiplication comes before division so that small counts are not truncated first. For
		// example, BITS_IN with 1500 bytes in gives 1500 * 8 = 12000, then 12000 / 300 = 40, while
		// 100 packets give 100 / 300 = 0 under integer division.
		return (value * factor) / interval;
	}
}
