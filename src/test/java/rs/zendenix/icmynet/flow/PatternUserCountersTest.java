/*
 * Starts one service for the whole class and stores a traffic pattern, a syslog filter and the
 * exporter device before it starts. Before each test, the counter documents are wiped and the
 * aggregation "writer" job is given a trigger of this class that fires every two seconds. Tests
 * send hand-built NetFlow v5 datagrams whose source address is the exporter. They then poll
 * Elasticsearch until the summed counter fields match. Configuration is changed in the database,
 * announced through ServiceController, and restored in finally blocks, so each test begins from
 * the stored starting state.
 */
package rs.zendenix.icmynet.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.zendenix.icmynet.manager.TestRows.insert;
import static rs.zendenix.icmynet.manager.TestRows.run;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.device.DeviceManager;
import rs.zendenix.icmynet.manager.device.DeviceManagerImpl;
import rs.zendenix.icmynet.model.device.ExporterInterfaceCache;

/**
 * Starts the service as FlowService does, with a stored traffic pattern (address criteria, a subnet
 * with a child subnet, a subnet set) and a user-defined syslog filter, logs a user on at a host
 * address by syslog and sends NetFlow v5 datagrams from the exporter 127.0.0.13: the pattern
 * (ps_*) and per-user (um_*) documents reach netflow_g1_&lt;day&gt;, and each configuration change
 * takes effect after its notification.
 */
class PatternUserCountersTest {

    /**
     * Passed to ServiceRun below. The datagram helpers send flows to this port and syslog messages
     * to SYSLOG_PORT.
     */
    private static final int NETFLOW_PORT = 23055;
    private static final int SYSLOG_PORT = 23514;
    /**
     * Every datagram socket binds this as its local address, so the collector sees it as the
     * sender of flows and syslog messages. It is also the address of the device row stored as an
     * EXPORTER.
     */
    private static final String EXPORTER = "127.0.0.13";
    private static final String HOST = "10.13.1.3";
    private static final String REMOTE = "198.51.100.7";
    /**
     * A separate trigger key for the existing "writer" job. unscheduleJob can then remove this
     * trigger alone, and awaitWriterRuns reads its firing count.
     */
    private static final TriggerKey WRITER_NOW = TriggerKey.triggerKey("writer_h13", "aggregation");

    @TempDir
    static Path home;
    private static ServiceRun service;
    private static RestClient elastic;
    /**
     * Ids returned by the inserts in storePattern. They are replaced whenever storePattern runs
     * again, and term filters embed them as strings.
     */
    private static Object pattern, subnet, child, set;

    @BeforeAll
    static void startService() throws Exception {
        service = new ServiceRun(home, NETFLOW_PORT, 23343, SYSLOG_PORT);
        // Deduplication starts off, so a flow whose next hop is the exporter is still counted.
        // Only deduplicationAfterNotification turns it on, and it turns it back off.
        service.store("DEDUPLICATION", false);
        storePattern();
        filter("Logon of <USERNAME> in <DOMAIN> from <USER-IP> *");
        // Removes a device row left by an earlier run, so only the row inserted next carries this
        // address.
        run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
        Object exporter = insert("INSERT INTO device.device (name, ip_address) VALUES (?, ?) RETURNING id", "h13", EXPORTER);
        run("INSERT INTO device.device_type (device_id, type) VALUES (?, ?)", exporter, "EXPORTER");

        // Started only after the pattern, filter and device rows exist, so the service finds them
        // on start.
        service.start();
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            // known as an exporter, so a flow with it as next hop is a duplicate
            DeviceManager devices = new DeviceManagerImpl();
            devices.setEm(em);
            // The entity manager is closed in finally whether or not the lookup or the cache
            // update throws.
            ExporterInterfaceCache.get().updateCache(devices.findDeviceByAddress(IPAddressFactory.createAddress(EXPORTER)));
        } finally {
            em.close();
        }
        elastic = ElasticConnectionProvider.ecpInstance.getClient().getLowLevelClient();
        // Blocks until ann has an open session at HOST. Every test can then expect HOST's traffic
        // under ann's user id.
        logon("ann", HOST, SYSLOG_PORT, "Logon of ann in H13 from " + HOST + " (kerberos)");
    }

    @AfterAll
    static void stopService() throws Exception {
        // Stops the service before deleting its rows. The pattern id used here is the latest one,
        // because patternStructureAfterNotification stores the pattern anew.
        service.stop();
        run("DELETE FROM netflow.structure_pattern WHERE id = ?", pattern);
        // The filter rows refer to the criteria by criterion_id, so they are deleted before the
        // criteria. This covers every filter that filter() added, including the one from
        // userDefinedFilterAfterNotification.
        run("DELETE FROM netflow.user_mapping_filter WHERE criterion_id IN (SELECT id FROM filter.criterion WHERE value = ?)", EXPORTER);
        run("DELETE FROM filter.criterion WHERE value = ?", EXPORTER);
        // Covers ann, bob and carol, who are all logged on in domain H13.
        run("DELETE FROM netflow.end_user WHERE domain = 'H13'");
        run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
    }

    /** Empties the counter indices, then fires the writer job every two seconds. */
    @BeforeEach
    void fireWriter() throws Exception {
        // conflicts=proceed keeps documents the writer is updating at that moment from aborting
        // the deletion. allow_no_indices lets it succeed before any day index exists. refresh
        // makes the deletion visible to the next search.
        Request delete = new Request("POST", "/netflow_g1_*/_delete_by_query?refresh=true&conflicts=proceed&allow_no_indices=true");
        delete.setJsonEntity("{\"query\":{\"match_all\":{}}}");
        elastic.performRequest(delete);
        // startNow plus a two-second repeat keeps the writer running until stopFiring unschedules
        // this trigger.
        AggregationScheduler.get().scheduler().scheduleJob(TriggerBuilder.newTrigger().withIdentity(WRITER_NOW)
                .forJob(JobKey.jobKey("writer", "aggregation")).startNow()
                .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(2)).build());
    }

    /** Lets the writer store the rest of this test's counters, so that they do not reach the next test. */
    @AfterEach
    void stopFiring() throws Exception {
        // The trigger is removed only after one full writer run that began after the test body
        // ended.
        awaitWriterRuns(1);
        AggregationScheduler.get().scheduler().unscheduleJob(WRITER_NOW);
    }

    @Test
    void patternSubnetSetAndUserVolumes() throws Exception {
        send(flow(HOST, REMOTE, null, 1000, 40000, 443, 6), flow(REMOTE, HOST, null, 3000, 443, 40000, 6),
                flow("10.13.2.5", REMOTE, null, 500, 53000, 53, 17));

        // In: only the 3000-byte flow, 30 packets. Out: 1000 + 500 = 1500 bytes, 10 + 5 = 15
        // packets.
        expect("ps_to", patternLevel(), "byte_in,byte_out,pack_in,pack_out", 3000, 1500, 30, 15);
        // The subnet sees only HOST's two flows: 3000 in, 1000 out. The child /28 expects the same
        // because HOST lies inside it.
        expect("ps_to", term("subnet", subnet), "byte_in,byte_out", 3000, 1000);
        expect("ps_to", term("subnet", child), "byte_in,byte_out", 3000, 1000);
        expect("ps_to", term("set", set), "byte_in,byte_out", 0, 500);
        // ann at HOST downloads 3000 bytes (30 packets) and uploads 1000 (10). The set address's
        // flow is not hers.
        expect("um_to", term("user_id", userId("ann")), "byte_download,byte_upload,pack_download,pack_upload", 3000, 1000, 30, 10);
    }

    /** The pattern keeps its top protocol only and no hosts; the set, without a configuration, keeps its hosts. */
    @Test
    void counterConfigurationAfterNotification() throws Exception {
        Object cfg = insert("INSERT INTO netflow.counter_configuration (configuration_type, pattern_id) VALUES (?, ?) RETURNING id", "PATTERN", pattern);
        // Inserted by column order into the value row of the configuration above.
        run("INSERT INTO netflow.counter_configuration_value VALUES (?, ?, ?, ?)", cfg, "PROTOCOL", true, 1);
        try {
            ServiceController.get().notifyOnConfigurationChange(ObservationType.COUNTER_CONFIGURATION);
            // counters take the configuration when the writer resets them; a run under way may have reset them before
            awaitWriterRuns(2);
            // Outgoing 1000 bytes over TCP (6) and 500 over UDP (17), 1500 bytes in all.
            send(flow(HOST, REMOTE, null, 1000, 40000, 443, 6), flow("10.13.2.5", REMOTE, null, 500, 53000, 53, 17));

            expect("ps_to", patternLevel(), "byte_out", 1500);
            // the writer stores the counter kinds one after another: let the run that stored ps_to end
            awaitWriterRuns(1);
            // Only protocol 6 is left. It carried 1000 of the 1500 bytes, more than the 500 over
            // UDP.
            assertEquals("[6]", values("ps_pr", patternLevel(), "protocol"));
            assertEquals("[]", values("ps_ho", patternLevel(), "host"));
            // The two hosts of the set's flow. The TreeSet orders them as strings.
            assertEquals("[10.13.2.5, " + REMOTE + "]", values("ps_ho", term("set", set), "host"));
        } finally {
            // The row is deleted and announced again, so later tests count with the default
            // configuration.
            run("DELETE FROM netflow.counter_configuration WHERE id = ?", cfg);
            ServiceController.get().notifyOnConfigurationChange(ObservationType.COUNTER_CONFIGURATION);
        }
    }

    @Test
    void patternStructureAfterNotification() throws Exception {
        // A third subnet under the pattern. It is counted only after the notification that
        // follows.
        Object added = insert("INSERT INTO netflow.structure_subnet (pattern_id, address) VALUES (?, ?) RETURNING id", pattern, "10.13.3.0/24");
        ServiceController.get().notifyOnConfigurationChange(ObservationType.PATTERN_SUBNET_STRUCTURE);
        send(flow("10.13.3.1", REMOTE, null, 200, 40000, 443, 6));
        expect("ps_to", term("subnet", added), "byte_out", 200);

        run("UPDATE netflow.structure_subnet SET address = ? WHERE id = ?", "10.13.4.0/24", added);
        ServiceController.get().notifyOnConfigurationChange(ObservationType.PATTERN_SUBNET_STRUCTURE);
        send(flow("10.13.3.1", REMOTE, null, 200, 40000, 443, 6), flow("10.13.4.1", REMOTE, null, 400, 40000, 443, 6));
        // The documents were wiped only once for this test, so the sums accumulate: 200 + 200 +
        // 400 = 800.
        expect("ps_to", patternLevel(), "byte_out", 800);
        expect("ps_to", term("subnet", added), "byte_out", 600);

        run("DELETE FROM netflow.structure_subnet WHERE id = ?", added);
        ServiceController.get().notifyOnConfigurationChange(ObservationType.PATTERN_SUBNET_STRUCTURE);
        send(flow("10.13.4.1", REMOTE, null, 400, 40000, 443, 6));
        // 800 + 400 = 1200 for the pattern. The deleted subnet stays at 600.
        expect("ps_to", patternLevel(), "byte_out", 1200);
        expect("ps_to", term("subnet", added), "byte_out", 600);

        // With the pattern deleted, HOST's flow still reaches ann's counter (100 bytes) while the
        // pattern total stays 1200. The wait lets a writer run end after ann's document appears,
        // so a pattern document written in that run would have shown up.
        run("DELETE FROM netflow.structure_pattern WHERE id = ?", pattern);
        try {
            ServiceController.get().notifyOnConfigurationChange(ObservationType.PATTERN_SUBNET_STRUCTURE);
            send(flow(HOST, REMOTE, null, 100, 40000, 443, 6));
            expect("um_to", term("user_id", userId("ann")), "byte_upload", 100);
            awaitWriterRuns(1);
            expect("ps_to", patternLevel(), "byte_out", 1200);
        } finally {
            // Inserts fresh rows and reassigns the static ids, which later tests and stopService
            // then use.
            storePattern();
            ServiceController.get().notifyOnConfigurationChange(ObservationType.PATTERN_SUBNET_STRUCTURE);
        }
    }

    /** With deduplication on, a flow whose next hop is a known exporter is counted by neither. */
    @Test
    void deduplicationAfterNotification() throws Exception {
        service.store("DEDUPLICATION", true);
        try {
            ServiceController.get().notifyOnConfigurationChange(ObservationType.DEDUPLICATION);
            // The 700-byte outgoing flow names the exporter as next hop. The 300-byte incoming
            // flow has none.
            send(flow(HOST, REMOTE, EXPORTER, 700, 40000, 443, 6), flow(REMOTE, HOST, null, 300, 443, 40000, 6));

            // Only the 700-byte flow is dropped: 300 in, 0 out, for the pattern and for ann alike.
            expect("ps_to", patternLevel(), "byte_in,byte_out", 300, 0);
            expect("um_to", term("user_id", userId("ann")), "byte_download,byte_upload", 300, 0);
        } finally {
            service.store("DEDUPLICATION", false);
            ServiceController.get().notifyOnConfigurationChange(ObservationType.DEDUPLICATION);
        }
    }

    /** A newly stored service port names the service of a flow between two unknown ports. */
    @Test
    void serviceMappingsAfterNotification() throws Exception {
        // This local variable hides the static ServiceRun field inside this method.
        Object service = insert("INSERT INTO mapping.service (name) VALUES (?) RETURNING id", "H13 service");
        run("INSERT INTO mapping.service_port (service_id, port) VALUES (?, ?)", service, 23999);
        try {
            ServiceController.get().notifyOnConfigurationChange(ObservationType.SERVICE_MAPPINGS);
            // Neither port 23001 nor 23999 is named by another stored mapping here. Only the newly
            // stored 23999 names this flow's service.
            send(flow(HOST, REMOTE, null, 100, 23001, 23999, 6));
            expect("ps_to", patternLevel(), "byte_out", 100);
            awaitWriterRuns(1);
            assertEquals("[23999]", values("ps_se", patternLevel(), "port"));
        } finally {
            run("DELETE FROM mapping.service WHERE id = ?", service);
            ServiceController.get().notifyOnConfigurationChange(ObservationType.SERVICE_MAPPINGS);
        }
    }

    @Test
    void userDefinedFilterAfterNotification() throws Exception {
        // Adds a second active filter with its own criterion. The first filter stays, and
        // stopService deletes both through the criterion value.
        filter("Session opened for <USERNAME> domain <DOMAIN> address <USER-IP>");
        ServiceController.get().notifyOnConfigurationChange(ObservationType.USER_DEFINED_FILTER);
        // Returns only once bob's session is open, which requires the new pattern to match after
        // the notification.
        logon("bob", "10.13.1.9", SYSLOG_PORT, "Session opened for bob domain H13 address 10.13.1.9");
    }

    @Test
    void syslogPortAfterNotification() throws Exception {
        // Moves the syslog listener to 23515. logon then has to send there, and finally puts the
        // port back and announces it.
        service.store("END_USER_COLLECTION_PORT", 23515);
        try {
            ServiceController.get().notifyOnConfigurationChange(ObservationType.USER_MAPPING);
            logon("carol", "10.13.1.10", 23515, "Logon of carol in H13 from 10.13.1.10 (ntlm)");
        } finally {
            service.store("END_USER_COLLECTION_PORT", SYSLOG_PORT);
            ServiceController.get().notifyOnConfigurationChange(ObservationType.USER_MAPPING);
        }
    }

    /** The pattern with address criteria, a subnet with a child subnet and a set of one address. */
    private static void storePattern() {
        pattern = insert("INSERT INTO netflow.structure_pattern DEFAULT VALUES RETURNING id");
        // The criteria string is stored as it stands.
        run("INSERT INTO netflow.pattern_criteria (pattern_id, criteria_type, criteria) VALUES (?, ?, ?)", pattern, "ADDRESS", "10.13.0.0/16#%#b");
        subnet = insert("INSERT INTO netflow.structure_subnet (pattern_id, address) VALUES (?, ?) RETURNING id", pattern, "10.13.1.0/24");
        // A child subnet is tied to its parent by parent_id instead of to the pattern.
        child = insert("INSERT INTO netflow.structure_subnet (parent_id, address) VALUES (?, ?) RETURNING id", subnet, "10.13.1.0/28");
        set = insert("INSERT INTO netflow.structure_subnet_set (pattern_id) VALUES (?) RETURNING id", pattern);
        run("INSERT INTO netflow.structure_subnet_set_address (set_id, address) VALUES (?, ?)", set, "10.13.2.5");
    }

    /** An active filter for syslog messages from the exporter. */
    private static void filter(String match) {
        // Each call inserts a new criterion for the exporter's address, so filters from different
        // calls do not share one.
        Object criterion = insert("INSERT INTO filter.criterion (kind, operator, field_name, value) VALUES ('SIMPLE', 'ADDRESS_EQUALS', 'EXPORTER', ?) RETURNING id", EXPORTER);
        run("INSERT INTO netflow.user_mapping_filter (match_string, filter_type, criterion_id, active) VALUES (?, 'AUTHENTICATION_SERVER', ?, true)", match, criterion);
    }

    private static void awaitWriterRuns(int runs) throws Exception {
        // The firing count taken at the call. A run may already be in progress at this point.
        int fired = ((SimpleTrigger) AggregationScheduler.get().scheduler().getTrigger(WRITER_NOW)).getTimesTriggered();
        // a trigger of the writer fires only once the run before it has ended
        for (int i = 0; i < 300 && ((SimpleTrigger) AggregationScheduler.get().scheduler().getTrigger(WRITER_NOW)).getTimesTriggered() <= fired + runs; i++) {
            Thread.sleep(100);
        }
    }

    /** Sends the syslog message from the exporter until the user has an open session on the address. */
    private static void logon(String user, String ip, int port, String message) throws Exception {
        // A syslog line with a numeric priority, version 1, hostname dc1, app name auth and "-"
        // for the remaining header fields, followed by the message.
        byte[] data = ("<38>1 - dc1 auth - - - " + message).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(EXPORTER))) {
            // Resends every 300 ms until the query sees an open session (end_time IS NULL) for
            // this user and address. The assertion fails the test after 30 s. insert returns the
            // single count value.
            for (long end = System.currentTimeMillis() + 30000; ((Number) insert("SELECT count(*) FROM netflow.user_session s JOIN netflow.end_user u"
                    + " ON u.id = s.user_id WHERE u.username = ? AND u.domain = 'H13' AND s.ip_address = ? AND s.end_time IS NULL", user, ip))
                    .intValue() == 0; Thread.sleep(300)) {
                assertTrue(System.currentTimeMillis() < end, "no session of " + user + " on " + ip);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
            }
        }
    }

    private static Object userId(String user) {
        return insert("SELECT id FROM netflow.end_user WHERE username = ? AND domain = 'H13'", user);
    }

    /** A NetFlow v5 record: addresses, next hop, bytes (a packet per 100), ports and protocol. */
    private static byte[] flow(String src, String dst, String nextHop, int bytes, int srcPort, int dstPort, int protocol) throws Exception {
        // A 48-byte v5 record. After the three addresses come input and output interfaces 1 and 2,
        // packets (bytes / 100, so 1000 bytes gives 10), bytes, start 1000 and end 2000, ports,
        // pad and flags of zero, the protocol, and zeros for the remaining fields.
        ByteBuffer b = ByteBuffer.allocate(48);
        b.put(ip(src)).put(ip(dst)).put(ip(nextHop == null ? "0.0.0.0" : nextHop)).putShort((short) 1).putShort((short) 2)
                .putInt(bytes / 100).putInt(bytes).putInt(1000).putInt(2000).putShort((short) srcPort).putShort((short) dstPort)
                .put((byte) 0).put((byte) 0).put((byte) protocol).put((byte) 0).putInt(0).putInt(0);
        return b.array();
    }

    private static void send(byte[]... records) throws Exception {
        // The 24-byte v5 header: version 5, record count, uptime 5000, Unix seconds now, then
        // putLong(0) and putInt(0) fill the last twelve bytes. For two records the datagram is 24
        // + 96 = 120 bytes.
        ByteBuffer b = ByteBuffer.allocate(24 + 48 * records.length);
        b.putShort((short) 5).putShort((short) records.length).putInt(5000).putInt((int) (System.currentTimeMillis() / 1000))
                .putLong(0).putInt(0);
        for (byte[] record : records) {
            b.put(record);
        }
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName(EXPORTER))) {
            // The buffer was filled exactly, so capacity is the datagram length.
            sender.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getByName("127.0.0.1"), NETFLOW_PORT));
        }
    }

    private static byte[] ip(String address) throws Exception {
        // IPv4 text gives the four bytes that each address field of the record needs.
        return InetAddress.getByName(address).getAddress();
    }

    private static String term(String field, Object value) {
        // The value is quoted, so numeric ids are matched as strings.
        return "{\"term\":{\"" + field + "\":\"" + value + "\"}}";
    }

    /** The documents of the pattern itself: no subnet and no set. */
    private static String patternLevel() {
        // Excludes documents that carry a subnet or set field, leaving those of the pattern as a
        // whole.
        return term("pattern", pattern) + ",{\"bool\":{\"must_not\":[{\"exists\":{\"field\":\"subnet\"}},{\"exists\":{\"field\":\"set\"}}]}}";
    }

    /** The matching documents; none while the writer's first document creates the day's index (503: no shard started yet). */
    private static JSONArray hits(String tag, String filter) throws Exception {
        // The refresh makes documents the writer has just indexed visible to the search.
        elastic.performRequest(new Request("POST", "/netflow_g1_*/_refresh?allow_no_indices=true"));
        Request search = new Request("POST", "/netflow_g1_*/_search?allow_no_indices=true");
        // With ignore=503 the client returns the error body instead of throwing. That body has no
        // "hits", so an empty array is returned.
        search.addParameter("ignore", "503");
        // At most 1000 matching documents are read.
        search.setJsonEntity("{\"size\":1000,\"query\":{\"bool\":{\"filter\":[" + term("index_tag", tag) + "," + filter + "]}}}");
        JSONObject result = (JSONObject) new JSONParser().parse(EntityUtils.toString(elastic.performRequest(search).getEntity()));
        return result.containsKey("hits") ? (JSONArray) ((JSONObject) result.get("hits")).get("hits") : new JSONArray();
    }

    /** The distinct values of the field in the matching documents, sorted. */
    private static String values(String tag, String filter, String field) throws Exception {
        TreeSet<String> values = new TreeSet<>();
        for (Object hit : hits(tag, filter)) {
            // A document without the field adds the string "null".
            values.add(String.valueOf(((JSONObject) ((JSONObject) hit).get("_source")).get(field)));
        }
        // Gives "[a, b]", the form the assertions compare against.
        return values.toString();
    }

    /** Waits (up to 30 s) until the matching documents sum to the expected values of the comma-separated fields. */
    private static void expect(String tag, String filter, String fields, long... expected) throws Exception {
        String[] names = fields.split(",");
        long[] sums = null;
        // sums starts null and never equals expected, so the first pass always runs, without a
        // delay. The loop makes at most 30 passes, one second apart.
        for (int i = 0; i < 30 && !Arrays.equals(sums, expected); i++) {
            Thread.sleep(i == 0 ? 0 : 1000);
            sums = new long[names.length];
            for (Object hit : hits(tag, filter)) {
                for (int f = 0; f < names.length; f++) {
                    sums[f] += ((Number) ((JSONObject) ((JSONObject) hit).get("_source")).get(names[f])).longValue();
                }
            }
        }
        // Compares the string forms, so the failure message shows both arrays as well as the tag,
        // filter and fields.
        assertEquals(Arrays.toString(expected), Arrays.toString(sums), tag + " " + filter + " " + fields);
    }
}
