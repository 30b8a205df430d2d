/*
 * Every typed getter goes through getTextProperty and both setters go through store, so one SELECT
 * and one upsert carry all traffic; setEm must be called first, as the entity manager starts null.
 */
package rs.zendenix.icmynet.manager.common;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * SystemPropertiesManager on the EntityManager given with setEm. A value is stored as text with
 * its type (BOOLEAN, INTEGER, DOUBLE or TEXT); a getter parses the text, whatever type it was
 * stored with, and throws NumberFormatException when it is no number.
 */
public class SystemPropertiesManagerImpl implements SystemPropertiesManager {

    /**
     * When several rows match, only the first one returned is used.
     */
    private static final String SELECT = "SELECT value FROM framework.system_property WHERE tag = ?1 AND name = ?2";

    /**
     * On a clash of tag and name, the stored row takes the new type and value; PostgreSQL needs a
     * unique index on (tag, name) for this ON CONFLICT target.
     */
    private static final String UPSERT = "INSERT INTO framework.system_property (tag, name, type, value) VALUES (?1, ?2, ?3, CAST(?4 AS TEXT)) "
            + "ON CONFLICT (tag, name) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value";

    private EntityManager em;

    @Override
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Override
    public Boolean getBooleanProperty(String tag, String name) {
        String value = getTextProperty(tag, name);
        // Boolean.valueOf never throws: any text other than true, ignoring case, such as yes,
        // gives false.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    @Override
    public Integer getIntegerProperty(String tag, String name) {
        String value = getTextProperty(tag, name);
        return value == null ? null : Integer.valueOf(value.trim());
    }

    @Override
    public Double getDoubleProperty(String tag, String name) {
        String value = getTextProperty(tag, name);
        return value == null ? null : Double.valueOf(value.trim());
    }

    @Override
    public String getTextProperty(String tag, String name) {
        List<?> values = em.createNativeQuery(SELECT).setParameter(1, tag).setParameter(2, name).getResultList();
        return values.isEmpty() ? null : (String) values.get(0);
    }

    @Override
    public void setSystemProperty(String tag, String name, String value) {
        store(tag, name, "TEXT", value);
    }

    @Override
    public void setSystemProperty(String tag, String name, int value) {
        // For example, -7 is stored as the text -7 labelled INTEGER.
        store(tag, name, "INTEGER", Integer.toString(value));
    }

    /**
     * executeUpdate needs an active transaction, which this method never opens.
     */
    private void store(String tag, String name, String type, String value) {
        em.createNativeQuery(UPSERT).setParameter(1, tag).setParameter(2, name).setParameter(3, type)
                .setParameter(4, value).executeUpdate();
    }
}
