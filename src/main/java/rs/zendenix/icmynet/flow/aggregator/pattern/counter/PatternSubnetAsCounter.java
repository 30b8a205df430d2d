/*
 * Counts flows into an AsTraffic aggregate for one pattern, subnet or set scope inherited from
 * PatternSubnetScope, and reports itself as the AS object type. count passes each flow and its
 * direction straight to the aggregate. getAsTraffic first trims the aggregate to the keep limit
 * and then returns the entries that remain, so reading the results also changes the stored state.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.AsTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleAsCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

/**
 * Subnet AS counter
 */
public class PatternSubnetAsCounter extends PatternSubnetScope {
    /**
     * Number of top elements to keep
     */
    private int keep;
    /**
     * Traffic
     */
    private AsTraffic traffic;

    /**
     * Constructors
     */
    public PatternSubnetAsCounter(Long patternId, Long subnetId, Long setId) {
        // The default keep is 10 entries.
        this(patternId, subnetId, setId, 10);
    }

    /**
     * The ids decide the scope type and scope id that the base class reports, so at least
     * patternId must be non-null.
     */
    public PatternSubnetAsCounter(Long patternId, Long subnetId, Long setId, int keep) {
        this.patternId = patternId;
        this.subnetId = subnetId;
        this.setId = setId;

        this.keep = keep;
        this.traffic = new AsTraffic();
    }

    /**
     * Get counter object type
     */
    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.AS;
    }

    /**
     * Count flow
     */
    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        this.traffic.count(flow, direction);
    }

    /**
     * Get related counters
     */
    @Override
    public List<SingleCounter> getRelatedCounters(String findIp) {
        // Delegates the search to the aggregate unchanged.
        return this.traffic.getRelatedCounters(findIp);
    }

    /**
     * Get AS traffic counters
     */
    public Collection<SingleAsCounter> getAsTraffic() {
        // Truncation works on the counter's single aggregate, so anything dropped here no longer
        // appears in later reads.
        this.traffic.truncate(this.keep);
        return this.traffic.getAllTraffic().values();
    }
}
