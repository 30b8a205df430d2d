/*
 * Keeps one running total of an exporter's traffic, recording every flow as outbound whatever
 * direction is passed, and has no keep limit.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.TotalTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class ExporterTotalCounter extends ExporterScope
{
	private TotalTraffic traffic;

	public ExporterTotalCounter(IPAddress exporterAddress, Long exporterId)
	{
		this.exporterId = exporterId;
		this.exporterAddress = exporterAddress;
		this.traffic = new TotalTraffic();
	}
	
	@Override
	public NetflowAlarmObjectType getObjectType()
	{
		return NetflowAlarmObjectType.TOTAL;
	}

	@Override
	public void count(CFlow flow, TrafficDirection direction)
	{
	    // Forcing OUT puts all of the exporter's traffic into one direction of the total.
	    traffic.count(flow, TrafficDirection.OUT);
	}

	public TotalTraffic getTotalTraffic()
	{
		// Returns the live TotalTraffic object, so flows counted after this call still change what
		// the caller holds.
		return traffic;
	}
	
	@Override
    public List<SingleCounter> getRelatedCounters(String identifier)
    {
	    return traffic.getRelatedCounters(identifier);
    }
}
