/*
 * Counts the flows on one exporter interface per protocol and exposes them as protocol-scoped
 * counters. Flows enter through count into a ProtocolTraffic store owned by this instance.
 * getProtocolTraffic asks that store for its top entries up to keep and calls no truncate first,
 * unlike the host and service counters. getRelatedCounters forwards a lookup by identifier to the
 * store.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.ProtocolTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleProtocolCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class InterfaceProtocolCounter extends InterfaceScope {
    private ProtocolTraffic traffic;
    private int keep;

    public InterfaceProtocolCounter(IPAddress exporterAddress, Long exporterId, int number) {
        // Uses a keep limit of 10 when no limit is given.
        this(exporterAddress, exporterId, number, 10);
    }

    public InterfaceProtocolCounter(IPAddress exporterAddress, Long exporterId, int number, int keep) {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        this.number = number;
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

    public List<SingleProtocolCounter> getProtocolTraffic() {
        // keep sets how many top protocols are requested and is passed on unchanged, even when it
        // is zero or negative.
        return traffic.getTopProtocols(keep);
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
