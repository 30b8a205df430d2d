package rs.zendenix.icmynet.jobs.server.utility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.Settings;

/**
 * A Quartz job that works on the database. Each execution opens an EntityManager and a JDBC
 * connection (auto-commit, from the same settings as the persistence unit), runs executeJob and
 * closes both. When the connection cannot be obtained, executeJob still runs with a null
 * connection. An EntityManager given to the job before it runs is used and left open.
 */
public abstract class ConnectionJob implements Job {

    private static final Logger logger = LogManager.getLogger(ConnectionJob.class);

    protected Connection connection;

    protected EntityManager em;

    public abstract void executeJob(JobExecutionContext context);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        boolean ownEm = em == null;
        try {
            if (ownEm) {
                try {
                    em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
                } catch (RuntimeException e) {
                    logger.error("Could not open an entity manager", e);
                }
            }
            try {
                obtainConnection();
            } catch (Exception e) {
                logger.error("Could not obtain a database connection for " + getClass().getSimpleName(), e);
                closeConnection();
            }
            executeJob(context);
        } finally {
            closeConnection();
            if (ownEm && em != null) {
                if (em.isOpen()) {
                    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                    em.close();
                }
                em = null;
            }
        }
    }

    /**
     * Opens the JDBC connection. Subclasses may check more after calling this; an exception leaves
     * the job without a connection.
     */
    protected void obtainConnection() throws Exception {
        connection = DriverManager.getConnection(Settings.get(Settings.DB_URL), Settings.get(Settings.DB_USER),
                Settings.get(Settings.DB_PASSWORD));
        connection.setAutoCommit(true);
    }

    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Could not close the database connection", e);
            }
            connection = null;
        }
    }
}
