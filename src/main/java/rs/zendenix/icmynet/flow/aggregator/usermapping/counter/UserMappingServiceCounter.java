/*
 * Counts a user's traffic per service in a ServiceTraffic store and trims it to keep entries on
 * each read. The one-argument constructor defaults keep to 100, the largest default among these
 * counters. UserMappingScope.getCounter supplies the configured value instead.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.ServiceTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleServiceCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class UserMappingServiceCounter extends UserMappingScope {

    /**
     * The number of service entries left after truncation when the traffic is read.
     */
    private int keep;
    private ServiceTraffic traffic;

    public UserMappingServiceCounter(Long userId) {
        this(userId, 100);
    }

    public UserMappingServiceCounter(Long userId, int keep) {
        super(userId);
        this.keep = keep;
        traffic = new ServiceTraffic(true);
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.SERVICE;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    /**
     * Truncate runs before the values are collected, so every read first trims the stored traffic
     * to keep entries.
     */
    public Collection<SingleServiceCounter> getServiceTraffic() {
        traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }

    @Override
    public List<SingleCounter> getRelatedCounters(final String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
