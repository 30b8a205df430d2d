package rs.zendenix.icmynet.flow.collector;

import java.util.HashSet;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.performance.NetFlowStatistics;

/*
 * Used to limit the amount of incoming flows, by stored flows and by number of
 * exporters (router,switch,etc).
 */
public class FlowLimiter {

    // A negative value means unlimited.
    private volatile long flowLimit = -1L;
    private volatile int exporterLimit = -1;

    private HashSet<IPAddress> allowedExporters;

    public void setExporterLimit(int exporterLimit) {
        // Only a real change resets state. Any change, even a raise, forgets admitted exporters,
        // which are then admitted again first come, first served.
        if (this.exporterLimit != exporterLimit) {
            this.exporterLimit = exporterLimit;
            // In case limit is disabled clean up resources
            if (exporterLimit >= 0) {
                if (allowedExporters == null) {
                    allowedExporters = new HashSet<IPAddress>();
                } else {
                    allowedExporters.clear();
                }
            } else {
                allowedExporters = null;
            }
        }
    }

    /**
     * Has a side effect: an unseen exporter is admitted while there is room.
     */
    public boolean atLimit(IPAddress fromAddress) {
        // First, check against flow limits
        boolean limitedByFlows = false;
        if (this.flowLimit >= 0L) {
            // A limit of 0 refuses every flow.
            limitedByFlows =
                NetFlowStatistics.get().getLimiterStored() >= this.flowLimit;
        }
        // Second, check if we are concerned at all
        boolean limitedByExporters = false;
        if (allowedExporters != null) {
            if (!allowedExporters.contains(fromAddress)) {
                // Admits the first exporterLimit distinct addresses. With limit 2, A and B are
                // admitted, C is refused, A is still accepted.
                if (allowedExporters.size() < exporterLimit) {
                    allowedExporters.add(fromAddress);
                } else {
                    // Limit reached, do not allow this netflow in
                    limitedByExporters = true;
                }
            }
        }
        return limitedByFlows || limitedByExporters;
    }

    public void setFlowLimit(long flowLimit) {
        this.flowLimit = flowLimit;
    }

    public void incStored() {
        NetFlowStatistics.get().incrementLimiterStored();
    }

    public void incMissed() {
        NetFlowStatistics.get().incrementLimiterMissed();
    }

    public void incStored(long size) {
        NetFlowStatistics.get().incrementLimiterStored(size);
    }

    public void incMissed(long size) {
        NetFlowStatistics.get().incrementLimiterMissed(size);
    }

}
