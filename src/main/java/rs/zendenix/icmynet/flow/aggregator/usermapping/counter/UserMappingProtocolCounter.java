/*
 * Counts a user's traffic per protocol in a ProtocolTraffic store. Unlike the AS, host and service
 * counters, it never calls truncate on read; it asks the store for its top keep protocols. The
 * one-argument constructor defaults keep to 15.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping.counter;

import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.ProtocolTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleProtocolCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class UserMappingProtocolCounter extends UserMappingScope {

    /**
     * The number of protocols returned by getProtocolTraffic, for example the top 15 with the
     * default constructor.
     */
    private int keep;
    private ProtocolTraffic traffic;

    public UserMappingProtocolCounter(Long userId) {
        this(userId, 15);
    }

    public UserMappingProtocolCounter(Long userId, int keep) {
        super(userId);
        this.keep = keep;
        traffic = new ProtocolTraffic();
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.PROTOCOL;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    /**
     * Only the requested count is passed to getTopProtocols; the ranking happens inside
     * ProtocolTraffic.
     */
    public List<SingleProtocolCounter> getProtocolTraffic() {
        return traffic.getTopProtocols(keep);
    }

    @Override
    public List<SingleCounter> getRelatedCounters(final String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
