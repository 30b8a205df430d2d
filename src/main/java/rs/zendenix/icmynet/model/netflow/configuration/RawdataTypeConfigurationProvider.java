package rs.zendenix.icmynet.model.netflow.configuration;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;

/**
 * Where raw traffic goes, read once from the system property RAWDATA_TYPE (tag "netflow"):
 * "elastic" (the default, also after a failed read) or "postgres", with which the service
 * discards raw traffic.
 */
public final class RawdataTypeConfigurationProvider {

    private static final Logger logger = LogManager.getLogger(RawdataTypeConfigurationProvider.class);

    private static RawdataTypeConfigurationProvider instance;

    private final String rawdataType;

    private RawdataTypeConfigurationProvider() {
        String stored = null;
        try {
            EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
            try {
                SystemPropertiesManager properties = new SystemPropertiesManagerImpl();
                properties.setEm(em);
                stored = properties.getTextProperty("netflow", FlowConfigurationDefaults.RAWDATA_TYPE.getName());
            } finally {
                em.close();
            }
        } catch (Exception e) {
            logger.warn("Could not read the raw data type, using the default", e);
        }
        rawdataType = stored == null ? FlowConfigurationDefaults.RAWDATA_TYPE.getDefaultValue() : stored.trim();
    }

    public static synchronized RawdataTypeConfigurationProvider getInstance() {
        if (instance == null) {
            instance = new RawdataTypeConfigurationProvider();
        }
        return instance;
    }

    /**
     * @return "elastic" or "postgres" (never null)
     */
    public String getRawdataType() {
        return rawdataType;
    }
}
