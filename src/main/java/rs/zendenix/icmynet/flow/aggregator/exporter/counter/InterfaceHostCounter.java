/*
 * Counts the flows seen on one exporter interface per host and reports them as host-scoped
 * traffic. Each flow goes through count into a HostTraffic store owned by this instance.
 * getHostTraffic applies the keep limit only when it reads, truncating the store and then
 * returning its map values. Exporter and interface identity live in the InterfaceScope fields that
 * the constructors fill in.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.HostTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleHostCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class InterfaceHostCounter extends InterfaceScope {
    private HostTraffic traffic;
    private int keep;

    public InterfaceHostCounter(IPAddress exporterAddress, Long exporterId, int number) {
        // Uses a keep limit of 10 when no limit is given.
        this(exporterAddress, exporterId, number, 10);
    }

    public InterfaceHostCounter(IPAddress exporterAddress, Long exporterId, int number, int keep) {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        this.number = number;
        this.keep = keep;
        traffic = new HostTraffic();
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.HOST;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    public Collection<SingleHostCounter> getHostTraffic() {
        // The truncation acts on the store held in traffic, not on a copy made here, and it runs
        // before the values are read.
        traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
