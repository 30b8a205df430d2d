package rs.zendenix.icmynet.manager.netflow.dataremoval;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Deletes stored traffic of one exporter from traffic tables. Each table is named by its entity
 * class; a delete on its master table also removes the rows of every weekly partition. The caller
 * owns the transaction.
 */
public class DeleteTrafficManager {

    private static final Logger logger = LogManager.getLogger(DeleteTrafficManager.class);

    /**
     * The column every exporter and interface traffic table names its exporter with.
     */
    private static final String EXPORTER_ATTRIBUTE = "exporter";

    private EntityManager em;

    public void setEm(EntityManager em) {
        this.em = em;
    }

    /**
     * Deletes the rows of the given exporter from the table of each given class.
     *
     * @return the number of rows deleted, summed over the tables
     * @throws IllegalArgumentException when a class is not a mapped traffic table with an exporter
     *         column (pattern and user traffic has none)
     */
    public long deleteTrafficForExporter(IPAddress exporter, List<Class<? extends CommonEntity>> tables) {
        long total = 0;
        for (Class<? extends CommonEntity> entity : tables) {
            try {
                em.getMetamodel().entity(entity).getAttribute(EXPORTER_ATTRIBUTE);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(entity.getSimpleName() + " is no traffic table with an exporter", e);
            }
            Table table = entity.getAnnotation(Table.class);
            // The exporter column is inet; the address travels as text and is cast there.
            int deleted = em.createNativeQuery("DELETE FROM " + table.schema() + "." + table.name()
                    + " WHERE " + EXPORTER_ATTRIBUTE + " = CAST(?1 AS inet)")
                    .setParameter(1, exporter.toString())
                    .executeUpdate();
            logger.debug("Deleted " + deleted + " rows of exporter " + exporter + " from " + table.name());
            total += deleted;
        }
        return total;
    }
}
