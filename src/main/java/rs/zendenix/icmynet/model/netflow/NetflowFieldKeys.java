package rs.zendenix.icmynet.model.netflow;

/**
 * Names of the flow fields a filter criterion can test (the field names of SimpleCriterion).
 */
public enum NetflowFieldKeys {
    SRC_IP, SRC_PORT, DST_IP, DST_PORT, PROTOCOL, EXPORTER, INT_IN, INT_OUT
}
