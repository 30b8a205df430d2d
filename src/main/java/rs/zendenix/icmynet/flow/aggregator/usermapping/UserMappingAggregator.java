/*
 * Background thread that takes flows from reader slot 3 of a shared ring buffer and updates
 * per-user traffic counters when a flow's source or destination address maps to a user in
 * UserMappingCache. A deduplication flag decides which flows are counted. The flag is loaded in
 * the constructor and reloaded whenever ServiceController reports a DEDUPLICATION change. Both the
 * flag and the run flag are volatile, so changes made by other threads are seen by the loop. The
 * loop ends once run is set false and the current getFlow call returns.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.RingBuffer;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;
import rs.zendenix.icmynet.flow.aggregator.deduplication.DeduplicationConfigurationProvider;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationUpdateException;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.flow.usermapping.UserMappingCache;
import rs.zendenix.icmynet.model.device.ExporterInterfaceCache;

public class UserMappingAggregator extends Thread implements ConfigurationObserver {
	
	private static final int THREAD_IDX = 3;	// reader index of this thread in the ring buffer
	
	private static Logger logger = LogManager.getLogger(UserMappingAggregator.class);
	
	private RingBuffer buffer;
	private UserMappingCounterHandler userCounterHandler;
	
	private UserMappingCache userMappingCache;
	
	private volatile boolean run = true;
	private volatile boolean deduplicationDisabled;

	
	public UserMappingAggregator(RingBuffer buffer, UserMappingCache userMappingCache) {
		super("UserMappingAggregation");
		this.buffer = buffer;
		this.userMappingCache = userMappingCache;
		
		this.userCounterHandler = new UserMappingCounterHandler();

		// Loaded before registering, so the flag already has a value when the first update
		// callback can arrive.
		loadDeduplicationConfiguration();
		ServiceController.get().registerObserver(this, ObservationType.DEDUPLICATION);
	}

	public boolean isRunning() {
		return run;
	}
	
	public void setRunning(boolean running) {
		this.run = running;
	}
	
	@Override
	public void run() {
		try	{
			logger.info("Starting per-user aggregation");
			
			// just for logging
			IPAddress exporter = null;
			
			while (run) { 
				try {
					
					CFlow flow = buffer.getFlow( THREAD_IDX );
					
					if ( flow != null ) {
						// Kept across iterations, so an error thrown before this line is logged
						// with the previous flow's exporter.
						exporter = flow.getIpAddress();
						
						IPAddress nextHop = flow.getNextHop();
						// With deduplication on, a flow whose next hop is a known exporter address
						// is skipped; with it off, or with no next hop, the flow goes on to the
						// user checks.
						if (deduplicationDisabled || nextHop == null  || !ExporterInterfaceCache.get().isKnownExporterAddress(nextHop)) {
							
							// check if there is a match for src ip, if yes - make a user src counter update
							IPAddress sourceIpAddress = flow.getSrcOrDstIpAddress( TrafficOrigin.SOURCE);
							if (userMappingCache.isUser(sourceIpAddress)) {
								userCounterHandler.processFlow(flow, userMappingCache.getUserForIp(sourceIpAddress), TrafficOrigin.SOURCE);
							}
							
							// check if there is a match for dst ip, if yes - make a user dst counter update
							IPAddress destinationIpAddress = flow.getSrcOrDstIpAddress(TrafficOrigin.DESTINATION);
							// A flow with users at both ends updates two counters, one per origin.
							if (userMappingCache.isUser(destinationIpAddress)) {
								userCounterHandler.processFlow(flow, userMappingCache.getUserForIp(destinationIpAddress), TrafficOrigin.DESTINATION);
							}
						}
					}
				} catch (Exception e) {
					// A failure on one flow is logged and the loop moves on to the next flow.
					String exporterIp = exporter != null ? exporter.toString() : "";
					logger.error("Error in per-user aggregation per ip " + exporterIp, e);
				}
			}
		} catch (Exception e) {
			logger.error("Error in per-user aggregation", e);
		} finally {
			logger.info("Per-user aggregation stopping");
		}
	}

	/**
	 * Returns what the handler holds; those counters are filled by this thread's loop.
	 */
	public List<SmartCounter> getUserMappingCounters() {
		return userCounterHandler.getCounters();
	}

	@Override
	public void configurationUpdate(ObservationType type) throws ConfigurationUpdateException {
		if (type == ObservationType.DEDUPLICATION) {
			logger.info("Updating user mapping deduplication property");
			loadDeduplicationConfiguration();
			String enabledDisabled = deduplicationDisabled ? "disabled" : "enabled";
			logger.info("User mapping deduplication is now " + enabledDisabled);
		}
	}
	
	private void loadDeduplicationConfiguration() {
		this.deduplicationDisabled = !DeduplicationConfigurationProvider.deduplicationEnabled();
	}
}
