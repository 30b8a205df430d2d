/*
 * Holds fixed device and subdevice type constants as static fields, so callers can name them
 * without a type look-up; the private constructor prevents instances.
 */
package rs.zendenix.icmynet.manager;

import rs.zendenix.icmynet.model.device.DeviceType;
import rs.zendenix.icmynet.model.device.SubdeviceType;

/**
 * The device and subdevice types the flow service assigns.
 */
public final class TypeUtils {

    public static final DeviceType networkDeviceType = DeviceType.NETWORK_DEVICE;
    public static final DeviceType exporterDeviceType = DeviceType.EXPORTER;
    public static final SubdeviceType interfaceSubdeviceType = SubdeviceType.INTERFACE;

    private TypeUtils() {
    }
}
