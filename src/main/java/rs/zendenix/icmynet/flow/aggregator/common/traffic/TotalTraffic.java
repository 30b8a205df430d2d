/*
 * Adds up one Volume of traffic from flow records. count reads the byte, packet and flow counts
 * from a CFlow and adds them to the in or out side according to the direction. When both layer-4
 * ports are present, it also adds them to initiator or responder traffic, as chosen by
 * isSourceInitiator. Port pairs where neither port is a known service are passed to PortCounter.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.PortCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.Volume;
import rs.zendenix.icmynet.flow.aggregator.mapping.ServiceMapping;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

public class TotalTraffic extends Traffic {

	private Volume volume;

	public TotalTraffic() {
		this.volume = new Volume();
	}

	public Volume getVolume() {
		return volume;
	}

	public boolean hasData() {
		return volume.hasData();
	}

	/**
	 * Missing byte and packet counts are taken as 0, and a missing flow count as 1, so every
	 * record counts as at least one flow. A record without both ports (ICMP) adds to the in/out
	 * volume only, not to the initiator or responder traffic.
	 */
	public void count(CFlow flow, TrafficDirection direction) {
		// The IN_BYTES and IN_PKTS fields are read whichever direction the flow is counted in.
		Long bytes = flow.getLong(CFlowType.IN_BYTES.type());
		if (bytes == null) {
			bytes = (long) 0;
		}
		Long packets = flow.getLong(CFlowType.IN_PKTS.type());
		if (packets == null) {
			packets = (long) 0;
		}
		Long flows = flow.getLong(CFlowType.FLOWS.type());
		if (flows == null) {
			flows = (long) 1;
		}
		// VOLUME
		if (direction == TrafficDirection.IN) {
			this.volume.addInTraffic(bytes, packets, flows);
		} else if (direction == TrafficDirection.OUT) {
			this.volume.addOutTraffic(bytes, packets, flows);
		}
		// PORTS
		Long srcPort = flow.getLong(CFlowType.L4_SRC_PORT.type());
		Long dstPort = flow.getLong(CFlowType.L4_DST_PORT.type());
		if (srcPort == null || dstPort == null) {
			return;
		}
		// The lower port is tried first, so for 443 and 51000 port 443 is checked before 51000.
		Long service = null;
		if (ServiceMapping.get().isKnown(Math.min(srcPort, dstPort))) {
			service = Math.min(srcPort, dstPort);
		} else if (ServiceMapping.get().isKnown(Math.max(srcPort, dstPort))) {
			service = Math.max(srcPort, dstPort);
		} else {
			PortCounter.getInstance().resolveUnknown(srcPort, dstPort);
		}
		// The counts already added to in/out volume are added again to one side of the
		// initiator/responder split.
		if (isSourceInitiator(srcPort, dstPort)) {
			this.volume.addInitiatorTraffic(bytes, packets, flows);
		} else {
			this.volume.addResponderTraffic(bytes, packets, flows);
		}

	}

	@Override
	public List<SingleCounter> getRelatedCounters(String identifier) {
		// The identifier is ignored, so every caller gets the same single Volume.
		List<SingleCounter> counters = new ArrayList<SingleCounter>(1);
		counters.add(volume);
		return counters;
	}

	public boolean isSourceInitiator(Long srcPort, Long dstPort) {
		// For src 51000 and dst 443, the source counts as initiator only if 51000 is not a known
		// service. For src 80 and dst 51000 the result is false, which makes it responder traffic.
		if (srcPort >= dstPort) {
			if ((ServiceMapping.get().isKnown(srcPort))) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

}
