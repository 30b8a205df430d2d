package rs.zendenix.icmynet.utility.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe set of ids (here: firewall connection ids of one exporter).
 */
public class LookupCache {

    private final Set<Long> ids = ConcurrentHashMap.newKeySet();

    public void put(Long id) {
        ids.add(id);
    }

    public boolean isPresent(Long id) {
        return ids.contains(id);
    }

    public void remove(Long id) {
        ids.remove(id);
    }
}
