package rs.zendenix.icmynet.manager.mapping.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.mapping.ServiceManager;
import rs.zendenix.icmynet.model.mapping.ServiceInfo;
import rs.zendenix.icmynet.model.mapping.ServicePort;

/**
 * The service of each port, read from the database and read again when older than five minutes (a
 * failed read leaves the previous mapping in use). A port no service claims gives a bare-port
 * ServiceInfo; when several services claim a port, the one read first wins.
 */
public class ServiceCache {

    private static final Logger logger = LogManager.getLogger(ServiceCache.class);
    private static final long RELOAD_MS = 5 * 60_000;
    private static final ServiceCache instance = new ServiceCache();

    private volatile Map<Integer, ServiceInfo> services = new HashMap<>();
    private final Map<Integer, ServiceInfo> barePorts = new ConcurrentHashMap<>();
    private volatile long loadedAt = Long.MIN_VALUE / 2;

    private ServiceCache() {
    }

    public static ServiceCache getInstance() {
        return instance;
    }

    public ServiceInfo getService(int port) {
        if (System.currentTimeMillis() - loadedAt > RELOAD_MS) {
            load();
        }
        ServiceInfo service = services.get(port);
        return service != null ? service : barePorts.computeIfAbsent(port, ServiceInfo::new);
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
            Map<Integer, ServiceInfo> map = new HashMap<>();
            for (ServiceInfo service : manager.getAllServiceInfos()) {
                for (ServicePort port : service.getServicePorts()) {
                    map.putIfAbsent(port.getPort(), service);
                }
            }
            services = map;
        } catch (Exception e) {
            logger.error("Error reading services from database", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }
}
