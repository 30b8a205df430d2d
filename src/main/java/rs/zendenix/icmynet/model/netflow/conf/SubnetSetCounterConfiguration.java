/*
 * Rows whose configuration_type is SUBNET_SET load as this subclass, joined through subnet_set_id
 * to the subnet set; getType returns SUBNET_SET, matching the discriminator string exactly.
 */
package rs.zendenix.icmynet.model.netflow.conf;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.zendenix.icmynet.model.netflow.structure.StructureSubnetSet;

/**
 * Counter configuration of one subnet set of a traffic pattern.
 */
@Entity
@DiscriminatorValue("SUBNET_SET")
public class SubnetSetCounterConfiguration extends CounterConfiguration {

    @ManyToOne
    @JoinColumn(name = "subnet_set_id")
    private StructureSubnetSet subnetSet;

    @Override
    public ConfigurationType getType() {
        return ConfigurationType.SUBNET_SET;
    }

    /**
     * Null when the row's subnet_set_id is null.
     */
    public StructureSubnetSet getSubnetSet() {
        return subnetSet;
    }
}
