package rs.zendenix.icmynet.manager.device;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.core.policy.SnmpPolicy;
import rs.zendenix.icmynet.model.device.Device;

/**
 * Reads and stores devices. The caller gives the entity manager; store and merge open their own
 * transaction unless one is active.
 */
public interface DeviceManager {

    void setEm(EntityManager em);

    /**
     * Callers ask for plain-SQL look-ups (NativeSqlLoader); the look-ups by address always run so.
     */
    void setUseNativeSql(boolean useNativeSql);

    /**
     * @return the device whose own address this is (the lowest id when several), or null
     */
    Device findDeviceByAddress(IPAddress address);

    Device findDeviceByAddress(IPAddress address, NativeSqlLoader.DeviceLoadType loadType);

    /**
     * @return the exporter devices that have a subdevice with this address
     */
    List<Device> findDevicesExporterBySubdeviceAddress(IPAddress address);

    List<Device> findDevicesExporterBySubdeviceAddress(IPAddress address, NativeSqlLoader.DeviceLoadType loadType);

    /**
     * @return every exporter device, its subdevices loaded
     */
    List<Device> findAllExporters();

    /**
     * Saves a new device (it gets its id) or the changes of a stored one, with its subdevices.
     *
     * @return the managed device
     */
    Device storeEntity(Device device);

    SnmpPolicy[] findAllPolicies();

    /**
     * Merges a freshly discovered device into its stored counterpart and saves it: the stored device
     * gains the discovered types, a primary policy when it has none, the name and description when it
     * has none, and the discovered subdevices (matched by index: new ones are added, known ones take
     * the discovered names, type, addresses and NetFlow flag).
     */
    DeviceMergeResult mergeDevices(Device discovered, Device stored);
}
