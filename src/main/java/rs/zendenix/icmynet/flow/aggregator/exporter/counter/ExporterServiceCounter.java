/*
 * Counts traffic per service for a whole exporter. Each flow goes into one ServiceTraffic as
 * outbound, whatever direction the caller passes. Reading the results first truncates the stored
 * service entries to the keep limit.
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

public class ExporterServiceCounter extends ExporterScope
{
    private int keep;
    private ServiceTraffic traffic;

    public ExporterServiceCounter(IPAddress exporterAddress, Long exporterId)
    {
        // Falls back to a keep limit of 10 entries.
        this(exporterAddress, exporterId, 10);
    }
    
    public ExporterServiceCounter(IPAddress exporterAddress, Long exporterId, int keep)
    {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        
        this.keep = keep;
        this.traffic = new ServiceTraffic();
    }
    
    @Override
    public NetflowAlarmObjectType getObjectType()
    {
        return NetflowAlarmObjectType.SERVICE;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction)
    {
        // The direction argument is ignored, so inbound and outbound flows add to the same service
        // entries.
        traffic.count(flow, TrafficDirection.OUT);
    }

    public Collection<SingleServiceCounter> getServiceTraffic()
    {
        // truncate changes the stored traffic before it is read, so services cut here are also
        // gone from later getRelatedCounters results.
        traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier)
    {
        return traffic.getRelatedCounters(identifier);
    }
}
