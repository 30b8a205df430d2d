/*
 * Counts flows into a ServiceTraffic aggregate for the pattern, subnet or set scope held by
 * PatternSubnetScope, and reports as the SERVICE object type. count forwards each flow and its
 * direction. getServiceTraffic trims the aggregate to keep entries and then returns what remains,
 * so a read also changes what later reads can see.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.ServiceTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleServiceCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

/**
 * Subnet service counter
 */
public class PatternSubnetServiceCounter extends PatternSubnetScope {
    /**
     * Number of top elements to keep
     */
    private int keep;
    /**
     * Traffic
     */
    private ServiceTraffic traffic;

    /**
     * Constructors
     */
    public PatternSubnetServiceCounter(Long patternId, Long subnetId, Long setId) {
        // The default limit is 10 services.
        this(patternId, subnetId, setId, 10);
    }

    /**
     * The ids set the inherited scope type and scope id, and patternId must be non-null for
     * getScopeId.
     */
    public PatternSubnetServiceCounter(Long patternId, Long subnetId, Long setId, int keep) {
        this.patternId = patternId;
        this.subnetId = subnetId;
        this.setId = setId;

        this.keep = keep;
        this.traffic = new ServiceTraffic();
    }

    /**
     * Get counter object type
     */
    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.SERVICE;
    }

    /**
     * Count flow
     */
    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        this.traffic.count(flow, direction);
    }

    /**
     * Get service traffic collection
     */
    public Collection<SingleServiceCounter> getServiceTraffic() {
        // Truncation acts on the counter's single aggregate, so services removed here are gone for
        // later reads.
        this.traffic.truncate(this.keep);
        return this.traffic.getAllTraffic().values();
    }

    /**
     * Get related counters
     */
    @Override
    public List<SingleCounter> getRelatedCounters(String search) {
        // Hands the search term to the aggregate unchanged.
        return this.traffic.getRelatedCounters(search);
    }
}
