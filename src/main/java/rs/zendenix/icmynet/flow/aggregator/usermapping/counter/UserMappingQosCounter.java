/*
 * Counts a user's traffic per type-of-service value in a QosTraffic store. On read it asks the
 * store for its top keep entries instead of truncating the store. The one-argument constructor
 * defaults keep to 15, and UserMappingScope.getCounter passes the configured value.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping.counter;

import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.QosTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleTosCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class UserMappingQosCounter extends UserMappingScope {

    /**
     * The number of TOS entries returned by getQosTraffic.
     */
    private int keep;
    private QosTraffic traffic;

    public UserMappingQosCounter(Long userId) {
        this(userId, 15);
    }

    public UserMappingQosCounter(Long userId, int keep) {
        super(userId);
        this.keep = keep;
        traffic = new QosTraffic();
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.QOS;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    /**
     * Passes keep to getTopTos; the result is a list produced by the store, not the store's own
     * map values.
     */
    public List<SingleTosCounter> getQosTraffic() {
        return traffic.getTopTos(keep);
    }

    @Override
    public List<SingleCounter> getRelatedCounters(final String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
