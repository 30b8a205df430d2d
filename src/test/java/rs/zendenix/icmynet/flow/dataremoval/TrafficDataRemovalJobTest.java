/*
 * Runs TrafficDataRemovalJob through the aggregation Quartz scheduler against PostgreSQL tables
 * reached with the connection data from Settings. Before each test, one row per exporter goes into
 * the current weekly g1 partitions of two tables and into one g3 master table, three rows per
 * exporter. runRemoval schedules the job for the removed exporter and waits for a listener to
 * report that it ran, and rows counts what is left. After each test the scheduler is shut down and
 * the rows of both exporters are deleted.
 */
package rs.zendenix.icmynet.flow.dataremoval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.TriggerBuilder;
import org.quartz.listeners.JobListenerSupport;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.persistance.PartitionManager;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.CommonEntity;
import rs.zendenix.icmynet.model.netflow.patterns.PatternSubnetHostG1;

/**
 * The removal job, triggered with its JobInputData, deletes the traffic of the removed exporter from
 * the weekly partitions and the masters of the given tables and leaves the traffic of the others.
 */
class TrafficDataRemovalJobTest {

    /**
     * The job is told to remove this exporter. KEPT is a second exporter whose three rows must
     * survive.
     */
    private static final String REMOVED = "10.250.0.1";
    private static final String KEPT = "10.250.0.2";

    /**
     * Set in storeTraffic and reused by rows and cleanUp, so all three use the same partition
     * names.
     */
    private String[] tables;

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(Settings.get(Settings.DB_URL), Settings.get(Settings.DB_USER),
                Settings.get(Settings.DB_PASSWORD));
    }

    @BeforeEach
    void storeTraffic() throws Exception {
        try (Connection c = connect()) {
            // The suffix for the current date picks the weekly partition the rows land in. The g3
            // master table takes no suffix.
            String suffix = new PartitionManager(c).getPartitionSuffix(new Date());
            tables = new String[] { "netflow.exporter_device_total_g1_" + suffix,
                    "netflow.exporter_interface_host_g1_" + suffix, "netflow.exporter_device_as_g3" };
            for (String table : tables) {
                // The table name is concatenated because it cannot be bound as a parameter. The
                // exporter is bound as a string and cast to inet in SQL.
                try (PreparedStatement s = c.prepareStatement("INSERT INTO " + table + " (time, exporter) VALUES (?, CAST(? AS inet))")) {
                    for (String exporter : new String[] { REMOVED, KEPT }) {
                        s.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                        s.setString(2, exporter);
                        s.executeUpdate();
                    }
                }
            }
        }
    }

    @AfterEach
    void cleanUp() throws Exception {
        // Shutting down here means the next test gets a freshly started scheduler from
        // AggregationScheduler.get().
        AggregationScheduler.get().shutdown();
        try (Connection c = connect()) {
            for (String table : tables) {
                try (PreparedStatement s = c.prepareStatement("DELETE FROM " + table + " WHERE exporter IN (CAST(? AS inet), CAST(? AS inet))")) {
                    s.setString(1, REMOVED);
                    s.setString(2, KEPT);
                    s.executeUpdate();
                }
            }
        }
    }

    private static void runRemoval(List<Class<? extends CommonEntity>> tablesToDelete) throws Exception {
        Device exporter = new Device();
        exporter.setName("removed exporter");
        exporter.setIpAddress(IPAddressFactory.createAddress(REMOVED));
        TrafficDataRemovalJob.JobInputData input = new TrafficDataRemovalJob.JobInputData();
        input.setExporter(exporter);
        input.setTablesToDelete(tablesToDelete);
        JobDataMap data = new JobDataMap();
        data.put(TrafficDataRemovalJob.INPUT_DATA, input);

        // The job name sits in a group used only by this test, and the trigger starts the job at
        // once.
        JobKey key = JobKey.jobKey(TrafficDataRemovalJob.JOB_NAME, "data_removal_test");
        CountDownLatch done = new CountDownLatch(1);
        // Quartz calls jobWasExecuted after the job returns, whether or not it threw. The wait
        // therefore ends even when the removal fails, as in the rollback test.
        AggregationScheduler.get().scheduler().getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "removal_done";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                done.countDown();
            }
        });
        AggregationScheduler.get().scheduler().scheduleJob(JobBuilder.newJob(TrafficDataRemovalJob.class)
                .withIdentity(key).usingJobData(data).build(),
                TriggerBuilder.newTrigger().startNow().build());
        // Fails the test if no job has finished within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS), "removal job did not run");
    }

    /**
     * Sums the exporter's rows over all three tables. storeTraffic puts one row in each, so 3
     * means nothing was removed and 0 means every row was.
     */
    private int rows(String exporter) throws Exception {
        int count = 0;
        try (Connection c = connect()) {
            for (String table : tables) {
                try (PreparedStatement s = c.prepareStatement("SELECT count(*) FROM " + table + " WHERE exporter = CAST(? AS inet)")) {
                    s.setString(1, exporter);
                    try (ResultSet r = s.executeQuery()) {
                        r.next();
                        count += r.getInt(1);
                    }
                }
            }
        }
        return count;
    }

    @Test
    void removesOnlyTheRemovedExportersTraffic() throws Exception {
        // Passes ALL_DATA_TABLES. The removed exporter must end with 0 rows, and the kept one with
        // all 3.
        runRemoval(DeleteTrafficHelper.ALL_DATA_TABLES);

        assertEquals(0, rows(REMOVED));
        assertEquals(3, rows(KEPT));
    }

    @Test
    void tableWithoutExporterRollsBackTheWholeRemoval() throws Exception {
        // Copies the exporter tables into a mutable list and adds PatternSubnetHostG1. The removed
        // exporter keeping all 3 rows shows that the failure on that table also undid the deletes
        // in the other tables.
        List<Class<? extends CommonEntity>> tablesToDelete = new ArrayList<>(DeleteTrafficHelper.EXPORTER_DATA_TABLES);
        tablesToDelete.add(PatternSubnetHostG1.class);
        runRemoval(tablesToDelete);

        assertEquals(3, rows(REMOVED));
    }
}
