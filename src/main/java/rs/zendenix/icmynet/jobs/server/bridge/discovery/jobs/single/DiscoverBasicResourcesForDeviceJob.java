package rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single;

import java.util.Map;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.DiscoveryUtil;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.SnmpAccess;
import rs.zendenix.icmynet.model.core.policy.SnmpPolicy;
import rs.zendenix.icmynet.model.device.Device;

/**
 * Reads the system group of a device over SNMP: sysName becomes the device's name and sysDescr its
 * description, each only when the agent gives a non-empty value.
 */
public class DiscoverBasicResourcesForDeviceJob {

    private DiscoverBasicResourcesForDeviceJob() {
    }

    /**
     * @return the same device, updated
     * @throws Exception when the device does not answer
     */
    public static Device execute(Device device, SnmpPolicy policy) throws Exception {
        try (SnmpAccess snmp = new SnmpAccess(device.getIpAddress().toString(), policy)) {
            Map<OID, Variable> system = snmp.get(SnmpAccess.SYS_NAME, SnmpAccess.SYS_DESCR);
            String name = DiscoveryUtil.text(system.get(SnmpAccess.SYS_NAME));
            if (name != null) {
                device.setName(name);
            }
            String description = DiscoveryUtil.text(system.get(SnmpAccess.SYS_DESCR));
            if (description != null) {
                device.setDescription(description);
            }
        }
        return device;
    }
}
