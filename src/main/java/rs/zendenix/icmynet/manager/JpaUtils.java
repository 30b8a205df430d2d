package rs.zendenix.icmynet.manager;

import org.hibernate.Hibernate;

/**
 * Helpers for entities loaded through JPA.
 */
public final class JpaUtils {

    private JpaUtils() {
    }

    /**
     * @return the entity itself when it is no Hibernate proxy, else the object behind the proxy
     *         (loaded now when it was not yet); null for null
     */
    @SuppressWarnings("unchecked")
    public static <T> T removeProxiesFor(T entity) {
        return (T) Hibernate.unproxy(entity);
    }
}
