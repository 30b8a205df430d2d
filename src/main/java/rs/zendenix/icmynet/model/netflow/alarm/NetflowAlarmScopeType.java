package rs.zendenix.icmynet.model.netflow.alarm;

/**
 * The part of the network a NetFlow alarm watches. toString() gives the display name, which the
 * volume-alarm query builder compares ("Traffic Pattern", "Subnet Set", ...); name() is what the
 * event source descriptions carry.
 */
public enum NetflowAlarmScopeType {

    EXPORTER("Exporter"),
    INTERFACE("Interface"),
    PATTERN("Traffic Pattern"),
    SUBNET("Subnet"),
    SET("Subnet Set"),
    USER("End User");

    private final String displayName;

    NetflowAlarmScopeType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
