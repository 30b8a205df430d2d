package rs.zendenix.icmynet.flow.aggregator.pattern.configuration;

import rs.zendenix.icmynet.model.netflow.structure.PatternCriteriaType;

/**
 * One pattern criterion. The checksum is taken from the value alone, so the type never changes it.
 */
public class ConfigurationCriteria {
    /**
     * Criteria
     */
    private PatternCriteriaType type;
    /**
     * Value
     */
    private String value;
    /**
     * Checksum
     */
    private long checksum;

    /**
     * Constructor
     */
    public ConfigurationCriteria(PatternCriteriaType type, String value) {
        this.type = type;
        this.value = value;

        // String hash widened to long, so it stays within int range. A null value throws
        // NullPointerException here.
        this.checksum = value.hashCode();
    }

    public PatternCriteriaType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public long getChecksum() {
        return checksum;
    }
}
