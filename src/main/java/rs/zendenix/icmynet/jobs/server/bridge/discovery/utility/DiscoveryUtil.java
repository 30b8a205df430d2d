package rs.zendenix.icmynet.jobs.server.bridge.discovery.utility;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.Variable;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.manager.device.DeviceManager;
import rs.zendenix.icmynet.manager.device.NativeSqlLoader;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.device.Subdevice;
import rs.zendenix.icmynet.model.device.SubdeviceAddress;

/**
 * Helpers of the discovery jobs.
 */
public class DiscoveryUtil {

    private static final Logger logger = LogManager.getLogger(DiscoveryUtil.class);

    private DiscoveryUtil() {
    }

    /**
     * Looks for a stored device that a freshly discovered (unsaved) device is: one managed at an
     * address that discovery found on the new device's interfaces. Loopback, link-local and
     * unspecified addresses, which many devices share, are not taken as a sign. A match receives the
     * discovered types, policy and subdevices (DeviceManager.mergeDevices) and is stored; it stays
     * held in DevicesInDiscovery until the caller removes it.
     *
     * @return the merged stored device, or null when no stored device matches
     */
    public static Device nativeFindAndMergeWithDbDevice(DeviceManager deviceManager, EntityManager em, Device device) {
        for (Subdevice subdevice : device.getSubdevices()) {
            for (SubdeviceAddress address : subdevice.getIpAddresses()) {
                if (!identifies(address.getAddress())) {
                    continue;
                }
                Device stored = deviceManager.findDeviceByAddress(address.getAddress(), NativeSqlLoader.DeviceLoadType.BASIC);
                if (stored == null || !DevicesInDiscovery.instance().addDevice(stored.getId())) {
                    continue;
                }
                logger.info("Discovered device " + device + " is stored device " + stored + ", merging");
                boolean own = !em.getTransaction().isActive();
                try {
                    if (own) {
                        em.getTransaction().begin();
                    }
                    Device merged = deviceManager.mergeDevices(device, stored).getMergedDevice();
                    if (own) {
                        em.getTransaction().commit();
                    }
                    return merged;
                } catch (RuntimeException e) {
                    DevicesInDiscovery.instance().removeDevice(stored.getId());
                    if (own && em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                    throw e;
                }
            }
        }
        return null;
    }

    private static boolean identifies(IPAddress address) {
        try {
            InetAddress inet = InetAddress.getByName(address.toString());
            return !inet.isLoopbackAddress() && !inet.isLinkLocalAddress() && !inet.isAnyLocalAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * @return the device's subdevice with this index, or null
     */
    public static Subdevice findSubdevice(Device device, String index) {
        for (Subdevice subdevice : device.getSubdevices()) {
            if (index.equals(subdevice.getIndex())) {
                return subdevice;
            }
        }
        return null;
    }

    /**
     * @return the text of an SNMP value, or null when it is absent or empty
     */
    public static String text(Variable value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : text;
    }
}
