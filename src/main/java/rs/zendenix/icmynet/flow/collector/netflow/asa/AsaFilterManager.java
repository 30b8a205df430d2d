package rs.zendenix.icmynet.flow.collector.netflow.asa;

import java.net.InetAddress;
import java.util.HashMap;

import rs.zendenix.icmynet.utility.server.LookupCache;

/**
 * Manages incoming NSEL events according to the specified rules
 * Flow IDs of update events are remembered per exporter so that the following teardown event
 * of the same flow can be ignored
 *
 */
public class AsaFilterManager {
    /**
     * NSEL event type that denotes ongoing flows logging
     */
    private static final Short FLOW_UPDATE_EVENT = 5;
    /**
     * NSEL event type that denotes flow termination
     */
    private static final Short FLOW_TEARDOWN_EVENT = 2;

    /**
     * Contains data related to all connections (flows) for specified exporter
     */
    private HashMap<InetAddress, LookupCache> exporterLookupCacheMap;

    /**
     * Creates new instance of the current class
     */
    public AsaFilterManager() {
        exporterLookupCacheMap = new HashMap<>();
    }

    /**
     * Attaches flow lookup cache to the specified exporter address
     *
     * @param exporterAddress exporter address all flow IDs are associated with
     */
    public void assignLookupCacheTo(InetAddress exporterAddress) {
        if (!exporterLookupCacheMap.containsKey(exporterAddress)) {
            createLookupCacheFor(exporterAddress);
        }
    }

    /**
     * Creates associated cache for specified exporter
     *
     * @param exporterAddress exporter the new cache is bound to
     */
    private void createLookupCacheFor(InetAddress exporterAddress) {
        exporterLookupCacheMap.put(exporterAddress, new LookupCache());
    }

    /**
     * Processes the specified event last seen from the given exporter
     * Flow update events are remembered and always accepted; teardown events are accepted only
     * if no update event was seen for the same flow ID; all other events are rejected
     *
     * @param exporterAddress address where event is collected from
     * @param flowId unique Flow ID within observation domain
     * @param eventCode event type that is specified in the event
     * @return true if event can be logged and false if event should be ignored
     */
    public boolean acceptNselEvent(InetAddress exporterAddress, Long flowId, Short eventCode) {
        LookupCache lookupCache = exporterLookupCacheMap.get(exporterAddress);
        if (FLOW_UPDATE_EVENT == eventCode) {
            lookupCache.put(flowId);
            return true;
        } else if (FLOW_TEARDOWN_EVENT == eventCode) {
            if (lookupCache.isPresent(flowId)) {
                lookupCache.remove(flowId);
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

}
