package rs.zendenix.icmynet.model.netflow.conf;

/**
 * The counters kept for an element (besides its total, which is always kept).
 */
public enum CounterType {
    AS, CHILDREN, CONVERSATION, HOST, PROTOCOL, QOS, SERVICE
}
