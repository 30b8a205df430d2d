/*
 * Rows whose configuration_type is EXPORTER load as this subclass, with the exporter joined
 * through device_id; getType returns EXPORTER, matching the discriminator the row is stored under.
 */
package rs.zendenix.icmynet.model.netflow.conf;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.zendenix.icmynet.model.device.Device;

/**
 * Counter configuration of one exporter.
 */
@Entity
@DiscriminatorValue("EXPORTER")
public class ExporterCounterConfiguration extends CounterConfiguration {

    /**
     * Many to one, so several configuration rows may share one device.
     */
    @ManyToOne
    @JoinColumn(name = "device_id")
    private Device exporter;

    @Override
    public ConfigurationType getType() {
        return ConfigurationType.EXPORTER;
    }

    public Device getExporter() {
        return exporter;
    }
}
