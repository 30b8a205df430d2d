/*
 * Counts traffic per autonomous system for one interface of an exporter. Each flow is recorded
 * with the direction the caller gives, so inbound and outbound traffic stay apart. When results
 * are read, the stored entries are truncated to the keep limit.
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

public class InterfaceAsCounter extends InterfaceScope
{
	private int keep;
	private AsTraffic traffic;
	
	public InterfaceAsCounter(IPAddress exporterAddress, Long exporterId, int number)
	{
		// Falls back to a keep limit of 10 entries.
		this(exporterAddress, exporterId, number, 10);
	}
	
	public InterfaceAsCounter(IPAddress exporterAddress, Long exporterId, int number, int keep)
	{
		this.exporterId = exporterId;
		this.exporterAddress = exporterAddress;
		this.number = number;
		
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
	    // Unlike ExporterAsCounter, the caller's direction is passed through to the traffic
	    // unchanged.
	    traffic.count(flow, direction);
	}

	public Collection<SingleAsCounter> getAsTraffic()
	{
		// truncate changes the stored traffic, so entries cut here are also gone from later
		// getRelatedCounters results.
		traffic.truncate(keep);
		return traffic.getAllTraffic().values();
	}

	@Override
    public List<SingleCounter> getRelatedCounters(String identifier)
    {
	    return traffic.getRelatedCounters(identifier);
    }
}
