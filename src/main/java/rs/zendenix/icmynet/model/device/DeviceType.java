package rs.zendenix.icmynet.model.device;

/**
 * Roles of a device: a network device (reachable, discovered over SNMP) and a flow exporter.
 */
public enum DeviceType {
    NETWORK_DEVICE, EXPORTER
}
