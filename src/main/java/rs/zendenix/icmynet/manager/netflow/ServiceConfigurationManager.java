package rs.zendenix.icmynet.manager.netflow;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.netflow.conf.ConfigurationType;
import rs.zendenix.icmynet.model.netflow.conf.CounterConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.DefaultConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.ExporterSampleRatio;

/**
 * Reads the flow service's configuration: exporter sample ratios and counter configurations.
 */
public interface ServiceConfigurationManager {

    void setEm(EntityManager em);

    List<ExporterSampleRatio> getAllSampleRatios();

    /**
     * @return the configurations of single elements (exporters, interfaces, patterns, ...)
     */
    List<CounterConfiguration> getCounterConfigurations();

    /**
     * @return the default configuration of the type, or null when none is stored
     */
    DefaultConfiguration getDefaultCounterConfiguration(ConfigurationType type);
}
