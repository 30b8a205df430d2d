/*
 * Counts traffic per autonomous system for a whole exporter rather than for one interface. Each
 * flow is recorded in one AsTraffic. When the results are read, the stored entries are first
 * truncated to the keep limit.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.AsTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleAsCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class ExporterAsCounter extends ExporterScope
{
    private int keep;
    private AsTraffic traffic;

    public ExporterAsCounter(IPAddress exporterAddress, Long exporterId)
    {
        // Falls back to a keep limit of 10 entries.
        this(exporterAddress, exporterId, 10);
    }
    
    public ExporterAsCounter(IPAddress exporterAddress, Long exporterId, int keep)
    {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        
        this.keep = keep;
        this.traffic = new AsTraffic();
    }

    @Override
    public NetflowAlarmObjectType getObjectType()
    {
        return NetflowAlarmObjectType.AS;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction)
    {
        // The given direction is ignored: every flow is recorded as OUT, so both directions are
        // added into one exporter-level figure.
        traffic.count(flow, TrafficDirection.OUT);
    }

    public Collection<SingleAsCounter> getAsTraffic()
    {
        // truncate changes the stored traffic before it is read, so entries cut here are not there
        // for any later read.
        traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier)
    {
        return traffic.getRelatedCounters(identifier);
    }
}
