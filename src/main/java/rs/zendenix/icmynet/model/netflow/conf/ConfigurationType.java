package rs.zendenix.icmynet.model.netflow.conf;

/**
 * The elements a counter configuration applies to.
 */
public enum ConfigurationType {
    EXPORTER, INTERFACE, PATTERN, SUBNET, SUBNET_SET, END_USER
}
