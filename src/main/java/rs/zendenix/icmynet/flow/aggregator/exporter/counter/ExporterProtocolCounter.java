/*
 * Counts traffic per protocol for a whole exporter, recording each flow as outbound whatever
 * direction is passed. Results are read as a ranked top list of keep protocols rather than by
 * truncating the stored map.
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

public class ExporterProtocolCounter extends ExporterScope
{
    private int keep;
    private ProtocolTraffic traffic;

    public ExporterProtocolCounter(IPAddress exporterAddress, Long exporterId)
    {
        // Falls back to a top list of 10 protocols.
        this(exporterAddress, exporterId, 10);
    }
    
    public ExporterProtocolCounter(IPAddress exporterAddress, Long exporterId, int keep)
    {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        
        this.keep = keep;
        this.traffic = new ProtocolTraffic();
    }
    
    @Override
    public NetflowAlarmObjectType getObjectType()
    {
        return NetflowAlarmObjectType.PROTOCOL;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction)
    {
        // The direction argument is ignored, so both directions add to the same protocol figures.
        traffic.count(flow, TrafficDirection.OUT);
    }

    public List<SingleProtocolCounter> getProtocolTraffic()
    {
        // Unlike the AS, host and service counters, no truncate call is made here; the list size
        // comes from getTopProtocols with keep.
        return traffic.getTopProtocols(keep);
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier)
    {
        return traffic.getRelatedCounters(identifier);
    }
}
