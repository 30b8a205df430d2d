/*
 * Counts a user's traffic per host in a HostTraffic store and trims it to keep entries on each
 * read. The store is created where the field is declared, not in the constructor. The one-argument
 * constructor defaults keep to 10, and UserMappingScope.getCounter passes the configured value.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.HostTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleHostCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class UserMappingHostCounter extends UserMappingScope {

    /**
     * The number of host entries left after the truncation done on each read.
     */
    private int keep;
    private HostTraffic traffic = new HostTraffic(true);

    public UserMappingHostCounter(Long userId) {
        this(userId, 10);
    }

    public UserMappingHostCounter(Long userId, int keep) {
        super(userId);
        this.keep = keep;
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.HOST;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    /**
     * Truncates the stored traffic to keep before reading its values, so each read trims the store
     * and then returns the remaining host counters.
     */
    public Collection<SingleHostCounter> getHostTraffic() {
        traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }

    @Override
    public List<SingleCounter> getRelatedCounters(final String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
