/*
 * Triggers PerformancePersistanceJob on the aggregation scheduler with its input and its
 * aggregation time in the trigger's job data, then polls the performance table over plain JDBC
 * until the row for that time appears. The job is added as a durable job with no trigger of its
 * own, so it runs only when triggerJob fires it. Cleanup shuts the scheduler down and deletes the
 * row by its time.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;

import rs.zendenix.icmynet.flow.aggregator.persistance.PerformancePersistanceJob.PerformanceJobInputData;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.manager.Settings;

/**
 * The performance job, triggered on the aggregation scheduler with its input in the job data map
 * as the aggregator does, writes its row into netflow.performance over the ConnectionJob's
 * connection.
 */
class PerformancePersistanceJobTest {

    /**
     * A fixed time that identifies the test's row for both the lookup and the delete.
     */
    private static final Timestamp TIME = Timestamp.valueOf("2001-02-03 04:05:00");

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(Settings.get(Settings.DB_URL), Settings.get(Settings.DB_USER),
                Settings.get(Settings.DB_PASSWORD));
    }

    @AfterEach
    void cleanUp() throws Exception {
        AggregationScheduler.get().shutdown();
        try (Connection c = connect(); PreparedStatement s = c.prepareStatement("DELETE FROM netflow.performance WHERE time = ?")) {
            s.setTimestamp(1, TIME);
            s.executeUpdate();
        }
    }

    @Test
    void triggeredJobStoresItsRow() throws Exception {
        JobKey key = JobKey.jobKey("performance_test", "aggregation_test");
        AggregationScheduler.get().scheduler()
                .addJob(JobBuilder.newJob(PerformancePersistanceJob.class).withIdentity(key).storeDurably().build(), false);
        PerformanceJobInputData input = new PerformanceJobInputData();
        input.setPackets(1234);
        input.setStored(99);
        input.setEmailSendTime(7);
        JobDataMap data = new JobDataMap();
        data.put(PerformanceJobInputData.MAP_KEY, input);
        // The aggregation time goes in as a Date under its own key and should become the row's
        // time column.
        data.put("aggregationTime", new Date(TIME.getTime()));
        // triggerJob returns before the job has run, hence the polling below.
        AggregationScheduler.get().scheduler().triggerJob(key, data);

        try (Connection c = connect();
                PreparedStatement s = c.prepareStatement("SELECT packets, stored, email, heap FROM netflow.performance WHERE time = ?")) {
            s.setTimestamp(1, TIME);
            // Up to 100 queries 100 ms apart, about 10 s in all, returning as soon as the row
            // appears.
            for (int i = 0; i < 100; i++) {
                try (ResultSet r = s.executeQuery()) {
                    if (r.next()) {
                        assertEquals(1234, r.getLong(1));
                        assertEquals(99, r.getLong(2));
                        assertEquals(7, r.getLong(3));
                        // The job fills the heap column by itself, so only a positive value is
                        // checked.
                        assertTrue(r.getLong(4) > 0);
                        return;
                    }
                }
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no performance row within 10 s");
    }
}
