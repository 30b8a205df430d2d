package rs.zendenix.icmynet.flow.aggregator.pattern.configuration;

import rs.zendenix.icmynet.model.netflow.structure.PatternCriteriaType;

/**
 * One pattern criterion. The checksum is taken from both the type and the value.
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

        // String hash widened to long, with the type's ordinal XORed into the upper 32 bits as
        // PatternCounter does with each criterion's priority. A null value throws
        // NullPointerException here.
        this.checksum = value.hashCode() ^ ((long) type.ordinal() << 32);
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
