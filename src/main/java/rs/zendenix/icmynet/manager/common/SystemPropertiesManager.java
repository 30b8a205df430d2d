package rs.zendenix.icmynet.manager.common;

import javax.persistence.EntityManager;

/**
 * Reads and writes the program's configuration values (table framework.system_property), each
 * named by a tag (the module, e.g. "netflow") and a name.
 */
public interface SystemPropertiesManager {

    void setEm(EntityManager em);

    /**
     * @return the value, or null when no such property is stored
     */
    Boolean getBooleanProperty(String tag, String name);

    /**
     * @return the value, or null when no such property is stored
     */
    Integer getIntegerProperty(String tag, String name);

    /**
     * @return the value, or null when no such property is stored
     */
    Double getDoubleProperty(String tag, String name);

    /**
     * @return the value, or null when no such property is stored
     */
    String getTextProperty(String tag, String name);

    /**
     * Stores a text value, replacing the one stored under tag and name. The caller opens and
     * commits the transaction.
     */
    void setSystemProperty(String tag, String name, String value);

    /**
     * Stores an integer value, replacing the one stored under tag and name. The caller opens and
     * commits the transaction.
     */
    void setSystemProperty(String tag, String name, int value);
}
