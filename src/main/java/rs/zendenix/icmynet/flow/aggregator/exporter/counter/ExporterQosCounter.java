/*
 * Counts traffic per type-of-service value for a whole exporter, recording each flow as outbound
 * whatever direction is passed. Results come as a top list limited to keep entries, produced by
 * QosTraffic.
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

public class ExporterQosCounter extends ExporterScope
{
    private int keep;
    private QosTraffic traffic;

    public ExporterQosCounter(IPAddress exporterAddress, Long exporterId)
    {
        // Falls back to a top list of 10 type-of-service values.
        this(exporterAddress, exporterId, 10);
    }
    
    public ExporterQosCounter(IPAddress exporterAddress, Long exporterId, int keep)
    {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        
        this.keep = keep;
        this.traffic = new QosTraffic();
    }
    
    @Override
    public NetflowAlarmObjectType getObjectType()
    {
        return NetflowAlarmObjectType.QOS;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction)
    {
        // The direction argument is ignored, so inbound and outbound flows share one set of
        // figures.
        traffic.count(flow, TrafficDirection.OUT);
    }

    public List<SingleTosCounter> getQosTraffic()
    {
        // No truncate call is made here; the size of the result comes from getTopTos with keep.
        return traffic.getTopTos(keep);
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier)
    {
        return traffic.getRelatedCounters(identifier);
    }
}
