package rs.zendenix.icmynet.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the colours given to chart nodes, keyed by node key ("user...", "exporter...",
 * "interface..." followed by the node's id) and holding the time of the entry's last use in
 * epoch milliseconds. One instance serves the whole program.
 */
public final class Colors {

    private static final Colors INSTANCE = new Colors();

    private final Map<String, Long> colorCacheMap = new ConcurrentHashMap<>();

    private Colors() {
    }

    public static Colors getInstance() {
        return INSTANCE;
    }

    /** The live cache: removing a key here drops the entry. */
    public Map<String, Long> getColorCacheMap() {
        return colorCacheMap;
    }

    public void clearAllUsers() {
        colorCacheMap.keySet().removeIf(key -> key.startsWith("user"));
    }

    public void clearAllExporters() {
        colorCacheMap.keySet().removeIf(key -> key.startsWith("exporter"));
    }

    public void clearAllInterfaces() {
        colorCacheMap.keySet().removeIf(key -> key.startsWith("interface"));
    }

    /** Drops the entries last used more than inactiveMs ago. */
    public void clearCacheForInactiveEntries(long inactiveMs) {
        long oldest = System.currentTimeMillis() - inactiveMs;
        colorCacheMap.values().removeIf(lastUse -> lastUse < oldest);
    }
}
