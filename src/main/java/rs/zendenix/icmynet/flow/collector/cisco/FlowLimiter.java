/*
 * Decides whether a flow may be stored using two independent caps: a total number of stored flows
 * and a number of distinct exporter addresses. A negative value disables a cap. It also holds the
 * stored and missed counters, which the caller bumps after each decision.
 */
package rs.zendenix.icmynet.flow.collector.cisco;

import java.util.HashSet;

import rs.zendenix.icmynet.common.address.IPAddress;

public class FlowLimiter {

	private long stored;

	private long missed;

	private long flowLimit = -1;

	private int exporterLimit = -1;
	
	private HashSet<IPAddress> allowedExporters;
	
	public void setExporterLimit(int limit) {
		// Setting the same limit again keeps the admitted set. Any change starts the set empty,
		// and a negative limit drops exporter limiting altogether.
		if(this.exporterLimit != limit) {
			this.exporterLimit = limit;
			if(exporterLimit >= 0) {
				if(allowedExporters == null) {
					allowedExporters = new HashSet<IPAddress>();
				} else {
					allowedExporters.clear();
				}
			} else {
				allowedExporters = null;
			}
		}
	}
	
	public boolean atLimit(IPAddress address) {
		boolean limitedByFlows = false;
		if(flowLimit >= 0) {
			// With a limit of 100, once stored reaches 100 every later call reports the limit
			// until the counter is reset.
			limitedByFlows = stored >= flowLimit;
		}
		
		boolean limitedByExporters = false;
		//Has exporter limiting
		if(allowedExporters != null) {
			if(!allowedExporters.contains(address)) {
				// Exporters are admitted first come first served until the set holds exporterLimit
				// addresses. With a limit of 2, A and B are kept and C is refused on each call;
				// with a limit of 0 every exporter is refused.
				if(allowedExporters.size() < exporterLimit) {
					allowedExporters.add(address);
				} else {
					limitedByExporters = true;
				}
			}
		}
		
		return limitedByFlows || limitedByExporters;
	}
	
	public void setFlowLimit(long flowLimit) {
		this.flowLimit = flowLimit;
	}

	public long getStored() {
		return stored;
	}

	public void setStored(long stored) {
		this.stored = stored;
	}

	public long getMissed() {
		return missed;
	}

	public void setMissed(long missed) {
		this.missed = missed;
	}

	public void incStored() {
		this.stored += 1;
	}

	public void incMissed() {
		this.missed += 1;
	}

}
