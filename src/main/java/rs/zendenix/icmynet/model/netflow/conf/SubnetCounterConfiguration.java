/*
 * Rows whose configuration_type is SUBNET load as this subclass, joined through subnet_id to the
 * subnet whose counters it configures; getType returns SUBNET, matching the discriminator.
 */
package rs.zendenix.icmynet.model.netflow.conf;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.zendenix.icmynet.model.netflow.structure.StructureSubnet;

/**
 * Counter configuration of one subnet of a traffic pattern.
 */
@Entity
@DiscriminatorValue("SUBNET")
public class SubnetCounterConfiguration extends CounterConfiguration {

    @ManyToOne
    @JoinColumn(name = "subnet_id")
    private StructureSubnet subnet;

    /**
     * Must stay equal to the DiscriminatorValue so type checks agree with the stored row.
     */
    @Override
    public ConfigurationType getType() {
        return ConfigurationType.SUBNET;
    }

    public StructureSubnet getSubnet() {
        return subnet;
    }
}
