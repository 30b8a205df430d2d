package rs.zendenix.icmynet.model.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.device.DeviceManager;
import rs.zendenix.icmynet.manager.device.DeviceManagerImpl;

/**
 * The exporter devices by id and by each of their addresses (the device address and its subdevice
 * addresses). Loaded from the database on first use (a failed load is tried again a minute later)
 * and kept current by {@link #updateCache(Device)} when an exporter is stored.
 */
public class ExporterInterfaceCache {

    private static final Logger logger = LogManager.getLogger(ExporterInterfaceCache.class);
    private static final long RETRY_MS = 60_000;
    private static final ExporterInterfaceCache instance = new ExporterInterfaceCache();

    private final Map<Long, Device> byId = new HashMap<>();
    private final Map<IPAddress, Device> byAddress = new HashMap<>();
    private boolean loaded;
    private long lastAttempt;

    private ExporterInterfaceCache() {
    }

    public static ExporterInterfaceCache get() {
        return instance;
    }

    public synchronized boolean isKnownExporterAddress(IPAddress address) {
        load();
        return byAddress.containsKey(address);
    }

    public synchronized Device getDevice(IPAddress address) {
        load();
        return byAddress.get(address);
    }

    public synchronized Device getDevice(Long id) {
        load();
        return byId.get(id);
    }

    /**
     * Replaces what the cache holds for the (stored) device by its current addresses; a device that
     * is no exporter is dropped. The device's subdevices must be loadable.
     */
    public synchronized void updateCache(Device device) {
        load();
        Device old = byId.remove(device.getId());
        if (old != null) {
            byAddress.values().removeIf(d -> d == old);
        }
        if (device.isDeviceTypeExporter()) {
            put(device);
        }
    }

    private void put(Device device) {
        byId.put(device.getId(), device);
        if (device.getIpAddress() != null) {
            byAddress.put(device.getIpAddress(), device);
        }
        for (Subdevice s : device.getSubdevices()) {
            for (SubdeviceAddress a : s.getIpAddresses()) {
                byAddress.put(a.getAddress(), device);
            }
        }
    }

    private void load() {
        if (loaded || System.currentTimeMillis() - lastAttempt < RETRY_MS) {
            return;
        }
        lastAttempt = System.currentTimeMillis();
        EntityManager em = null;
        try {
            em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
            DeviceManager manager = new DeviceManagerImpl();
            manager.setEm(em);
            List<Device> exporters = manager.findAllExporters();
            exporters.forEach(this::put);
            loaded = true;
        } catch (Exception e) {
            logger.error("Error loading exporters from database, trying again in a minute", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }
}
