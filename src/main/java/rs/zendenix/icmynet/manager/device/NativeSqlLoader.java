package rs.zendenix.icmynet.manager.device;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.device.DeviceType;

/**
 * Device look-ups in plain SQL over the device tables (the look-ups by address of
 * DeviceManagerImpl). The devices come back as managed entities.
 */
public class NativeSqlLoader {

    /**
     * How much of a device a look-up loads before it returns: BASIC adds its subdevices with their
     * addresses, so they can be read after the entity manager is closed.
     */
    public enum DeviceLoadType {
        BASIC
    }

    private static final String BY_ADDRESS = "SELECT d.* FROM device.device d WHERE d.ip_address = ? ORDER BY d.id";

    private static final String EXPORTERS_BY_SUBDEVICE_ADDRESS = "SELECT d.* FROM device.device d"
            + " WHERE EXISTS (SELECT 1 FROM device.device_type t WHERE t.device_id = d.id AND t.type = ?)"
            + " AND EXISTS (SELECT 1 FROM device.subdevice s JOIN device.subdevice_address a ON a.subdevice_id = s.id"
            + " WHERE s.device_id = d.id AND a.address = ?) ORDER BY d.id";

    private final EntityManager em;

    public NativeSqlLoader(EntityManager em) {
        this.em = em;
    }

    @SuppressWarnings("unchecked")
    public List<Device> findDevicesByAddress(IPAddress address) {
        return em.createNativeQuery(BY_ADDRESS, Device.class)
                .setParameter(1, address.toString())
                .getResultList();
    }

    @SuppressWarnings("unchecked")
    public List<Device> findExportersBySubdeviceAddress(IPAddress address) {
        return em.createNativeQuery(EXPORTERS_BY_SUBDEVICE_ADDRESS, Device.class)
                .setParameter(1, DeviceType.EXPORTER.name())
                .setParameter(2, address.toString())
                .getResultList();
    }

    /**
     * Loads what the load type asks for of each device (nothing more when it is null).
     */
    public static List<Device> load(List<Device> devices, DeviceLoadType type) {
        if (type == DeviceLoadType.BASIC) {
            for (Device d : devices) {
                d.getSubdevices().forEach(s -> s.getIpAddresses().size());
            }
        }
        return devices;
    }
}
