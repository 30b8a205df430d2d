/*
 * Counts the flows on one exporter interface per service and reports them as service-scoped
 * traffic. Flows pass through count into a ServiceTraffic store owned by this instance.
 * getServiceTraffic truncates that store to keep and then returns its map values, so the limit is
 * applied at read time. Related counters are looked up in the same store by identifier.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.ServiceTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleServiceCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class InterfaceServiceCounter extends InterfaceScope {
    private ServiceTraffic traffic;
    private int keep;

    public InterfaceServiceCounter(IPAddress exporterAddress, Long exporterId, int number) {
        // Uses a keep limit of 10 when no limit is given.
        this(exporterAddress, exporterId, number, 10);
    }

    public InterfaceServiceCounter(IPAddress exporterAddress, Long exporterId, int number, int keep) {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        this.number = number;
        this.keep = keep;
        traffic = new ServiceTraffic();
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.SERVICE;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    public Collection<SingleServiceCounter> getServiceTraffic() {
        // The truncation changes the store held in traffic itself, not a copy made here, so it
        // comes before the values are read.
        traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
