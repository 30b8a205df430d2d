package rs.zendenix.icmynet.model.device;

/**
 * Kinds of subdevice (part of a device).
 */
public enum SubdeviceType {
    INTERFACE
}
