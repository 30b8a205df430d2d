package rs.zendenix.icmynet.model.netflow.configuration;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;

/**
 * The aggregation period in minutes, 1 or 5, read once from the system property
 * AGGREGATION_INTERVAL (tag "netflow"). Any stored value other than 5, a missing one or a failed
 * read gives 1. A change takes effect when the program starts again.
 */
public final class AggregationIntervalConfigurationProvider {

    private static final Logger logger = LogManager.getLogger(AggregationIntervalConfigurationProvider.class);

    private static AggregationIntervalConfigurationProvider instance;

    private final int aggregationInterval;

    private AggregationIntervalConfigurationProvider() {
        Integer stored = null;
        try {
            EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
            try {
                SystemPropertiesManager properties = new SystemPropertiesManagerImpl();
                properties.setEm(em);
                stored = properties.getIntegerProperty("netflow", FlowConfigurationDefaults.AGGREGATION_INTERVAL.getName());
            } finally {
                em.close();
            }
        } catch (Exception e) {
            logger.warn("Could not read the aggregation interval, using the default", e);
        }
        if (stored == null) {
            stored = FlowConfigurationDefaults.AGGREGATION_INTERVAL.getDefaultValue();
        }
        aggregationInterval = stored == 5 ? 5 : 1;
        logger.info("Aggregation interval: " + aggregationInterval + " min");
    }

    public static synchronized AggregationIntervalConfigurationProvider getInstance() {
        if (instance == null) {
            instance = new AggregationIntervalConfigurationProvider();
        }
        return instance;
    }

    /**
     * @return minutes per aggregation period, 1 or 5
     */
    public int getAggregationInterval() {
        return aggregationInterval;
    }
}
