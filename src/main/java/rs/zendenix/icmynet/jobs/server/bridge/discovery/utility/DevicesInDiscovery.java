package rs.zendenix.icmynet.jobs.server.bridge.discovery.utility;

import java.util.HashSet;
import java.util.Set;

/**
 * The stored devices a discovery is working on, by id. A discovery that merges its findings into a
 * stored device holds that device here until it is done with it.
 */
public class DevicesInDiscovery {

    private static final DevicesInDiscovery instance = new DevicesInDiscovery();

    private final Set<Long> deviceIds = new HashSet<>();

    private DevicesInDiscovery() {
    }

    public static DevicesInDiscovery instance() {
        return instance;
    }

    /**
     * @return false when another discovery already holds the device
     */
    public synchronized boolean addDevice(Long deviceId) {
        return deviceIds.add(deviceId);
    }

    public synchronized void removeDevice(Long deviceId) {
        deviceIds.remove(deviceId);
    }
}
