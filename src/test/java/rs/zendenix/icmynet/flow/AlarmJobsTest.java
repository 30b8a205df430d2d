package rs.zendenix.icmynet.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static rs.zendenix.icmynet.manager.TestRows.insert;
import static rs.zendenix.icmynet.manager.TestRows.run;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.aggregator.Aggregator;
import rs.zendenix.icmynet.flow.aggregator.alarm.AlarmTestData;
import rs.zendenix.icmynet.flow.aggregator.persistance.TrafficWriter;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmPeriod;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

/**
 * The alarm chain of the started service (writer, volume_alarm_job, email_sender,
 * performance_persistance) over alarms stored for the exporter 127.0.0.1, with NetFlow v5 sent to
 * the collector's port, the writer fired by its Quartz key and the e-mails received by GreenMail
 * on 127.0.0.1:24025.
 */
class AlarmJobsTest {

    private static final int NETFLOW_PORT = 24055;
    private static final int SMTP_PORT = 24025;
    private static final String EXPORTER = "127.0.0.1";
    private static final TriggerKey WRITER_NOW = TriggerKey.triggerKey("writer_h14", "aggregation");

    @TempDir
    static Path home;
    private static ServiceRun service;
    private static GreenMail greenMail;
    private static String device;
    private static Timestamp started;
    private static int sequence;
    private final List<String> alarms = new ArrayList<>();

    @BeforeAll
    static void startService() throws Exception {
        started = new Timestamp(System.currentTimeMillis() / 60000 * 60000);
        service = new ServiceRun(home, NETFLOW_PORT, 24343, 24514).setting(Settings.SMTP_HOST, EXPORTER)
                .setting(Settings.SMTP_PORT, String.valueOf(SMTP_PORT));
        ServerSetup smtp = new ServerSetup(SMTP_PORT, EXPORTER, ServerSetup.PROTOCOL_SMTP);
        smtp.setServerStartupTimeout(30000);
        greenMail = new GreenMail(smtp);
        greenMail.start();
        run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
        device = insert("INSERT INTO device.device (name, ip_address, date_created) VALUES ('exporter', ?, now()) RETURNING id", EXPORTER).toString();
        run("INSERT INTO device.device_type (device_id, type) VALUES (?, 'EXPORTER')", Long.valueOf(device));
        service.start();
    }

    @AfterAll
    static void stopService() throws Exception {
        service.stop();
        greenMail.stop();
        run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
        run("DELETE FROM netflow.performance WHERE time >= ?", started);
    }

    /** Empties the exporter's counters in Elasticsearch and the mailboxes, then fires the writer. */
    @BeforeEach
    void clearAndFireWriter() throws Exception {
        ElasticConnectionProvider.ecpInstance.getClient().deleteByQuery(new DeleteByQueryRequest("netflow_g1_*")
                .setQuery(QueryBuilders.termQuery("exporter", EXPORTER)).setRefresh(true), RequestOptions.DEFAULT);
        greenMail.purgeEmailFromAllMailboxes();
        AggregationScheduler.get().scheduler().scheduleJob(writerTrigger());
    }

    /** The writer now and then every minute: the e-mail sender's time budget is the minute up to the next fire. */
    private static Trigger writerTrigger() {
        return TriggerBuilder.newTrigger().withIdentity(WRITER_NOW).forJob(JobKey.jobKey("writer", "aggregation")).startNow()
                .withSchedule(SimpleScheduleBuilder.repeatMinutelyForever()).build();
    }

    @AfterEach
    void stopFiringAndRemoveAlarms() throws Exception {
        AggregationScheduler.get().scheduler().unscheduleJob(WRITER_NOW);
        alarms.forEach(AlarmTestData::remove);
    }

    /**
     * A throughput alarm on the exporter's total bits per second (of a one-minute interval): one
     * flow of 1.2 MB opens an event, mailed to its user; a run under the threshold ends it.
     */
    @Test
    void writerStartsAndEndsThroughputEvents() throws Exception {
        String alarm = store(null, "BITS_TOTAL", "80000", NetflowAlarmObjectType.TOTAL, null, "tp@example.org");
        send("10.14.1.1", "10.14.1.2", 1_200_000);
        expect("EXPORTER(" + device + ")-TOTAL 127.0.0.1 BITS_TOTAL = 160000; ",
                () -> events(alarm, e -> e[0] + " " + e[1] + " " + e[2]));
        send("10.14.1.1", "10.14.1.2", 60_000);
        expect("1", () -> counted(60_000));
        expect("ended", () -> events(alarm, e -> e[3] == null ? "open" : "ended"));
        assertEquals("[tp@example.org Event ended, tp@example.org Event started]", mails(2));
    }

    /**
     * Volume alarms on the exporter's total bytes of a day (its window begins yesterday, whose
     * daily index need not exist) and on the bytes of one included host over five minutes: an
     * event for each (the other hosts exceed the threshold too, but only the included one counts);
     * the volume-alarm job fired by its key a day and a quarter of an hour later ends both, mails
     * the ends and leaves the chain's performance row.
     */
    @Test
    void volumeAlarmJobStartsAndEndsVolumeEvents() throws Exception {
        String total = store(NetflowAlarmPeriod.ONE_DAY, "BYTES_TOTAL", "10000", NetflowAlarmObjectType.TOTAL, null, "vt@example.org");
        String host = store(NetflowAlarmPeriod.FIVE_MINUTES, "BYTES_TOTAL", "5000", NetflowAlarmObjectType.HOST, "10.14.2.2", "vh@example.org");
        send("10.14.2.1", "10.14.2.2", 6000, "10.14.2.3", "10.14.2.4", 9000);
        expect("EXPORTER(" + device + ")-TOTAL BYTES_TOTAL = 15000", () -> events(total, e -> e[0] + " " + e[2]));
        expect("EXPORTER(" + device + ")-HOST(10.14.2.2) BYTES_TOTAL = 6000", () -> events(host, e -> e[0] + " " + e[2]));
        assertEquals("[vh@example.org Event started, vt@example.org Event started]", mails(2));

        AggregationScheduler.get().scheduler().unscheduleJob(WRITER_NOW);
        Timestamp later = new Timestamp(System.currentTimeMillis() / 60000 * 60000 + (24 * 60 + 15) * 60000);
        JobDataMap map = new JobDataMap();
        map.put(Aggregator.AGGREGATION_TIME, new Date(later.getTime()));
        map.put(Aggregator.NEXT_AGGREGATION_TIME, later.getTime() + 60000);
        map.put(TrafficWriter.JobOutputData.MAP_KEY, new TrafficWriter.JobOutputData());
        AggregationScheduler.get().scheduler().triggerJob(JobKey.jobKey("volume_alarm_job", "aggregation"), map);
        expect("ended", () -> events(total, e -> later.equals(e[3]) ? "ended" : null));
        expect("ended", () -> events(host, e -> later.equals(e[3]) ? "ended" : null));
        assertEquals("[vh@example.org Event ended, vh@example.org Event started, vt@example.org Event ended, vt@example.org Event started]", mails(4));
        expect("1", () -> insert("SELECT count(*) FROM netflow.performance WHERE time = ?", later));
    }

    /** Stores an alarm on the exporter: a volume alarm over the period given, else (null) a throughput alarm. */
    private String store(NetflowAlarmPeriod period, String field, String threshold, NetflowAlarmObjectType object, String included, String email) {
        NetflowAlarm.Kind kind = period == null ? NetflowAlarm.Kind.THROUGHPUT : NetflowAlarm.Kind.VOLUME;
        String alarm = AlarmTestData.storeAlarm(kind, "h14 " + kind + " " + object, field, threshold,
                NetflowAlarmScopeType.EXPORTER, device, object, period, email);
        alarms.add(alarm);
        run("UPDATE event_alarm_action.netflow_alarm SET included_object_ids = ? WHERE name = ?", included, alarm);
        return alarm;
    }

    /**
     * The alarm's events (source_description, source_ip, triggering_values, end_time), each as the
     * function gives it (null: left out), joined by ", ".
     */
    private static String events(String alarm, Function<Object[], String> text) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            List<?> rows = em.createNativeQuery("SELECT source_description, source_ip, triggering_values, end_time"
                    + " FROM event_alarm_action.event WHERE activator_description = ?1").setParameter(1, alarm).getResultList();
            return rows.stream().map(row -> text.apply((Object[]) row)).filter(Objects::nonNull).collect(Collectors.joining(", "));
        } finally {
            em.close();
        }
    }

    /**
     * Number of the exporter's total counters of the given bytes in Elasticsearch; none while the writer's first
     * document creates the day's index (503: its shard not yet started).
     */
    private static long counted(long bytes) throws IOException {
        RestHighLevelClient client = ElasticConnectionProvider.ecpInstance.getClient();
        client.indices().refresh(new RefreshRequest("netflow_g1_*"), RequestOptions.DEFAULT);
        try {
            return client.count(new CountRequest("netflow_g1_*").query(QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("exporter", EXPORTER))
                    .filter(QueryBuilders.termQuery("index_tag", "ed_to")).filter(QueryBuilders.termQuery("byte", bytes))), RequestOptions.DEFAULT).getCount();
        } catch (ElasticsearchStatusException e) {
            if (e.status() != RestStatus.SERVICE_UNAVAILABLE) {
                throw e;
            }
            return 0;
        }
    }

    /** Waits up to 60 s until the value's text is the expected one, firing the writer (while it is scheduled) every 3 s. */
    private static void expect(String expected, Callable<Object> value) throws Exception {
        String actual = null;
        for (int i = 1; i <= 120 && !expected.equals(actual = String.valueOf(value.call())); i++, Thread.sleep(500)) {
            if (i % 6 == 0 && AggregationScheduler.get().scheduler().checkExists(WRITER_NOW)) {
                AggregationScheduler.get().scheduler().rescheduleJob(WRITER_NOW, writerTrigger());
            }
        }
        assertEquals(expected, actual);
    }

    /** The received mails (at least the count, waiting up to 30 s) as "recipient subject-start", sorted. */
    private static String mails(int count) throws Exception {
        greenMail.waitForIncomingEmail(30000, count);
        TreeSet<String> mails = new TreeSet<>();
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            mails.add(message.getAllRecipients()[0] + " " + message.getSubject().replaceAll("^\\[netflow\\] (Event \\w+):.*", "$1"));
        }
        return mails.toString();
    }

    /**
     * One NetFlow v5 datagram from 127.0.0.1 with a flow (interfaces 141 to 142, TCP 40000 to 443,
     * ten packets) for each source, destination and byte count given.
     */
    private static void send(Object... flows) throws Exception {
        int count = flows.length / 3;
        ByteBuffer d = ByteBuffer.allocate(24 + 48 * count);
        d.putShort((short) 5).putShort((short) count).putInt(5000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0)
                .putInt(sequence += count).putInt(0);
        for (int i = 0; i < flows.length; i += 3) {
            d.put(InetAddress.getByName((String) flows[i]).getAddress()).put(InetAddress.getByName((String) flows[i + 1]).getAddress())
                    .putInt(0).putShort((short) 141).putShort((short) 142).putInt(10).putInt((Integer) flows[i + 2]).putInt(1000)
                    .putInt(2000).putShort((short) 40000).putShort((short) 443).putInt(0x0600).putInt(0).putInt(0);
        }
        InetAddress address = InetAddress.getByName(EXPORTER);
        try (DatagramSocket sender = new DatagramSocket(0, address)) {
            sender.send(new DatagramPacket(d.array(), d.capacity(), address, NETFLOW_PORT));
        }
    }
}
