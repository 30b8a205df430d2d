/*
 * Rows whose configuration_type is INTERFACE load as this subclass. An interface is named by its
 * exporter device plus its SNMP ifIndex, because an index alone is unique only within one device.
 */
package rs.zendenix.icmynet.model.netflow.conf;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.zendenix.icmynet.model.device.Device;

/**
 * Counter configuration of one interface (SNMP index) of an exporter.
 */
@Entity
@DiscriminatorValue("INTERFACE")
public class InterfaceCounterConfiguration extends CounterConfiguration {

    @ManyToOne
    @JoinColumn(name = "device_id")
    private Device exporter;

    @Column(name = "if_index")
    private Integer ifIndex;

    @Override
    public ConfigurationType getType() {
        return ConfigurationType.INTERFACE;
    }

    public Device getExporter() {
        return exporter;
    }

    /**
     * Returns the if_index column; the getter's name differs from the field's.
     */
    public Integer getInterface() {
        return ifIndex;
    }
}
