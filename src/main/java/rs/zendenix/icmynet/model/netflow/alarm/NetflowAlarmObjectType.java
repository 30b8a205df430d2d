package rs.zendenix.icmynet.model.netflow.alarm;

/**
 * The traffic view inside a scope that a NetFlow alarm evaluates. toString() gives the display
 * name, which the volume-alarm query builder compares; name() is what the event source
 * descriptions carry.
 */
public enum NetflowAlarmObjectType {

    HOST("Host"),
    CONVERSATION("Conversation"),
    PROTOCOL("Protocol"),
    SERVICE("Service"),
    AS("AS"),
    QOS("QoS"),
    TOTAL("Total");

    private final String displayName;

    NetflowAlarmObjectType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
