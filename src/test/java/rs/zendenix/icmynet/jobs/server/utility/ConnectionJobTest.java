package rs.zendenix.icmynet.jobs.server.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;

/**
 * A job whose obtainConnection fails after the base class connected (as TrafficWriter does when
 * Elasticsearch is down) still runs, without a connection; everything it was given is closed after.
 */
class ConnectionJobTest {

    static class FailingCheckJob extends ConnectionJob {
        Connection opened;
        Connection seen;
        EntityManager seenEm;

        @Override
        protected void obtainConnection() throws Exception {
            super.obtainConnection();
            opened = connection;
            throw new Exception("check failed");
        }

        @Override
        public void executeJob(JobExecutionContext context) {
            seen = connection;
            seenEm = em;
        }
    }

    @Test
    void failedObtainRunsJobWithoutConnection() throws Exception {
        FailingCheckJob job = new FailingCheckJob();
        job.execute(null);

        assertNull(job.seen);
        assertNotNull(job.seenEm);
        assertTrue(job.opened.isClosed());
        assertFalse(job.seenEm.isOpen());
    }
}
