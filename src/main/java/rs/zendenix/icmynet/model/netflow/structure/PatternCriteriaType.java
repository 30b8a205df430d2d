package rs.zendenix.icmynet.model.netflow.structure;

/**
 * Kinds of pattern criteria; the declaration order is the order in which a pattern tests its
 * criteria (the cheapest and most selective first).
 */
public enum PatternCriteriaType {
    ADDRESS, AS, EXPORTER, NEXT_HOP, PROTOCOL, QOS, SERVICE
}
