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
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobDataMap;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticSettingsManager;
import rs.zendenix.icmynet.flow.aggregator.alarm.AlarmTestData;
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

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);

    private final RestHighLevelClient client = ElasticConnectionProvider.ecpInstance.getClient();

    private final List<String> createdIndices = new ArrayList<>();

    private final String alarm = AlarmTestData.storeAlarm(NetflowAlarm.Kind.VOLUME, "h7 volume alarm",
            "BYTES_TOTAL", "5000", NetflowAlarmScopeType.PATTERN, "4242",
            NetflowAlarmObjectType.TOTAL, NetflowAlarmPeriod.FIVE_MINUTES, "noc@example.org");

    private final Instant time = Instant.now().truncatedTo(ChronoUnit.MINUTES);

    @AfterEach
    void removeAlarmAndCounters() throws Exception {
        client.deleteByQuery(new DeleteByQueryRequest("netflow_g1_*").setQuery(QueryBuilders.termQuery("pattern", 4242))
                .setRefresh(true), RequestOptions.DEFAULT);
        for (String index : createdIndices) {
            client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
        }
        AlarmTestData.remove(alarm);
    }

    @Test
    void opensAnEventForCountersAboveTheThresholdAndEndsItWhenTheyLeaveTheWindow() throws Exception {
        // the job searches the daily indices of its window's start and of today
        new ElasticSettingsManager(client).prepareElasticDatabase(false);
        for (Instant day : new Instant[] { time.minus(1, ChronoUnit.DAYS), time, Instant.now() }) {
            String index = "netflow_g1_" + DAY.format(day);
            if (!client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT)) {
                client.indices().create(new CreateIndexRequest(index), RequestOptions.DEFAULT);
                createdIndices.add(index);
            }
        }
        // the pattern's total counter two minutes before the aggregation time: 10000 bytes
        Instant counted = time.minus(2, ChronoUnit.MINUTES);
        client.index(new IndexRequest("netflow_g1_" + DAY.format(counted))
                .source(Map.of("time", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S").withZone(ZoneOffset.UTC)
                        .format(counted), "index_tag", "ps_to", "pattern", 4242, "byte_in", 6000, "byte_out", 4000))
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);

        VolumeAlarmTriggerJob.JobOutputData output = run(Date.from(time));
        assertEquals(1, output.getNewActiveAlarms().size());
        Event event = output.getNewActiveAlarms().keySet().iterator().next();
        assertEquals("PATTERN(4242)-TOTAL", event.getSourceDescription());
        assertEquals("BYTES_TOTAL = 10000", event.getTriggeringValues());
        assertEquals("noc@example.org", output.getNewActiveAlarms().get(event).get(0).getEmail());
        assertNull(AlarmTestData.storedEvent(alarm).getEndTime());

        // the same counters again: the event goes on and is not opened twice
        output = run(Date.from(time));
        assertTrue(output.getNewActiveAlarms().isEmpty() && output.getNewInactiveAlarms().isEmpty());

        // fifteen minutes later the counter is out of the five-minute window
        Date later = Date.from(time.plus(15, ChronoUnit.MINUTES));
        output = run(later);
        assertEquals(1, output.getNewInactiveAlarms().size());
        assertEquals(later, AlarmTestData.storedEvent(alarm).getEndTime());
    }

    private static VolumeAlarmTriggerJob.JobOutputData run(Date aggregationTime) throws Exception {
        JobDataMap map = new JobDataMap();
        map.put("aggregationTime", aggregationTime);
        new VolumeAlarmTriggerJob().execute(AlarmTestData.context(map));
        return (VolumeAlarmTriggerJob.JobOutputData) map.get(VolumeAlarmTriggerJob.JobOutputData.MAP_KEY);
    }
}
