package rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single;

import java.util.Map;

import org.snmp4j.smi.Variable;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.DiscoveryUtil;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.SnmpAccess;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.device.Subdevice;

/**
 * Reads the IPv4 address table (ipAddrTable) of a device over SNMP with the device's primary policy
 * and gives each address to the subdevice of its ifIndex. Addresses of interfaces the device has
 * no subdevice for are left out.
 */
public class DiscoverIPAddressJob {

    private DiscoverIPAddressJob() {
    }

    /**
     * @throws Exception when the device has no primary policy or does not answer
     */
    public static void execute(Device device) throws Exception {
        if (device.getPrimaryPolicy() == null) {
            throw new IllegalStateException("Device " + device + " has no SNMP policy");
        }
        try (SnmpAccess snmp = new SnmpAccess(device.getIpAddress().toString(), device.getPrimaryPolicy())) {
            Map<String, Variable[]> rows = snmp.table(SnmpAccess.IP_AD_ENT_ADDR, SnmpAccess.IP_AD_ENT_IF_INDEX);
            for (Variable[] row : rows.values()) {
                if (row[0] == null || row[1] == null) {
                    continue;
                }
                Subdevice subdevice = DiscoveryUtil.findSubdevice(device, row[1].toString());
                if (subdevice != null) {
                    subdevice.addIpAddress(IPAddressFactory.createAddress(row[0].toString()));
                }
            }
        }
    }
}
