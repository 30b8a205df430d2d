package rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single;

import java.util.Map;

import org.snmp4j.smi.Variable;

import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.DiscoveryUtil;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.SnmpAccess;
import rs.zendenix.icmynet.model.core.policy.SnmpPolicy;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.device.Subdevice;

/**
 * Reads the names of a device's interfaces from the IF-MIB ifXTable over SNMP: ifName becomes the
 * subdevice's name and ifAlias (the configured description) its description, each when non-empty.
 * Agents without that table leave the subdevices as they are.
 */
public class DiscoverBasicResourcesForInterfaceJob {

    private DiscoverBasicResourcesForInterfaceJob() {
    }

    /**
     * @return the same device, its subdevices updated
     * @throws Exception when the device does not answer
     */
    public static Device execute(Device device, SnmpPolicy policy) throws Exception {
        try (SnmpAccess snmp = new SnmpAccess(device.getIpAddress().toString(), policy)) {
            Map<String, Variable[]> rows = snmp.table(SnmpAccess.IF_NAME, SnmpAccess.IF_ALIAS);
            for (Subdevice subdevice : device.getSubdevices()) {
                Variable[] row = rows.get(subdevice.getIndex());
                if (row == null) {
                    continue;
                }
                String name = DiscoveryUtil.text(row[0]);
                if (name != null) {
                    subdevice.setName(name);
                }
                String alias = DiscoveryUtil.text(row[1]);
                if (alias != null) {
                    subdevice.setDescription(alias);
                }
            }
        }
        return device;
    }
}
