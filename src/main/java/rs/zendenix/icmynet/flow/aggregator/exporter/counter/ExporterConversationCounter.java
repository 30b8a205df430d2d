/*
 * Counts conversation traffic for a whole exporter. Each flow goes into one ConversationTraffic,
 * recorded as outbound whatever direction the caller passes. When results are read, the stored
 * entries are truncated to the keep limit, with a debug log line.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.ConversationTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class ExporterConversationCounter extends ExporterScope
{
    private int keep;
    private ConversationTraffic traffic;
	
	/**
	 * Used only for the debug message written when results are read.
	 */
	private static final Logger logger = LogManager.getLogger(ExporterConversationCounter.class);

    public ExporterConversationCounter(IPAddress exporterAddress, Long exporterId)
    {
        // Falls back to a keep limit of 10 entries.
        this(exporterAddress, exporterId, 10);
    }
	
    public ExporterConversationCounter(IPAddress exporterAddress, Long exporterId, int keep)
    {
        this.exporterId = exporterId;
        this.exporterAddress = exporterAddress;
        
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
    	// Forcing OUT folds inbound and outbound flows into the same conversation totals for the
    	// exporter.
    	traffic.count(flow, TrafficDirection.OUT);
    }

    public Collection<SingleConversationCounter> getConversationTraffic()
    {
		logger.debug("Truncating maps due to agreggation period");
		// truncate changes the stored traffic in place, so every later read of the collection, and
		// every getRelatedCounters lookup, sees only the entries that were kept.
		traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier)
    {
        return traffic.getRelatedCounters(identifier);
    }
}
