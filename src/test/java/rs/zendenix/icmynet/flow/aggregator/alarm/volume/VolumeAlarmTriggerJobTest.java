/*
 * Tests VolumeAlarmTriggerJob against volume alarms stored in the database and counters of pattern
 * 4242 indexed into daily netflow_g1_ indices. Each test uses the field's alarm, creates any
 * missing daily indices, indexes a counter two minutes before the aggregation time, runs the job
 * through a context backed by a plain JobDataMap, and then checks the job's JobOutputData and the
 * stored event. Cleanup removes the pattern's documents, only those indices this test created, and
 * the alarm.
 */
package rs.zendenix.icmynet.flow.aggregator.alarm.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobDataMap;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticSettingsManager;
import rs.zendenix.icmynet.flow.aggregator.alarm.AlarmTestData;
import rs.zendenix.icmynet.manager.TestRows;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmPeriod;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

/**
 * VolumeAlarmTriggerJob over a stored volume alarm and the counters of pattern 4242 in the
 * Elasticsearch of the settings (the stand-in).
 */
class VolumeAlarmTriggerJobTest {

    /**
     * Builds the day suffix of the index names in UTC, e.g. netflow_g1_20240131.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);

    private final RestHighLevelClient client = ElasticConnectionProvider.ecpInstance.getClient();

    /**
     * Filled by createIndices with the indices it had to create, so cleanup never deletes an index
     * that existed before the test.
     */
    private final List<String> createdIndices = new ArrayList<>();

    /**
     * The alarm fires when a pattern's BYTES_TOTAL passes 5000 within a five-minute period; a new
     * instance, and so a fresh alarm, is made for each test.
     */
    private final String alarm = AlarmTestData.storeAlarm(NetflowAlarm.Kind.VOLUME, "h7 volume alarm",
            "BYTES_TOTAL", "5000", NetflowAlarmScopeType.PATTERN, "4242",
            NetflowAlarmObjectType.TOTAL, NetflowAlarmPeriod.FIVE_MINUTES, "noc@example.org");

    /**
     * Truncated to whole minutes; the counter is indexed two minutes earlier, which keeps it
     * inside the five-minute window that ends here.
     */
    private final Instant time = Instant.now().truncatedTo(ChronoUnit.MINUTES);

    @AfterEach
    void removeAlarmAndCounters() throws Exception {
        // Refresh makes the deletion visible at once; it covers every netflow_g1_ index, including
        // ones the test did not create.
        client.deleteByQuery(new DeleteByQueryRequest("netflow_g1_*").setQuery(QueryBuilders.termQuery("pattern", 4242))
                .setRefresh(true), RequestOptions.DEFAULT);
        for (String index : createdIndices) {
            client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
        }
        AlarmTestData.remove(alarm);
    }

    /** The daily indices the job searches: of its window's start and of today. */
    private void createIndices() throws Exception {
        // Prepares the Elasticsearch database before the daily indices are created.
        new ElasticSettingsManager(client).prepareElasticDatabase(false);
        // The previous day covers a window that starts before midnight UTC: with time at 00:01,
        // the counter falls at 23:59 of the day before. Instant.now() covers a day change since
        // the field was set.
        for (Instant day : new Instant[] { time.minus(1, ChronoUnit.DAYS), time, Instant.now() }) {
            String index = "netflow_g1_" + DAY.format(day);
            // Only missing indices are created and recorded.
            if (!client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT)) {
                client.indices().create(new CreateIndexRequest(index), RequestOptions.DEFAULT);
                createdIndices.add(index);
            }
        }
    }

    /** A counter of pattern 4242 two minutes before the aggregation time. */
    private void indexCounter(Map<String, Object> fields) throws Exception {
        Instant counted = time.minus(2, ChronoUnit.MINUTES);
        Map<String, Object> source = new HashMap<>(fields);
        // The counter's time uses a "yyyy-MM-dd HH:mm:ss.S" string in UTC; it goes into the index
        // of its own day, which can differ from the day of time.
        source.put("time", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S").withZone(ZoneOffset.UTC).format(counted));
        source.put("pattern", 4242);
        // The immediate refresh lets the job's search see the counter right away.
        client.index(new IndexRequest("netflow_g1_" + DAY.format(counted)).source(source)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    @Test
    void opensAnEventForCountersAboveTheThresholdAndEndsItWhenTheyLeaveTheWindow() throws Exception {
        createIndices();
        // the pattern's total counter: 10000 bytes
        indexCounter(Map.of("index_tag", "ps_to", "byte_in", 6000, "byte_out", 4000));

        VolumeAlarmTriggerJob.JobOutputData output = run(Date.from(time));
        assertEquals(1, output.getNewActiveAlarms().size());
        Event event = output.getNewActiveAlarms().keySet().iterator().next();
        assertEquals("PATTERN(4242)-TOTAL", event.getSourceDescription());
        // 6000 bytes in plus 4000 out give 10000, above the threshold of 5000.
        assertEquals("BYTES_TOTAL = 10000", event.getTriggeringValues());
        assertEquals("noc@example.org", output.getNewActiveAlarms().get(event).get(0).getEmail());
        assertNull(AlarmTestData.storedEvent(alarm).getEndTime());

        // the same counters again: the event goes on and is not opened twice
        output = run(Date.from(time));
        assertTrue(output.getNewActiveAlarms().isEmpty() && output.getNewInactiveAlarms().isEmpty());

        // fifteen minutes later the counter is out of the five-minute window
        Date later = Date.from(time.plus(15, ChronoUnit.MINUTES));
        // The counter now lies 17 minutes before the aggregation time, so the job is expected to
        // close the event and record later as its end.
        output = run(later);
        assertEquals(1, output.getNewInactiveAlarms().size());
        assertEquals(later, AlarmTestData.storedEvent(alarm).getEndTime());
    }

    @Test
    void anActiveEventGoesOnWhileTheSearchOfItsAlarmFails() throws Exception {
        createIndices();
        indexCounter(Map.of("index_tag", "ps_to", "byte_in", 6000, "byte_out", 4000));
        assertEquals(1, run(Date.from(time)).getNewActiveAlarms().size());

        // a read block makes the search answer an error
        String index = "netflow_g1_" + DAY.format(time.minus(2, ChronoUnit.MINUTES));
        // index.blocks.read is an Elasticsearch index setting that makes reads of the index fail.
        blockReads(index, true);
        try {
            // A failed search is expected to leave the event open: nothing is closed and the end
            // time stays null.
            assertTrue(run(Date.from(time)).getNewInactiveAlarms().isEmpty());
            assertNull(AlarmTestData.storedEvent(alarm).getEndTime());
        } finally {
            // The block is lifted in finally so the cleanup after the test can read the index
            // again.
            blockReads(index, false);
        }
    }

    private void blockReads(String index, boolean blocked) throws Exception {
        client.indices().putSettings(new UpdateSettingsRequest(index)
                .settings(Settings.builder().put("index.blocks.read", blocked)), RequestOptions.DEFAULT);
    }

    @Test
    void aConversationAlarmWithIncludedAddressesCountsOnlyTheirConversations() throws Exception {
        // Stored beside the field's total alarm and removed in finally, because only the field's
        // alarm is removed after each test.
        String conversations = AlarmTestData.storeAlarm(NetflowAlarm.Kind.VOLUME, "h7 conversation alarm",
                "BYTES_TOTAL", "5000", NetflowAlarmScopeType.PATTERN, "4242",
                NetflowAlarmObjectType.CONVERSATION, NetflowAlarmPeriod.FIVE_MINUTES, "noc@example.org");
        try {
            // Restricts this alarm to the address 10.9.9.1.
            TestRows.run("UPDATE event_alarm_action.netflow_alarm SET included_object_ids = ? WHERE name = ?", "10.9.9.1",
                    conversations);
            createIndices();
            // two conversations above the threshold, only the first one with the included address
            for (String from : new String[] { "10.9.9.1", "10.9.9.2" }) {
                // Each conversation counts 6000 plus 4000, which is 10000 bytes, above 5000 for
                // both sources.
                indexCounter(Map.of("index_tag", "ps_co", "source", from, "destination", "10.9.9.3", "service", 80,
                        "protocol", 6, "byte_src_in", 6000, "byte_src_out", 0, "byte_dst_in", 0, "byte_dst_out", 4000));
            }

            VolumeAlarmTriggerJob.JobOutputData output = run(Date.from(time));
            // Only ps_co counters are indexed here, and exactly one new event is expected, the one
            // for the included source.
            assertEquals(1, output.getNewActiveAlarms().size());
            assertTrue(output.getNewActiveAlarms().keySet().iterator().next().getSourceDescription().contains("10.9.9.1"));
        } finally {
            AlarmTestData.remove(conversations);
        }
    }

    /**
     * Runs the job once at the given aggregation time and returns the output the job left in the
     * same map under JobOutputData.MAP_KEY.
     */
    private static VolumeAlarmTriggerJob.JobOutputData run(Date aggregationTime) throws Exception {
        JobDataMap map = new JobDataMap();
        map.put("aggregationTime", aggregationTime);
        // The proxy context returns the map for getMergedJobDataMap and null for any other method.
        new VolumeAlarmTriggerJob().execute(AlarmTestData.context(map));
        return (VolumeAlarmTriggerJob.JobOutputData) map.get(VolumeAlarmTriggerJob.JobOutputData.MAP_KEY);
    }
}
