package rs.zendenix.icmynet.flow.aggregator.alarm.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.persistence.EntityManager;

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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticSettingsManager;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.event.EventManagerImpl;
import rs.zendenix.icmynet.manager.netflow.NetflowAlarmManagerImpl;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.login.User;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmPeriod;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

/**
 * VolumeAlarmTriggerJob over a stored volume alarm (PostgreSQL of the settings) and pattern
 * counters in the Elasticsearch of the settings (the stand-in).
 */
class VolumeAlarmTriggerJobTest {

    private static final String ALARM = "h7 volume test alarm";

    private static final long PATTERN = 4242;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);

    private final RestHighLevelClient client = ElasticConnectionProvider.ecpInstance.getClient();

    private final List<String> createdIndices = new ArrayList<>();

    private NetflowAlarm alarm;

    private Instant time;

    @BeforeEach
    void storeAlarmAndCounters() throws Exception {
        User user = new User();
        user.setEmail("noc@example.org");
        alarm = new NetflowAlarm();
        alarm.setKind(NetflowAlarm.Kind.VOLUME);
        alarm.setName(ALARM);
        alarm.setLevel("CRITICAL");
        alarm.setCriterion(new SimpleCriterion(">", "BYTES_TOTAL", "5000"));
        alarm.setScopeType(NetflowAlarmScopeType.PATTERN);
        alarm.setScopeId(String.valueOf(PATTERN));
        alarm.setObjectType(NetflowAlarmObjectType.TOTAL);
        alarm.setAlarmPeriod(NetflowAlarmPeriod.FIVE_MINUTES);
        alarm.getUsers().add(user);
        inTransaction(em -> {
            em.persist(user);
            em.persist(alarm.getCriterion());
            em.persist(alarm);
        });

        // the job searches the daily index of its window's start and today's
        new ElasticSettingsManager(client).prepareElasticDatabase(false);
        time = Instant.now().truncatedTo(ChronoUnit.MINUTES);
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
                        .format(counted), "index_tag", "ps_to", "pattern", PATTERN, "byte_in", 6000, "byte_out", 4000))
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    @AfterEach
    void removeAlarmAndCounters() throws Exception {
        client.deleteByQuery(new DeleteByQueryRequest("netflow_g1_*").setQuery(QueryBuilders.termQuery("pattern", PATTERN))
                .setRefresh(true), RequestOptions.DEFAULT);
        for (String index : createdIndices) {
            client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
        }
        inTransaction(em -> {
            em.createQuery("DELETE FROM Event e WHERE e.activatorDescription = :name").setParameter("name", ALARM)
                    .executeUpdate();
            NetflowAlarm stored = em.find(NetflowAlarm.class, alarm.getId());
            em.remove(stored);
            em.remove(stored.getCriterion());
            stored.getUsers().forEach(em::remove);
        });
    }

    @Test
    void opensAnEventForCountersAboveTheThresholdAndEndsItWhenTheyLeaveTheWindow() {
        VolumeAlarmTriggerJob.JobOutputData output = run(Date.from(time));
        assertEquals(1, output.getNewActiveAlarms().size());
        Event event = output.getNewActiveAlarms().keySet().iterator().next();
        assertEquals("PATTERN(4242)-TOTAL", event.getSourceDescription());
        assertEquals("BYTES_TOTAL = 10000", event.getTriggeringValues());
        assertEquals("noc@example.org", output.getNewActiveAlarms().get(event).get(0).getEmail());
        assertNull(storedEvent().getEndTime());

        // the same counters again: the event goes on and is not opened twice
        output = run(Date.from(time));
        assertTrue(output.getNewActiveAlarms().isEmpty());
        assertTrue(output.getNewInactiveAlarms().isEmpty());

        // fifteen minutes later the counter is out of the five-minute window
        Date later = Date.from(time.plus(15, ChronoUnit.MINUTES));
        output = run(later);
        assertEquals(1, output.getNewInactiveAlarms().size());
        assertEquals(later, storedEvent().getEndTime());
    }

    private static VolumeAlarmTriggerJob.JobOutputData run(Date aggregationTime) {
        JobDataMap map = new JobDataMap();
        map.put("aggregationTime", aggregationTime);
        JobExecutionContext context = (JobExecutionContext) Proxy.newProxyInstance(
                VolumeAlarmTriggerJobTest.class.getClassLoader(), new Class<?>[] { JobExecutionContext.class },
                (proxy, method, args) -> "getMergedJobDataMap".equals(method.getName()) ? map : null);
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            new VolumeAlarmTriggerJob(em, new VolumeAlarmTrigger(), new NetflowAlarmManagerImpl(), new EventManagerImpl())
                    .executeJob(context);
        } finally {
            em.close();
        }
        return (VolumeAlarmTriggerJob.JobOutputData) map.get(VolumeAlarmTriggerJob.JobOutputData.MAP_KEY);
    }

    private static Event storedEvent() {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            return em.createQuery("SELECT e FROM Event e WHERE e.activatorDescription = :name", Event.class)
                    .setParameter("name", ALARM).getSingleResult();
        } finally {
            em.close();
        }
    }

    private static void inTransaction(Consumer<EntityManager> work) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            em.getTransaction().begin();
            work.accept(em);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }
}
