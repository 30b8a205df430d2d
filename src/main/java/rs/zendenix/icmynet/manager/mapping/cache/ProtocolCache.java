package rs.zendenix.icmynet.manager.mapping.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.mapping.ServiceManager;
import rs.zendenix.icmynet.model.mapping.ProtocolInfo;

/**
 * The IP protocols by number, read from the database and read again when older than five minutes (a
 * failed read leaves the previous mapping in use). A number without a stored name gives an unnamed
 * ProtocolInfo.
 */
public class ProtocolCache {

    private static final Logger logger = LogManager.getLogger(ProtocolCache.class);
    private static final long RELOAD_MS = 5 * 60_000;
    private static final ProtocolCache instance = new ProtocolCache();

    private volatile Map<Integer, ProtocolInfo> protocols = new HashMap<>();
    private final Map<Integer, ProtocolInfo> unnamed = new ConcurrentHashMap<>();
    private volatile long loadedAt = Long.MIN_VALUE / 2;

    private ProtocolCache() {
    }

    public static ProtocolCache getInstance() {
        return instance;
    }

    public ProtocolInfo getProtocol(int number) {
        if (System.currentTimeMillis() - loadedAt > RELOAD_MS) {
            load();
        }
        ProtocolInfo protocol = protocols.get(number);
        return protocol != null ? protocol : unnamed.computeIfAbsent(number, ProtocolInfo::new);
    }

    private synchronized void load() {
        if (System.currentTimeMillis() - loadedAt <= RELOAD_MS) {
            return;
        }
        loadedAt = System.currentTimeMillis();
        EntityManager em = null;
        try {
            em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
            ServiceManager manager = new ServiceManager();
            manager.setEm(em);
            Map<Integer, ProtocolInfo> map = new HashMap<>();
            for (ProtocolInfo protocol : manager.getAllProtocolInfos()) {
                map.put(protocol.getProtocolNumber(), protocol);
            }
            protocols = map;
        } catch (Exception e) {
            logger.error("Error reading protocols from database", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }
}
