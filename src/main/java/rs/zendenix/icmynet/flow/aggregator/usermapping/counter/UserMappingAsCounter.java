/*
 * Counts a user's traffic per AS in an AsTraffic store and trims that store to the configured
 * number of entries whenever it is read. UserMappingScope.getCounter builds it with the configured
 * keep value, while the one-argument constructor defaults keep to 15.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.AsTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleAsCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class UserMappingAsCounter extends UserMappingScope {

    /**
     * The number of AS entries that remain after the truncation done on each read.
     */
    private int keep;
    private AsTraffic traffic;

    public UserMappingAsCounter(Long userId) {
        this(userId, 15);
    }

    public UserMappingAsCounter(Long userId, int keep) {
        super(userId);
        this.keep = keep;
        traffic = new AsTraffic(true);
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.AS;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    @Override
    public List<SingleCounter> getRelatedCounters(final String identifier) {
        return traffic.getRelatedCounters(identifier);
    }

    /**
     * Truncation runs on every read, before the values are collected, so the returned entries are
     * those left after trimming to keep.
     */
    public Collection<SingleAsCounter> getAsTraffic() {
        traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }
}
