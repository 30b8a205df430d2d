/*
 * Keeps one lookup cache per exporter address and uses it to decide, per flow id, which NSEL
 * events to accept. assignLookupCacheTo must be called for an exporter before acceptNselEvent.
 * acceptNselEvent fetches the cache without a null check, so an unassigned exporter causes a
 * NullPointerException.
 */
package rs.zendenix.icmynet.flow.collector.cisco.asa;

import java.net.InetAddress;
import java.util.HashMap;

import rs.zendenix.icmynet.utility.server.LookupCache;

public class AsaFilterManager {

    private static final Short FLOW_UPDATE_EVENT = 5;

    private static final Short FLOW_TEARDOWN_EVENT = 2;

    private HashMap<java.net.InetAddress, LookupCache> exporterLookupCacheMap;

    public AsaFilterManager() {
        exporterLookupCacheMap = new HashMap<>();
    }

    public void assignLookupCacheTo(java.net.InetAddress exporter) {
        if(!exporterLookupCacheMap.containsKey(exporter)) {
            createLookupCacheFor(exporter);
        }
    }

    private void createLookupCacheFor(InetAddress exporter) {
        exporterLookupCacheMap.put(exporter, new LookupCache());
    }

    public boolean acceptNselEvent(InetAddress exporter, Long flowId, Short eventCode){
        LookupCache lookupCache = exporterLookupCacheMap.get(exporter);

        // An update event (code 5) is always accepted and its flow id is put in the cache. A
        // teardown (code 2) whose id is present is removed from the cache and rejected; a teardown
        // with no earlier update is accepted. All other codes are rejected.
        if(FLOW_UPDATE_EVENT == eventCode){
            lookupCache.put(flowId);
            return true;
        } else if(FLOW_TEARDOWN_EVENT == eventCode){
            if(lookupCache.isPresent(flowId)){
                lookupCache.remove(flowId);
                return false;
            }
            return true;
        }

        // Other events are not accepted
        return false;
    }
}
