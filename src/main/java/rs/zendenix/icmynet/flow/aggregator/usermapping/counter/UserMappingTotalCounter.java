/*
 * Counts a user's overall traffic in one TotalTraffic store with no keep limit. Every user's set
 * includes this counter, because UserMappingCounter adds it before the configured ones, whatever
 * the configuration says.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping.counter;

import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.TotalTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class UserMappingTotalCounter extends UserMappingScope {

    /**
     * A single store for all of the user's flows, with no per-entry truncation.
     */
    private TotalTraffic traffic;

    public UserMappingTotalCounter(Long userId) {
        super(userId);
        traffic = new TotalTraffic();
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.TOTAL;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    /**
     * Returns the stored object itself, not a copy, so counts added later show through the
     * returned reference.
     */
    public TotalTraffic getTotalTraffic() {
        return traffic;
    }

    @Override
    public List<SingleCounter> getRelatedCounters(final String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
