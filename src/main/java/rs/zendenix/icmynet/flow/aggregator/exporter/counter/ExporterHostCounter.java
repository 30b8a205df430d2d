/*
 * Counts traffic per host for a whole exporter. Each flow goes into one HostTraffic as outbound,
 * whatever direction the caller passes. Reading the results first truncates the stored host
 * entries to the keep limit.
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

public class ExporterHostCounter extends ExporterScope
{
    private int keep;
    private HostTraffic traffic;

    public ExporterHostCounter(IPAddress exporterAddress, Long exporterId)
    {
        // Falls back to a keep limit of 10 entries.
        this(exporterAddress, exporterId, 10);
    }
    
    public ExporterHostCounter(IPAddress exporterAddress, Long exporterId, int keep)
    {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        
        this.keep = keep;
        this.traffic = new HostTraffic();
    }

    @Override
    public NetflowAlarmObjectType getObjectType()
    {
        return NetflowAlarmObjectType.HOST;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction)
    {
        // The direction argument is ignored, so inbound and outbound flows land in the same host
        // entries.
        traffic.count(flow, TrafficDirection.OUT);
    }

    public Collection<SingleHostCounter> getHostTraffic()
    {
        // Truncation happens at read time and changes the stored data, so related-counter lookups
        // made afterwards find only the hosts that were kept.
        traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier)
    {
        return traffic.getRelatedCounters(identifier);
    }
}
