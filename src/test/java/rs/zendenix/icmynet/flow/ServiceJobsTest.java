/*
 * Starts one service for the class, then fires its Quartz jobs by key, either through fire() or
 * through the service's own notifications. Each test prepares Elasticsearch indices, database rows
 * or the colour cache, and after the job has run asserts what remains. fire registers a listener
 * before starting the job and waits for it to report the run. awaitBytes polls the exporter's
 * written byte total. Test data is deleted in finally blocks, and the device and performance rows
 * in stopService.
 */
package rs.zendenix.icmynet.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.zendenix.icmynet.manager.TestRows.insert;
import static rs.zendenix.icmynet.manager.TestRows.run;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.ElasticTrafficAggregator;
import rs.zendenix.icmynet.flow.dataremoval.ColorCacheCleanerJob;
import rs.zendenix.icmynet.flow.dataremoval.DeleteTrafficHelper;
import rs.zendenix.icmynet.flow.dataremoval.TrafficDataRemovalJob;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.flow.server.service.WhoisServiceAllowance;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.utility.Colors;

/**
 * The daily and on-demand jobs of the service started as FlowService does (collectors on ports of
 * this test, stored as "netflow" system properties), each fired by its Quartz key: roll-up,
 * clean-ups of netflow and raw-data indices and of the colour cache, removal of an exporter, and
 * the whois setting.
 */
class ServiceJobsTest {

    /**
     * Flows built by send go to this collector port.
     */
    private static final int NETFLOW_PORT = 26055;
    /**
     * Both the local address of the sending socket and the address of the Device used for removal.
     */
    private static final String EXPORTER = "127.0.0.1";
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    static Path home;
    private static ServiceRun service;
    private static RestClient elastic;
    /**
     * Rounded down to the minute, so 12:34:56.789 becomes 12:34:00.000. stopService then deletes
     * performance rows from that minute on.
     */
    private static Timestamp started;

    @BeforeAll
    static void startService() throws Exception {
        service = new ServiceRun(home, NETFLOW_PORT, 26343, 26514);
        // Removes a device row with this address left by an earlier run, before the service
        // starts.
        run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
        started = new Timestamp(System.currentTimeMillis() / 60000 * 60000);
        service.start();
        elastic = ElasticConnectionProvider.ecpInstance.getClient().getLowLevelClient();
    }

    @AfterAll
    static void stopService() throws Exception {
        service.stop();
        run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
        run("DELETE FROM netflow.performance WHERE time >= ?", started);
    }

    /** The job rolls yesterday's G1 up into G2 and the day before's G2 (rolled up then) into G3. */
    @Test
    void rollsUpADayOfG1IntoG2AndTheDayBeforeIntoG3() throws Exception {
        // ignore_unavailable lets deleting the five indices succeed when some do not exist.
        String indices = String.join(",", "netflow_g1_" + day(2), "netflow_g1_" + day(1), "netflow_g2_" + day(2),
                "netflow_g2_" + day(1), "netflow_g3_" + day(1)) + "?ignore_unavailable=true";
        LocalDate yesterday = LocalDate.now().minusDays(1);
        elastic("DELETE", "/" + indices, null);
        try {
            // The same four documents go into the G1 index of two days ago, then of yesterday.
            // Each string holds a time, a protocol and a byte count.
            for (int d = 2; d > 0; d--) {
                StringBuilder bulk = new StringBuilder();
                for (String document : new String[] { "10:05 6 100", "10:35 6 200", "14:05 6 400", "12:05 17 50" }) {
                    String[] v = document.split(" ");
                    bulk.append("{\"index\":{\"_index\":\"netflow_g1_" + day(d) + "\"}}\n").append(String.format("{\"index_tag\":\"ed_pr\","
                            + "\"exporter\":\"10.16.0.1\",\"tenant_id\":1,\"grain\":60,\"time\":\"%s %s:00.0\",\"protocol\":%s,"
                            + "\"byte\":%s,\"pack\":1,\"flow\":1}\n", LocalDate.now().minusDays(d), v[0], v[1], v[2]));
                }
                elastic("POST", "/_bulk?refresh=true", bulk.toString());
            }
            // Aggregates the day before yesterday directly, before the job runs.
            new ElasticTrafficAggregator().aggregateDataForDate(yesterday.minusDays(1));

            fire("AggregationScheduler", JobKey.jobKey("aggregator_elastic", "aggregation"), null);

            // Hourly G2 for yesterday: 10:05 and 10:35 go into 11:00 with 100 + 200 = 300, 14:05
            // into 15:00 with 400, and the UDP 12:05 into 13:00 with 50.
            assertEquals(Map.of("6 " + yesterday + " 11:00:00.0", 300L, "6 " + yesterday + " 15:00:00.0", 400L,
                    "17 " + yesterday + " 13:00:00.0", 50L), bytes("netflow_g2_" + day(1)));
            // Daily G3 for yesterday: TCP 100 + 200 + 400 = 700 and UDP 50, both at midnight.
            assertEquals(Map.of("6 " + yesterday + " 00:00:00.0", 700L, "17 " + yesterday + " 00:00:00.0", 50L),
                    bytes("netflow_g3_" + day(1)));
        } finally {
            elastic("DELETE", "/" + indices, null);
        }
    }

    /** (ElasticDatabaseCleanerJobTest deletes by the grains' days and the days limit.) */
    @Test
    void netflowCleanUpDeletesTheOldestDayOverTheSizeLimit() throws Exception {
        // The empty raw prefix makes the property names ELASTIC_MAX_SIZE_DAYS and
        // ELASTIC_MAX_SIZE_GB.
        cleanUp("AggregationScheduler", JobKey.jobKey("cleanup_elastic", "aggregation"), "netflow_g*", "",
                "netflow_g3_" + day(25), "netflow_g2_" + day(20));
    }

    @Test
    void rawDataCleanUpDeletesIndicesOlderThanTheDaysLimitThenTheOldestDayOverTheSizeLimit() throws Exception {
        // The prefix "RAW_" selects the raw-data limits. Only the 20-day-old index should survive.
        cleanUp("DataRemovalScheduler", JobKey.jobKey("cleanup_elastic_raw", "data_removal"), "raw_data*", "RAW_",
                "raw_data_" + day(40), "raw_data_" + day(25), "raw_data_" + day(20));
    }

    /**
     * With a days limit of 30 and a size limit that half of the next to last index covers, only the
     * last index is left: those before it are older than the days limit, the next to last is the
     * oldest day over the size limit.
     */
    private static void cleanUp(String scheduler, JobKey job, String pattern, String raw, String... indices) throws Exception {
        try {
            for (String index : indices) {
                // All indices are created empty, so their days in the names alone decide their
                // age.
                elastic("PUT", "/" + index, null);
            }
            StringBuilder bulk = new StringBuilder();
            // 2000 documents, each padded with a random UUID, make the next to last index the
            // large one.
            for (int i = 0; i < 2000; i++) {
                bulk.append("{\"index\":{}}\n{\"pad\":\"").append(UUID.randomUUID()).append("\"}\n");
            }
            String big = indices[indices.length - 2];
            elastic("POST", "/" + big + "/_bulk?refresh=true", bulk.toString());
            // The flush makes the store sizes read below include the documents just written.
            elastic("POST", "/" + pattern + "/_flush", null);
            long total = elastic("GET", "/" + pattern + "/_stats/store", null).at("/_all/total/store/size_in_bytes").asLong();
            long bigSize = elastic("GET", "/" + big + "/_stats/store", null).at("/_all/total/store/size_in_bytes").asLong();
            service.store("ELASTICSEARCH", true);
            service.store("ELASTIC_DISK_RAW", 0);
            service.store("ELASTIC_MAX_SIZE_" + raw + "DAYS", 30);
            // The limit is the total size minus half the large index. Example: a total of 10 MB
            // with an 8 MB index gives a 6 MB limit, which only deleting that index meets.
            service.store("ELASTIC_MAX_SIZE_" + raw + "GB", (total - bigSize / 2) / (1024.0 * 1024 * 1024));

            fire(scheduler, job, null);

            for (int i = 0; i < indices.length; i++) {
                int status = elastic.performRequest(new Request("HEAD", "/" + indices[i])).getStatusLine().getStatusCode();
                // A HEAD status of 200 means the index still exists, which only the last index
                // may.
                assertEquals(i == indices.length - 1, status == 200, indices[i]);
            }
        } finally {
            elastic("DELETE", "/" + String.join(",", indices) + "?ignore_unavailable=true", null);
        }
    }

    @Test
    void colourCacheCleanerDropsEntriesUnusedForHalfAnHour() throws Exception {
        Map<String, Long> cache = Colors.getInstance().getColorCacheMap();
        // One minute past the inactivity interval. The second entry is fresh.
        cache.put("exporter16001", System.currentTimeMillis() - ColorCacheCleanerJob.INACTIVE_INTERVAL - 60000);
        cache.put("exporter16002", System.currentTimeMillis());
        try {
            fire("UtilityQuartzScheduler", JobKey.jobKey(ColorCacheCleanerJob.JOB_NAME, ColorCacheCleanerJob.JOB_GROUP_NAME), null);

            assertFalse(cache.containsKey("exporter16001"));
            assertTrue(cache.containsKey("exporter16002"));
        } finally {
            // Removes both entries whether or not the job ran.
            cache.keySet().removeIf(key -> key.startsWith("exporter1600"));
        }
    }

    /**
     * Removal as its caller runs it: notifyOnExporterRemove, the traffic removal job, the device row
     * deleted, notifyOnExporterRemovalDone; the flow sent in between is never counted.
     */
    @Test
    void removedExportersFlowsAndRowsAreGoneUntilRemovalIsDone() throws Exception {
        TriggerKey writerNow = TriggerKey.triggerKey("writer_h16", "aggregation");
        // Starts the exporter's ed_to sum from zero.
        elastic("POST", "/netflow_g1_*/_delete_by_query?refresh=true&conflicts=proceed&allow_no_indices=true",
                "{\"query\":{\"term\":{\"exporter\":\"" + EXPORTER + "\"}}}");
        scheduler("AggregationScheduler").scheduleJob(TriggerBuilder.newTrigger().withIdentity(writerNow)
                .forJob(JobKey.jobKey("writer", "aggregation")).startNow()
                .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(2)).build());
        // The Device is built in memory. Only its name and address are set.
        Device device = new Device();
        device.setName("exporter h16");
        device.setIpAddress(IPAddressFactory.createAddress(EXPORTER));
        try {
            send(1000);
            assertEquals(1000, awaitBytes(1000));
            // A g3 row for the removal job to delete. The count below proves it is gone.
            run("INSERT INTO netflow.exporter_device_total_g3 (time, exporter) VALUES (?, CAST(? AS inet))",
                    new Timestamp(System.currentTimeMillis()), EXPORTER);

            // From this notification until the removal is done, flows from this exporter are not
            // counted. The 2000-byte flow is sent in that window.
            ServiceController.get().notifyOnExporterRemove(device);
            send(2000);
            TrafficDataRemovalJob.JobInputData input = new TrafficDataRemovalJob.JobInputData();
            input.setExporter(device);
            input.setTablesToDelete(DeleteTrafficHelper.ALL_DATA_TABLES);
            fire("DataRemovalScheduler", JobKey.jobKey(TrafficDataRemovalJob.JOB_NAME, "data_removal"), JobBuilder
                    .newJob(TrafficDataRemovalJob.class).usingJobData(new JobDataMap(Map.of(TrafficDataRemovalJob.INPUT_DATA, input))));
            // The device row is deleted after the job, as the caller of the removal does.
            run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
            assertEquals(0L, ((Number) insert("SELECT count(*) FROM netflow.exporter_device_total_g3 WHERE exporter = CAST(? AS inet)",
                    EXPORTER)).longValue());
            // Waits 3 s, longer than one writer period of 2 s, so the 2000 bytes would have been
            // written if they had been counted.
            Thread.sleep(3000);
            assertEquals(1000, awaitBytes(1000));

            ServiceController.get().notifyOnExporterRemovalDone(device);
            send(4000);
            // 1000 + 4000 = 5000. The 2000 sent during removal is never counted.
            assertEquals(5000, awaitBytes(5000));
        } finally {
            scheduler("AggregationScheduler").unscheduleJob(writerNow);
        }
    }

    @Test
    void whoisSettingIsReadAgainOnItsNotification() throws Exception {
        try {
            service.store("SHOULD_LOOKUP", true);
            // The stored value has no effect before its notification.
            assertFalse(WhoisServiceAllowance.getInstance().isAllowedWhois());
            ServiceController.get().notifyOnConfigurationChange(ObservationType.SHOULD_WHOIS);
            assertTrue(WhoisServiceAllowance.getInstance().isAllowedWhois());
        } finally {
            // The stored property is deleted and the deletion announced, which returns the
            // allowance to its earlier state.
            run("DELETE FROM framework.system_property WHERE tag = 'netflow' AND name = 'SHOULD_LOOKUP'");
            ServiceController.get().notifyOnConfigurationChange(ObservationType.SHOULD_WHOIS);
        }
    }

    private static String day(int daysAgo) {
        // BASIC_ISO_DATE, the yyyyMMdd form that the index names use.
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static Scheduler scheduler(String name) throws Exception {
        return SchedulerRepository.getInstance().lookup(name);
    }

    /** Runs the job of the key now (added first when a new job is given) and waits until it has run. */
    private static void fire(String schedulerName, JobKey key, JobBuilder newJob) throws Exception {
        Scheduler scheduler = scheduler(schedulerName);
        CountDownLatch done = new CountDownLatch(1);
        // The listener is added before the job starts, so the run cannot end unseen. KeyMatcher
        // limits it to this key.
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                // The name includes the key, so the removeJobListener call in finally removes
                // exactly this listener.
                return "h16 " + key;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                done.countDown();
            }
        }, KeyMatcher.keyEquals(key));
        try {
            if (newJob != null) {
                // A given job is stored under the key with a trigger that starts now. Otherwise
                // triggerJob runs the job that the scheduler already holds.
                scheduler.scheduleJob(newJob.withIdentity(key).build(), TriggerBuilder.newTrigger().startNow().build());
            } else {
                scheduler.triggerJob(key);
            }
            assertTrue(done.await(60, TimeUnit.SECONDS), key + " did not run");
        } finally {
            scheduler.getListenerManager().removeJobListener("h16 " + key);
        }
    }

    /** One NetFlow v5 datagram from 127.0.0.1 of one TCP flow with these bytes. */
    private static void send(int bytes) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(24 + 48);
        // Version 5 header with one record, uptime 5000, the current seconds, and a flow sequence
        // of 1.
        b.putShort((short) 5).putShort((short) 1).putInt(5000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1).putInt(0);
        b.put(new byte[] { 10, 16, 0, 1, 10, 16, 0, 2, 0, 0, 0, 0, 0, 1, 0, 2 }).putInt(10).putInt(bytes).putInt(1000).putInt(2000)
                .putShort((short) 40000).putShort((short) 443).put(new byte[] { 0, 0, 6, 0 }).putInt(0).putInt(0);
        InetAddress address = InetAddress.getByName(EXPORTER);
        try (DatagramSocket sender = new DatagramSocket(0, address)) {
            sender.send(new DatagramPacket(b.array(), b.array().length, address, NETFLOW_PORT));
        }
    }

    /** The exporter's written total bytes once they reach the expected sum (waiting up to 60 s). */
    private static long awaitBytes(long expected) throws Exception {
        // Up to 61 tries, one second apart. After the last one the sum is returned even if it does
        // not match, so the caller's assertion shows it.
        for (int i = 0;; i++, Thread.sleep(1000)) {
            elastic("POST", "/netflow_g1_*/_refresh?allow_no_indices=true", null);
            Request search = new Request("POST", "/netflow_g1_*/_search?allow_no_indices=true");
            // no sum while the writer's first document creates the day's index (503: no shard started yet)
            search.addParameter("ignore", "503");
            search.setJsonEntity("{\"size\":0,\"query\":{\"bool\":{\"filter\":["
                    + "{\"term\":{\"index_tag\":\"ed_to\"}},{\"term\":{\"exporter\":\"" + EXPORTER + "\"}}]}},"
                    + "\"aggs\":{\"bytes\":{\"sum\":{\"field\":\"byte\"}}}}");
            // Without an aggregation, for instance after an ignored 503, the missing node reads as
            // 0.
            long sum = JSON.readTree(elastic.performRequest(search).getEntity().getContent()).at("/aggregations/bytes/value").asLong();
            if (sum == expected || i == 60) {
                return sum;
            }
        }
    }

    /** The documents' bytes by "protocol time" (one document each). */
    private static Map<String, Long> bytes(String index) throws Exception {
        Map<String, Long> bytes = new TreeMap<>();
        elastic("POST", "/" + index + "/_refresh", null);
        for (JsonNode hit : elastic("GET", "/" + index + "/_search?size=100", null).at("/hits/hits")) {
            String key = hit.at("/_source/protocol").asInt() + " " + hit.at("/_source/time").asText();
            // A non-null return from put means a second document with the same protocol and time.
            assertNull(bytes.put(key, hit.at("/_source/byte").asLong()), "second document of " + key + " in " + index);
        }
        return bytes;
    }

    private static JsonNode elastic(String method, String endpoint, String body) throws Exception {
        Request request = new Request(method, endpoint);
        if (body != null) {
            request.setJsonEntity(body);
        }
        // The response body is parsed as JSON for callers that read fields from it.
        return JSON.readTree(elastic.performRequest(request).getEntity().getContent());
    }
}
