package rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single;

import java.util.Map;

import org.snmp4j.smi.Variable;

import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.DiscoveryUtil;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.SnmpAccess;
import rs.zendenix.icmynet.manager.TypeUtils;
import rs.zendenix.icmynet.model.core.policy.SnmpPolicy;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.device.Subdevice;

/**
 * Reads the interface table (ifTable) of a device over SNMP. Each interface is a subdevice under its
 * ifIndex, named and described by its ifDescr. An interface the device does not have yet is added
 * as an interface that flows have not named (netflowInterface false).
 */
public class DiscoverInterfaceJob {

    private DiscoverInterfaceJob() {
    }

    /**
     * @return the same device, with its interfaces
     * @throws Exception when the device does not answer
     */
    public static Device execute(Device device, SnmpPolicy policy) throws Exception {
        try (SnmpAccess snmp = new SnmpAccess(device.getIpAddress().toString(), policy)) {
            for (Map.Entry<String, Variable[]> row : snmp.table(SnmpAccess.IF_DESCR).entrySet()) {
                String descr = DiscoveryUtil.text(row.getValue()[0]);
                Subdevice subdevice = DiscoveryUtil.findSubdevice(device, row.getKey());
                if (subdevice == null) {
                    subdevice = new Subdevice();
                    subdevice.setIndex(row.getKey());
                    subdevice.setNetflowInterface(false);
                    device.addSubdevice(subdevice);
                }
                subdevice.setSubdeviceType(TypeUtils.interfaceSubdeviceType);
                if (descr != null) {
                    subdevice.setName(descr);
                    subdevice.setDescription(descr);
                } else if (subdevice.getName() == null) {
                    subdevice.setName("Interface_" + row.getKey());
                }
            }
        }
        return device;
    }
}
