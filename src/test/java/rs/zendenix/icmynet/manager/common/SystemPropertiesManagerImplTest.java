/*
 * Each test opens its own EntityManager and hands it to a fresh SystemPropertiesManagerImpl, so
 * the manager reads and writes through the same persistence context on which the test begins and
 * commits transactions. Every row the tests create is deleted in close before that EntityManager
 * is closed.
 */
package rs.zendenix.icmynet.manager.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.manager.EntityManagerProvider;

/**
 * Reads of framework.system_property through the persistence unit, and writes inside the
 * caller's transaction that replace a stored value.
 */
class SystemPropertiesManagerImplTest {

    /**
     * Every stored row uses this tag, so the delete in close removes exactly those rows. The
     * INSERT in readsStoredValuesAndNullForMissing spells the tag out literally and must be kept
     * in step with it.
     */
    private static final String TAG = "h4test";

    private EntityManager em;
    private SystemPropertiesManager manager;

    @BeforeEach
    void open() {
        em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        manager = new SystemPropertiesManagerImpl();
        manager.setEm(em);
    }

    @AfterEach
    void close() {
        // A native executeUpdate needs an active transaction, so the cleanup opens and commits one
        // of its own.
        em.getTransaction().begin();
        em.createNativeQuery("DELETE FROM framework.system_property WHERE tag = ?1").setParameter(1, TAG).executeUpdate();
        em.getTransaction().commit();
        em.close();
    }

    @Test
    void readsStoredValuesAndNullForMissing() {
        em.getTransaction().begin();
        em.createNativeQuery("INSERT INTO framework.system_property (tag, type, name, value) VALUES "
                + "('h4test', 'DOUBLE', 'SIZE', '50.5'), ('h4test', 'BOOLEAN', 'ON', 'true')").executeUpdate();
        em.getTransaction().commit();

        // The row holds the text '50.5' with the type DOUBLE, and the getter is expected to return
        // it as the number 50.5.
        assertEquals(50.5, manager.getDoubleProperty(TAG, "SIZE"));
        assertEquals(Boolean.TRUE, manager.getBooleanProperty(TAG, "ON"));
        // A name with no row gives null rather than a default or an exception, for the integer and
        // the text getters alike.
        assertNull(manager.getIntegerProperty(TAG, "MISSING"));
        assertNull(manager.getTextProperty(TAG, "MISSING"));
    }

    @Test
    void writesAndReplacesInCallersTransaction() {
        em.getTransaction().begin();
        // setSystemProperty does not commit by itself, so the writes are stored only because the
        // test wraps them in begin and commit.
        manager.setSystemProperty(TAG, "SERVICE_MIN_FREE_SPACE_MB", 2048);
        manager.setSystemProperty(TAG, "SERVICE_TMP_FOLDER", "/tmp/one");
        em.getTransaction().commit();
        em.getTransaction().begin();
        // Writing an existing tag and name again in a later transaction replaces the value: the
        // read below expects "/tmp/two", not "/tmp/one".
        manager.setSystemProperty(TAG, "SERVICE_TMP_FOLDER", "/tmp/two");
        em.getTransaction().commit();

        assertEquals(2048, manager.getIntegerProperty(TAG, "SERVICE_MIN_FREE_SPACE_MB"));
        assertEquals("/tmp/two", manager.getTextProperty(TAG, "SERVICE_TMP_FOLDER"));
        // Reads the type column directly to show that an int argument is stored with the type
        // INTEGER.
        assertEquals("INTEGER", em.createNativeQuery("SELECT type FROM framework.system_property WHERE tag = ?1 AND name = ?2")
                .setParameter(1, TAG).setParameter(2, "SERVICE_MIN_FREE_SPACE_MB").getSingleResult());
    }
}
