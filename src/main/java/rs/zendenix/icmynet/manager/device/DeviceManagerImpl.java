/*
 * Finds and saves devices through the entity manager set with setEm. Address look-ups take their
 * SQL from NativeSqlLoader and then let it load subdevices according to the load type, while
 * exporters come from JPQL and are always loaded BASIC. mergeDevices copies discovered data onto
 * the stored device and saves it through storeEntity, which opens and commits its own transaction
 * only when none is active.
 */
package rs.zendenix.icmynet.manager.device;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.core.policy.SnmpPolicy;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.device.DeviceType;
import rs.zendenix.icmynet.model.device.Subdevice;
import rs.zendenix.icmynet.model.device.SubdeviceAddress;

/**
 * JPA implementation of {@link DeviceManager}; the look-ups by address run as native SQL
 * ({@link NativeSqlLoader}).
 */
public class DeviceManagerImpl implements DeviceManager {

    private EntityManager em;

    @Override
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Override
    public void setUseNativeSql(boolean useNativeSql) {
        // the look-ups always run as native SQL
    }

    @Override
    public Device findDeviceByAddress(IPAddress address) {
        return findDeviceByAddress(address, null);
    }

    @Override
    public Device findDeviceByAddress(IPAddress address, NativeSqlLoader.DeviceLoadType loadType) {
        List<Device> devices = new NativeSqlLoader(em).findDevicesByAddress(address);
        // The query orders by id, so only the lowest-id device is loaded and returned; any others
        // are dropped.
        return devices.isEmpty() ? null : NativeSqlLoader.load(devices.subList(0, 1), loadType).get(0);
    }

    @Override
    public List<Device> findDevicesExporterBySubdeviceAddress(IPAddress address) {
        return findDevicesExporterBySubdeviceAddress(address, null);
    }

    @Override
    public List<Device> findDevicesExporterBySubdeviceAddress(IPAddress address,
            NativeSqlLoader.DeviceLoadType loadType) {
        return NativeSqlLoader.load(new NativeSqlLoader(em).findExportersBySubdeviceAddress(address), loadType);
    }

    @Override
    public List<Device> findAllExporters() {
        List<Device> devices = em.createQuery("SELECT d FROM Device d WHERE :type MEMBER OF d.deviceTypes ORDER BY d.id",
                Device.class).setParameter("type", DeviceType.EXPORTER).getResultList();
        return NativeSqlLoader.load(devices, NativeSqlLoader.DeviceLoadType.BASIC);
    }

    @Override
    public Device storeEntity(Device device) {
        // When the caller already holds a transaction, nothing is begun or committed here, and the
        // caller decides when the change is saved.
        boolean own = !em.getTransaction().isActive();
        if (own) {
            em.getTransaction().begin();
        }
        Device stored;
        // persist makes this same object managed, whereas merge returns a managed instance that
        // may differ from the argument, so callers should use the returned device.
        if (device.getId() == null) {
            em.persist(device);
            stored = device;
        } else {
            stored = em.merge(device);
        }
        if (own) {
            em.getTransaction().commit();
        }
        return stored;
    }

    @Override
    public SnmpPolicy[] findAllPolicies() {
        return em.createQuery("SELECT p FROM SnmpPolicy p ORDER BY p.id", SnmpPolicy.class).getResultList()
                .toArray(new SnmpPolicy[0]);
    }

    @Override
    public DeviceMergeResult mergeDevices(Device discovered, Device stored) {
        // Name, description and primary policy are filled in only where the stored device has
        // null, so stored values win.
        if (stored.getName() == null) {
            stored.setName(discovered.getName());
        }
        if (stored.getDescription() == null) {
            stored.setDescription(discovered.getDescription());
        }
        if (stored.getPrimaryPolicy() == null) {
            stored.setPrimaryPolicy(discovered.getPrimaryPolicy());
        }
        discovered.getDeviceTypes().forEach(stored::addDeviceType);
        for (Subdevice found : discovered.getSubdevices().toArray(new Subdevice[0])) {
            Subdevice known = null;
            // The scan does not stop at a match: if two stored subdevices share the index, the
            // last one is taken.
            for (Subdevice s : stored.getSubdevices()) {
                if (s.getIndex().equals(found.getIndex())) {
                    known = s;
                }
            }
            if (known == null) {
                stored.addSubdevice(found);
                continue;
            }
            known.setName(found.getName());
            known.setDescription(found.getDescription());
            known.setSubdeviceType(found.getSubdeviceType());
            // The NetFlow flag can be raised here but never cleared: a discovered false or null
            // keeps the known value.
            if (Boolean.TRUE.equals(found.getNetflowInterface())) {
                known.setNetflowInterface(true);
            }
            for (SubdeviceAddress a : found.getIpAddresses()) {
                known.addIpAddress(a.getAddress());
                // Only a non-null mark is copied, onto every known entry with an equal address; a
                // null mark leaves the stored one.
                if (a.getExporterMarked() != null) {
                    for (SubdeviceAddress k : known.getIpAddresses()) {
                        if (k.getAddress().equals(a.getAddress())) {
                            k.setExporterMarked(a.getExporterMarked());
                        }
                    }
                }
            }
        }
        // Saving through storeEntity commits the merge at once when no transaction is open.
        return new DeviceMergeResult(storeEntity(stored));
    }
}
