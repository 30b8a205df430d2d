/*
 * Rows whose configuration_type is PATTERN load as this subclass, linked through pattern_id to the
 * StructurePattern whose counter settings it holds; getType returns PATTERN, matching the
 * discriminator.
 */
package rs.zendenix.icmynet.model.netflow.conf;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.zendenix.icmynet.model.netflow.structure.StructurePattern;

/**
 * Counter configuration of one traffic pattern.
 */
@Entity
@DiscriminatorValue("PATTERN")
public class PatternCounterConfiguration extends CounterConfiguration {

    /**
     * Many to one, so several rows may point at one pattern.
     */
    @ManyToOne
    @JoinColumn(name = "pattern_id")
    private StructurePattern pattern;

    @Override
    public ConfigurationType getType() {
        return ConfigurationType.PATTERN;
    }

    public StructurePattern getPattern() {
        return pattern;
    }
}
