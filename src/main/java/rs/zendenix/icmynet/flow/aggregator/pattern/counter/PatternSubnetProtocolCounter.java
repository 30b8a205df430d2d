/*
 * Counts flows into a ProtocolTraffic aggregate for a pattern, subnet or set scope from
 * PatternSubnetScope, and reports as the PROTOCOL object type. Each flow and its direction go to
 * the aggregate in count. Unlike the host, AS, conversation and service counters,
 * getProtocolTraffic does not truncate first; it asks the aggregate for the top keep protocols.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern.counter;

import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.ProtocolTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleProtocolCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class PatternSubnetProtocolCounter extends PatternSubnetScope {
    /**
     * Number of top elements to keep
     */
    private int keep;
    /**
     * Traffic
     */
    private ProtocolTraffic traffic;

    /**
     * Constructors
     */
    public PatternSubnetProtocolCounter(Long patternId, Long subnetId, Long setId) {
        // Keeps the top 10 protocols by default.
        this(patternId, subnetId, setId, 10);
    }

    /**
     * patternId must be non-null so that the inherited getScopeId can build its string.
     */
    public PatternSubnetProtocolCounter(Long patternId, Long subnetId, Long setId, int keep) {
        this.patternId = patternId;
        this.subnetId = subnetId;
        this.setId = setId;

        this.keep = keep;
        this.traffic = new ProtocolTraffic();
    }

    /**
     * Get counter object type
     */
    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.PROTOCOL;
    }

    /**
     * Count flow
     */
    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        this.traffic.count(flow, direction);
    }

    /**
     * Get protocol traffic counters
     */
    public List<SingleProtocolCounter> getProtocolTraffic() {
        // The limit is handed to the aggregate, which picks the top entries, instead of being
        // applied by truncating beforehand.
        return this.traffic.getTopProtocols(this.keep);
    }

    /**
     * Get related counters
     */
    @Override
    public List<SingleCounter> getRelatedCounters(String ipAddress) {
        // Passes the address string to the aggregate as given.
        return this.traffic.getRelatedCounters(ipAddress);
    }
}
