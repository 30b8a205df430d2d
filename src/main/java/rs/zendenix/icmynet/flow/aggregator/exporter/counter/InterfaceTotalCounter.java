/*
 * Keeps whole-interface totals for one exporter interface in a TotalTraffic store. It has no keep
 * limit, because it counts one aggregate rather than ranked entries. count forwards each flow and
 * its direction, and getTotalTraffic returns the store itself rather than a snapshot, so later
 * counts show up in what the caller holds.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.TotalTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class InterfaceTotalCounter extends InterfaceScope {
    private TotalTraffic traffic;

    public InterfaceTotalCounter(IPAddress exporterAddress, Long exporterId, int number) {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        this.number = number;
        traffic = new TotalTraffic();
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.TOTAL;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    public TotalTraffic getTotalTraffic() {
        return traffic;
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
