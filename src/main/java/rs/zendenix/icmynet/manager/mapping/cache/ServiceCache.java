package rs.zendenix.icmynet.manager.mapping.cache;

import java.util.HashMap;
import java.util.Map;

import rs.zendenix.icmynet.manager.mapping.ServiceManager;
import rs.zendenix.icmynet.model.mapping.ServiceInfo;
import rs.zendenix.icmynet.model.mapping.ServicePort;

/**
 * The service of each port, read from the database and read again when older than five minutes (a
 * failed read leaves the previous mapping in use). A port no service claims gives a bare-port
 * ServiceInfo; when several services claim a port, the one read first wins.
 */
public class ServiceCache extends ReloadingCache<ServiceInfo> {

    private static final ServiceCache instance = new ServiceCache();

    private ServiceCache() {
        super("services", ServiceInfo::new);
    }

    public static ServiceCache getInstance() {
        return instance;
    }

    public ServiceInfo getService(int port) {
        return get(port);
    }

    @Override
    Map<Integer, ServiceInfo> read(ServiceManager manager) {
        Map<Integer, ServiceInfo> map = new HashMap<>();
        for (ServiceInfo service : manager.getAllServiceInfos()) {
            for (ServicePort port : service.getServicePorts()) {
                map.putIfAbsent(port.getPort(), service);
            }
        }
        return map;
    }
}
