/*
 * Counts the flows on one exporter interface per type-of-service value and exposes them as
 * QoS-scoped counters. Each flow and direction goes through count into a QosTraffic store owned by
 * this instance. getQosTraffic requests the top entries up to keep, and getRelatedCounters
 * forwards identifier lookups to the same store.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.QosTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleTosCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class InterfaceQosCounter extends InterfaceScope {
    private QosTraffic traffic;
    private int keep;

    public InterfaceQosCounter(IPAddress exporterAddress, Long exporterId, int number) {
        // Uses a keep limit of 10 when no limit is given.
        this(exporterAddress, exporterId, number, 10);
    }

    public InterfaceQosCounter(IPAddress exporterAddress, Long exporterId, int number, int keep) {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        this.number = number;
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

    public List<SingleTosCounter> getQosTraffic() {
        // Reads the ranked entries without truncating the stored counts.
        return traffic.getTopTos(keep);
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
