package rs.zendenix.icmynet.flow.aggregator.deduplication;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;

/**
 * <p>
 * Description: Utility class that encapsulates access to netflow deduplication
 * system properties
 */
public class DeduplicationConfigurationProvider {

    /**
     * Lookup failures are only logged here; callers always get a boolean back.
     */
    private static Logger logger = LogManager.getLogger(DeduplicationConfigurationProvider.class);

    /**
     * Returns a boolean value which states is the Netflow deduplication enabled.
     * A new entity manager is created for the lookup and closed afterwards.
     * 
     * @return true if the deduplication is enabled, false otherwise
     */
    public static boolean deduplicationEnabled() {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        SystemPropertiesManager sm = new SystemPropertiesManagerImpl();
        sm.setEm(em);
        // The default is taken first, so if the lookup throws, the method still returns the
        // configured default.
        Boolean deduplicationEnabled = FlowConfigurationDefaults.DEDUPLICATION.getDefaultValue();

        try {
            deduplicationEnabled = sm.getBooleanProperty("netflow", FlowConfigurationDefaults.DEDUPLICATION.getName());
        } catch (Exception e) {
            logger.error("Error while loading netflow deduplication configuration", e);
        } finally {
            // The entity manager is created per call and closed on both the success and the
            // failure path.
            em.close();
        }

        // An absent property comes back as null and falls back to the same default.
        if (deduplicationEnabled == null) {
            return FlowConfigurationDefaults.DEDUPLICATION.getDefaultValue();
        }

        return deduplicationEnabled;
    }
}
