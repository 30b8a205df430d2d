package rs.zendenix.icmynet.model.elastic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What is known about the netflow indices of the cluster (which daily indices exist), kept by the
 * readers of the counters. Whatever creates, rolls up or deletes netflow indices clears it, so
 * that it is read again.
 */
public final class NetflowIndicesCache {

    private static final NetflowIndicesCache instance = new NetflowIndicesCache();

    private final Map<String, Object> indices = new ConcurrentHashMap<>();

    private NetflowIndicesCache() {
    }

    public static NetflowIndicesCache get() {
        return instance;
    }

    public void clearCache() {
        indices.clear();
    }
}
