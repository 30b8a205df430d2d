package rs.zendenix.icmynet.manager;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Stores and removes the rows a test needs: one native statement (values as parameters) in a
 * transaction of its own.
 */
public final class TestRows {

    private TestRows() {
    }

    /**
     * @return the statement's single result (the id of an INSERT ... RETURNING id)
     */
    public static Object insert(String sql, Object... values) {
        return execute(true, sql, values);
    }

    public static void run(String sql, Object... values) {
        execute(false, sql, values);
    }

    private static Object execute(boolean result, String sql, Object... values) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            em.getTransaction().begin();
            Query query = em.createNativeQuery(sql);
            for (int i = 0; i < values.length; i++) {
                query.setParameter(i + 1, values[i]);
            }
            Object value = result ? query.getSingleResult() : query.executeUpdate();
            em.getTransaction().commit();
            return value;
        } finally {
            em.close();
        }
    }
}
