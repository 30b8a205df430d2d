/*
 * Counts conversation traffic for one interface of an exporter. Each flow is recorded with the
 * direction the caller gives. When results are read, the stored conversations are truncated to the
 * keep limit; InterfaceCounter passes a limit taken from the configuration.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.ConversationTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class InterfaceConversationCounter extends InterfaceScope
{
	private int keep;
	private ConversationTraffic traffic;
	
	public InterfaceConversationCounter(IPAddress exporterAddress, Long exporterId, int number)
	{
		// Falls back to a keep limit of 10 entries.
		this(exporterAddress, exporterId, number, 10);
	}
	
	public InterfaceConversationCounter(IPAddress exporterAddress, Long exporterId, int number, int keep)
	{
		this.exporterId = exporterId;
		this.exporterAddress = exporterAddress;
		this.number = number;
		
        this.keep = keep;
		this.traffic = new ConversationTraffic();
	}
	
	@Override
	public NetflowAlarmObjectType getObjectType()
	{
		return NetflowAlarmObjectType.CONVERSATION;
	}

	@Override
	public void count(CFlow flow, TrafficDirection direction)
	{
        // The direction is passed through unchanged, so the same conversation can be counted
        // separately as inbound and as outbound on this interface.
        traffic.count(flow, direction);
	}

	public Collection<SingleConversationCounter> getConversationTraffic()
	{
		// truncate changes the stored traffic before it is read, so conversations cut here are not
		// there for related-counter lookups made later.
		traffic.truncate(keep);
		return traffic.getAllTraffic().values();
	}

	@Override
    public List<SingleCounter> getRelatedCounters(String identifier)
    {
	    return traffic.getRelatedCounters(identifier);
    }
}
