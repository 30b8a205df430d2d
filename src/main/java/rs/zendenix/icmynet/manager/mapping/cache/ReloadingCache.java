package rs.zendenix.icmynet.manager.mapping.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.mapping.ServiceManager;

/**
 * Values by number, read from the database and read again when older than five minutes (a failed
 * read leaves the previous mapping in use). A number without a stored value gives the value made
 * for it by the function the subclass names, made once per number.
 */
abstract class ReloadingCache<V> {

    private static final long RELOAD_MS = 5 * 60_000;

    private final Logger logger = LogManager.getLogger(getClass());
    private final String name;
    private final Function<Integer, V> unknown;

    private volatile Map<Integer, V> values = new HashMap<>();
    private final Map<Integer, V> made = new ConcurrentHashMap<>();
    private volatile long loadedAt = Long.MIN_VALUE / 2;

    /**
     * @param name what the values are, for the log
     */
    ReloadingCache(String name, Function<Integer, V> unknown) {
        this.name = name;
        this.unknown = unknown;
    }

    /**
     * @return the stored values by number
     */
    abstract Map<Integer, V> read(ServiceManager manager);

    V get(int number) {
        if (System.currentTimeMillis() - loadedAt > RELOAD_MS) {
            load();
        }
        V value = values.get(number);
        return value != null ? value : made.computeIfAbsent(number, unknown);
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
            values = read(manager);
        } catch (Exception e) {
            logger.error("Error reading " + name + " from database", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }
}
