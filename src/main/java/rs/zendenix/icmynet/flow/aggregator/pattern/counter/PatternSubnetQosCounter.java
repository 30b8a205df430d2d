/*
 * Counts flows into a QosTraffic aggregate for one pattern, subnet or set scope inherited from
 * PatternSubnetScope, and reports as the QOS object type. count forwards each flow with its
 * direction. getQosTraffic asks the aggregate for its top keep TOS counters, in the same way as
 * the protocol counter, and does not truncate first.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern.counter;

import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.QosTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleTosCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

/**
 * Subnet qos counter
 */
public class PatternSubnetQosCounter extends PatternSubnetScope {
    /**
     * Number of top elements to keep
     */
    private int keep;
    /**
     * Traffic
     */
    private QosTraffic traffic;

    /**
     * Constructors
     */
    public PatternSubnetQosCounter(Long patternId, Long subnetId, Long setId) {
        // Keeps 10 TOS entries unless a different limit is given.
        this(patternId, subnetId, setId, 10);
    }

    /**
     * patternId must not be null, because the base class's scope id calls toString on it.
     */
    public PatternSubnetQosCounter(Long patternId, Long subnetId, Long setId, int keep) {
        this.patternId = patternId;
        this.subnetId = subnetId;
        this.setId = setId;

        this.keep = keep;
        this.traffic = new QosTraffic();
    }

    /**
     * Get counter object type
     */
    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.QOS;
    }

    /**
     * Count flow
     */
    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        this.traffic.count(flow, direction);
    }

    /**
     * Get qos traffic counters
     */
    public List<SingleTosCounter> getQosTraffic() {
        // The keep limit is passed to the aggregate's top-N query.
        return this.traffic.getTopTos(this.keep);
    }

    /**
     * Get related counters
     */
    @Override
    public List<SingleCounter> getRelatedCounters(String subnet) {
        // The argument is forwarded unchanged to the aggregate's search.
        return this.traffic.getRelatedCounters(subnet);
    }
}
