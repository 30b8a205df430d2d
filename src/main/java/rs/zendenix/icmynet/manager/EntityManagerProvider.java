package rs.zendenix.icmynet.manager;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the program's one EntityManagerFactory (persistence unit "flow" of META-INF/persistence.xml,
 * RESOURCE_LOCAL). The factory is built on first use with the database URL, user and password of the
 * settings (flow.db.url, flow.db.user, flow.db.password).
 */
public final class EntityManagerProvider {

    private static final Logger logger = LogManager.getLogger(EntityManagerProvider.class);

    public static final String PERSISTENCE_UNIT = "flow";

    public static final EntityManagerProvider empInstance = new EntityManagerProvider();

    private EntityManagerFactory emf;

    private EntityManagerProvider() {
    }

    /**
     * @return the factory, created on the first call; callers create, use and close their own
     *         EntityManager and open its transactions themselves
     */
    public synchronized EntityManagerFactory getEmf() {
        if (emf == null || !emf.isOpen()) {
            Map<String, String> properties = new HashMap<>();
            properties.put("javax.persistence.jdbc.url", Settings.get(Settings.DB_URL));
            properties.put("javax.persistence.jdbc.user", Settings.get(Settings.DB_USER));
            properties.put("javax.persistence.jdbc.password", Settings.get(Settings.DB_PASSWORD));
            logger.info("Opening persistence unit " + PERSISTENCE_UNIT + " on " + Settings.get(Settings.DB_URL));
            emf = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, properties);
        }
        return emf;
    }
}
