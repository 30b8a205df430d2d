/*
 * Counts flows into a single TotalTraffic aggregate for one pattern, subnet or set scope from
 * PatternSubnetScope, and reports as the TOTAL object type. Unlike the other pattern counters it
 * has no keep limit, because it exposes the aggregate itself instead of a top-N list.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern.counter;

import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.TotalTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

/**
 * Subnet total counter
 */
public class PatternSubnetTotalCounter extends PatternSubnetScope {
    /**
     * Traffic
     */
    private TotalTraffic traffic;

    /**
     * Constructor
     */
    public PatternSubnetTotalCounter(Long patternId, Long subnetId, Long setId) {
        this.patternId = patternId;
        this.subnetId = subnetId;
        this.setId = setId;

        // A fresh aggregate per counter, so totals are never shared between scopes.
        this.traffic = new TotalTraffic();
    }

    /**
     * Get counter object type
     */
    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.TOTAL;
    }

    /**
     * Count flow
     */
    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        this.traffic.count(flow, direction);
    }

    /**
     * Get total traffic
     */
    public TotalTraffic getTotalTraffic() {
        // Returns the same aggregate object that count updates, so callers see later counts
        // through it.
        return this.traffic;
    }

    /**
     * Get related counters
     */
    @Override
    public List<SingleCounter> getRelatedCounters(String search) {
        return this.traffic.getRelatedCounters(search);
    }
}
