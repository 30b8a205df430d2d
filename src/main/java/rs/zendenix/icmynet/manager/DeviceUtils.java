package rs.zendenix.icmynet.manager;

import java.util.Date;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.device.Subdevice;
import rs.zendenix.icmynet.model.device.SubdeviceAddress;

/**
 * Helpers on the device model.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Marks the subdevice address equal to the given one as the address the device now exports flows
     * from (the newest mark of the device's addresses). Nothing changes when no subdevice has the
     * address or when it already holds the newest mark.
     *
     * @return true when the device was changed (and should be stored)
     */
    public static boolean markSubdeviceIpAddressForExporter(Device device, IPAddress address, Date date) {
        SubdeviceAddress target = null;
        SubdeviceAddress newest = null;
        for (Subdevice subdevice : device.getSubdevices()) {
            for (SubdeviceAddress a : subdevice.getIpAddresses()) {
                if (target == null && a.getAddress().equals(address)) {
                    target = a;
                }
                if (a.getExporterMarked() != null
                        && (newest == null || a.getExporterMarked().after(newest.getExporterMarked()))) {
                    newest = a;
                }
            }
        }
        if (target == null || target == newest) {
            return false;
        }
        target.setExporterMarked(date);
        return true;
    }
}
