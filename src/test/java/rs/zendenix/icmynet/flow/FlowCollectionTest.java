package rs.zendenix.icmynet.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static rs.zendenix.icmynet.manager.TestRows.insert;
import static rs.zendenix.icmynet.manager.TestRows.run;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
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
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;

/**
 * Starts the service as FlowService does (collectors on free ports stored as the "netflow" system
 * properties) and sends it datagrams from 127.0.0.1. The flows of each test go from one input to
 * one output interface towards one host, port and protocol, and end up as exporter (ed_*) and
 * interface (ei_*) counter documents in netflow_g1_&lt;day&gt; once the writer job has run (fired
 * here every two seconds by its Quartz key).
 */
class FlowCollectionTest {

    private static final String EXPORTER = "127.0.0.1";
    private static final int NETFLOW_PORT = freePort();
    private static final int SFLOW_PORT = freePort();
    private static final TriggerKey WRITER_NOW = TriggerKey.triggerKey("writer_test", "aggregation");

    @TempDir
    static Path home;
    private static ServiceRun service;
    private static RestClient elastic;
    private static Timestamp started;

    @BeforeAll
    static void startService() throws Exception {
        service = new ServiceRun(home, NETFLOW_PORT, SFLOW_PORT, freePort());
        run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
        started = new Timestamp(System.currentTimeMillis() / 60000 * 60000);
        service.start();
        ServiceRun.await(30, () -> ServiceRun.isBound(SFLOW_PORT));
        elastic = ElasticConnectionProvider.ecpInstance.getClient().getLowLevelClient();
    }

    @AfterAll
    static void stopService() throws Exception {
        service.stop();
        run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
        run("DELETE FROM netflow.performance WHERE time >= ?", started);
    }

    /** Empties the counter indices, then fires the writer job every two seconds. */
    @BeforeEach
    void fireWriter() throws Exception {
        Request delete = new Request("POST", "/netflow_g1_*/_delete_by_query?refresh=true&conflicts=proceed&allow_no_indices=true");
        delete.setJsonEntity("{\"query\":{\"match_all\":{}}}");
        elastic.performRequest(delete);
        AggregationScheduler.get().scheduler().scheduleJob(TriggerBuilder.newTrigger().withIdentity(WRITER_NOW)
                .forJob(JobKey.jobKey("writer", "aggregation")).withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(2)).build());
    }

    @AfterEach
    void stopFiring() throws Exception {
        AggregationScheduler.get().scheduler().unscheduleJob(WRITER_NOW);
    }

    @Test
    void netflowV5() throws Exception {
        send(v5(2).v5Record("10.5.0.1", 1, 2, 10, 1000).v5Record("10.5.0.3", 1, 2, 5, 500), NETFLOW_PORT);
        expectCounters(1, 2, "10.5.0.2", 443, 6, 1500, 15, 2);
    }

    /** Template 257 comes after a data set of its own: that set is skipped, the sets after it are read. */
    @Test
    void netflowV9TemplateThenDataAndDataBeforeItsTemplate() throws Exception {
        int[] fields = { 8, 4, 12, 4, 1, 4, 2, 4, 4, 1, 7, 2, 11, 2, 10, 2, 14, 2 };
        Out early = new Out().v9Record("10.9.0.9", 9999, 99, 40009);
        send(v9(set(257, early), set(0, template(256, fields)), set(256, new Out().v9Record("10.9.0.1", 2000, 20, 40000).v9Record("10.9.0.3", 300, 3, 40003))), NETFLOW_PORT);
        send(v9(set(0, template(257, fields)), set(257, new Out().v9Record("10.9.0.4", 700, 7, 40004))), NETFLOW_PORT);
        expectCounters(3, 4, "10.9.0.2", 80, 6, 3000, 30, 3);
    }

    /** An ICMP flow carries no ports: it still reaches the protocol, host and interface counters. */
    @Test
    void portlessFlow() throws Exception {
        Out record = new Out().ip("10.10.0.1").ip("10.10.0.2").n(4, 840, 10).n(1, 1).n(2, 9, 10);
        send(v9(set(0, template(258, 8, 4, 12, 4, 1, 4, 2, 4, 4, 1, 10, 2, 14, 2)), set(258, record)), NETFLOW_PORT);
        expectCounters(9, 10, "10.10.0.2", null, 1, 840, 10, 1);
    }

    /** The variable-length field (IE 96) of the second record has the three-octet length (RFC 7011, 7). */
    @Test
    void ipfixTemplateThenDataWithAVariableLengthField() throws Exception {
        Out template = template(300, 8, 4, 12, 4, 96, 65535, 1, 8, 2, 8, 4, 1, 7, 2, 11, 2, 10, 4, 14, 4);
        Out records = new Out().ip("10.11.0.1").ip("10.11.0.2").n(1, 3, 'd', 'n', 's').n(8, 400, 4).n(1, 17).n(2, 40000, 53).n(4, 11, 12)
                .ip("10.11.0.3").ip("10.11.0.2").n(1, 255).n(2, 300).raw(new byte[300]).n(8, 600, 6).n(1, 17).n(2, 40001, 53).n(4, 11, 12);
        byte[] sets = new Out().raw(set(2, template)).raw(set(300, records)).toByteArray();
        send(new Out().n(2, 10, 16 + sets.length).n(4, System.currentTimeMillis() / 1000, 1, 7).raw(sets), NETFLOW_PORT);
        expectCounters(11, 12, "10.11.0.2", 53, 17, 1000, 10, 2);
    }

    /** Sampled counts are scaled by the sampling rate: bytes and packets by it, flows by rate / 50. */
    @Test
    void sflowExpandedAndCompactSamples() throws Exception {
        Out expanded = new Out().n(4, 1, 0, 3, 100, 10000, 0, 0, 13, 0, 14, 1).rawHeader("10.13.0.1", 1000);
        Out compact = new Out().n(4, 2, 3, 10, 1000, 0, 13, 14, 1).rawHeader("10.13.0.3", 200);
        send(new Out().n(4, 5, 1).ip("192.0.2.254").n(4, 0, 1, 1000, 2, 3).opaque(expanded).n(4, 1).opaque(compact), SFLOW_PORT);
        expectCounters(13, 14, "10.13.0.2", 443, 6, 1000 * 100 + 200 * 10, 110, 3);
    }

    /** A stored REJECT filter for the exporter and a stored sample ratio apply once the service is told. */
    @Test
    void storedFilterAndSampleRatioTakeEffectOnNotice() throws Exception {
        Object criterion = insert("INSERT INTO filter.criterion (kind, operator, field_name, value) VALUES ('SIMPLE', 'ADDRESS_EQUALS', 'EXPORTER', ?) RETURNING id", EXPORTER);
        Object filter = insert("INSERT INTO filter.filter_action_set (service_name, default_action) VALUES ('NETFLOW', 'ACCEPT') RETURNING id");
        run("INSERT INTO filter.filter_action (set_id, position, action, criterion_id) VALUES (?, 0, 'REJECT', ?)", filter, criterion);
        Object ratio = insert("INSERT INTO netflow.exporter_sample_ratio (bytes_ratio, packets_ratio, flows_ratio) VALUES (1000, 10, 2) RETURNING id");
        run("INSERT INTO netflow.exporter_sample_ratio_address (ratio_id, address) VALUES (?, ?)", ratio, EXPORTER);
        try {
            notice(ObservationType.FLOW_FILTERING, ObservationType.FLOW_SAMPLE_RATIO);
            send(v5(1).v5Record("10.15.0.9", 15, 16, 1, 100), NETFLOW_PORT);
            Thread.sleep(3000);
            run("DELETE FROM filter.filter_action_set WHERE id = ?", filter);
            notice(ObservationType.FLOW_FILTERING);
            send(v5(1).v5Record("10.15.0.1", 15, 16, 3, 5_000_000), NETFLOW_PORT);
            expectCounters(15, 16, "10.15.0.2", 443, 6, 5_000_000_000L, 30, 2);
        } finally {
            run("DELETE FROM filter.filter_action_set WHERE id = ?", filter);
            run("DELETE FROM filter.criterion WHERE id = ?", criterion);
            run("DELETE FROM netflow.exporter_sample_ratio WHERE id = ?", ratio);
            notice(ObservationType.FLOW_FILTERING, ObservationType.FLOW_SAMPLE_RATIO);
        }
    }

    /** A new exporter becomes an exporter device with the flows' interfaces as subdevices. */
    @Test
    void newExporterIsStoredAsDevice() throws Exception {
        send(v5(1).v5Record("10.21.0.1", 21, 22, 1, 100), NETFLOW_PORT);
        String sql = "SELECT count(*) FROM device.device d JOIN device.device_type t ON t.device_id = d.id AND t.type = 'EXPORTER'"
                + " JOIN device.subdevice s ON s.device_id = d.id AND s.netflow_interface AND s.if_index IN ('21', '22') WHERE d.ip_address = ?";
        long found = 0;
        for (int i = 0; i < 60 && found < 2; i++, Thread.sleep(500)) {
            found = ((Number) insert(sql, EXPORTER)).longValue();
        }
        assertEquals(2, found);
        expect("ei_to", "interface", 21, "byte_in", 100);
    }

    /** Each writer cycle leaves a performance row; summed over the rows: packets, stored, taken. */
    @Test
    void writerCycleLeavesPerformanceRow() throws Exception {
        long rows = performance()[0];
        for (int i = 0; i < 60 && performance()[0] < rows + 2; i++) {
            Thread.sleep(500); // two cycles, so the figures of earlier tests are in rows of their own
        }
        long[] before = performance();
        send(v5(2).v5Record("10.23.0.1", 23, 24, 1, 100).v5Record("10.23.0.3", 23, 24, 1, 100), NETFLOW_PORT);
        long[] delta = null;
        for (int i = 0; i < 60 && !Arrays.equals(delta, new long[] { 1, 2, 2 }); i++, Thread.sleep(500)) {
            long[] after = performance();
            delta = new long[] { after[1] - before[1], after[2] - before[2], after[3] - before[3] };
        }
        assertEquals("[1, 2, 2]", Arrays.toString(delta));
        expect("ei_to", "interface", 23, "byte_in", 200);
    }

    private static long[] performance() {
        Object[] row = (Object[]) insert("SELECT count(*) AS n, sum(packets) AS p, sum(stored) AS s, sum(taken) AS t FROM netflow.performance WHERE time >= ?", started);
        return Arrays.stream(row).mapToLong(v -> v == null ? 0 : ((Number) v).longValue()).toArray();
    }

    private static void notice(ObservationType... types) throws Exception {
        for (ObservationType type : types) {
            ServiceController.get().notifyOnConfigurationChange(type);
        }
    }

    /** The documents of the test's flows (port null: none) in every counter kind they reach. */
    private static void expectCounters(int in, int out, String host, Integer port, int protocol, long bytes, long packets, long flows) throws Exception {
        expect("ed_to", null, null, "byte,pack,flow", bytes, packets, flows);
        expect("ed_ho", "host", host, "byte_dst,pack_dst,flow_dst", bytes, packets, flows);
        expect("ed_pr", "protocol", protocol, "byte,pack,flow", bytes, packets, flows);
        if (port != null) {
            expect("ed_se", "port", port, "byte_dst,pack_dst,flow_dst", bytes, packets, flows);
        }
        expect("ei_to", "interface", in, "byte_in,pack_in,flow_in", bytes, packets, flows);
        expect("ei_to", "interface", out, "byte_out,pack_out,flow_out", bytes, packets, flows);
        expect("ei_ho", "interface", in, "byte_in_dst,pack_in_dst,flow_in_dst", bytes, packets, flows);
    }

    /** Waits (up to 60 s) until the exporter's documents of the tag (and key value) sum to the expected values. */
    private static void expect(String tag, String key, Object value, String fields, long... expected) throws Exception {
        long[] sums = sums(tag, key, value, fields);
        for (int i = 0; i < 60 && !Arrays.equals(sums, expected); i++) {
            Thread.sleep(1000);
            sums = sums(tag, key, value, fields);
        }
        assertEquals(Arrays.toString(expected), Arrays.toString(sums), tag + " " + key + "=" + value + " " + fields);
    }

    private static long[] sums(String tag, String key, Object value, String fields) throws Exception {
        elastic.performRequest(new Request("POST", "/netflow_g1_*/_refresh?allow_no_indices=true"));
        Request search = new Request("POST", "/netflow_g1_*/_search?allow_no_indices=true");
        // no hits while the writer's first document creates the day's index (503: no shard started yet)
        search.addParameter("ignore", "503");
        search.setJsonEntity("{\"size\":1000,\"query\":{\"bool\":{\"filter\":[{\"term\":{\"index_tag\":\"" + tag + "\"}},{\"term\":{\"exporter\":\""
                + EXPORTER + "\"}}" + (key == null ? "" : ",{\"term\":{\"" + key + "\":\"" + value + "\"}}") + "]}}}");
        JSONObject result = (JSONObject) new JSONParser().parse(EntityUtils.toString(elastic.performRequest(search).getEntity()));
        String[] names = fields.split(",");
        long[] sums = new long[names.length];
        for (Object hit : result.containsKey("hits") ? (Iterable<?>) ((JSONObject) result.get("hits")).get("hits") : List.of()) {
            for (int f = 0; f < names.length; f++) {
                sums[f] += ((Number) ((JSONObject) ((JSONObject) hit).get("_source")).get(names[f])).longValue();
            }
        }
        return sums;
    }

    private static Out v5(int records) {
        return new Out().n(2, 5, records).n(4, 5000, System.currentTimeMillis() / 1000, 0, 1, 0);
    }

    private static Out v9(byte[]... sets) {
        Out d = new Out().n(2, 9, sets.length).n(4, 5000, System.currentTimeMillis() / 1000, 1, 7);
        for (byte[] set : sets) {
            d.raw(set);
        }
        return d;
    }

    private static Out template(int id, int... fields) {
        return new Out().n(2, id, fields.length / 2).n(2, Arrays.stream(fields).asLongStream().toArray());
    }

    /** A v9 flow set or IPFIX set: id, length, content, padding to four bytes. */
    private static byte[] set(int id, Out content) {
        int padding = (4 - content.size() % 4) % 4;
        return new Out().n(2, id, 4 + content.size() + padding).raw(content.toByteArray()).raw(new byte[padding]).toByteArray();
    }

    private static void send(Out d, int port) throws Exception {
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName(EXPORTER))) {
            sender.send(new DatagramPacket(d.toByteArray(), d.size(), InetAddress.getByName(EXPORTER), port));
        }
    }

    private static int freePort() {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(EXPORTER))) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Big-endian datagram bytes. Records go towards x.y.z.2 of their source address x.y.z.w. */
    private static final class Out extends ByteArrayOutputStream {

        /** Numbers of 1, 2, 4 or 8 bytes. */
        Out n(int size, long... values) {
            for (long v : values) {
                for (int shift = 8 * (size - 1); shift >= 0; shift -= 8) {
                    write((int) (v >>> shift));
                }
            }
            return this;
        }

        Out ip(String address) {
            Arrays.stream(address.split("\\.")).forEach(part -> write(Integer.parseInt(part)));
            return this;
        }

        Out raw(byte[] data) {
            writeBytes(data);
            return this;
        }

        Out opaque(Out data) {
            return n(4, data.size()).raw(data.toByteArray()).raw(new byte[(4 - data.size() % 4) % 4]);
        }

        private Out addresses(String src) {
            return ip(src).ip(src.substring(0, src.lastIndexOf('.')) + ".2");
        }

        /** NetFlow v5 record, TCP 40000 -> 443. */
        Out v5Record(String src, int in, int out, int packets, int bytes) {
            return addresses(src).n(4, 0).n(2, in, out).n(4, packets, bytes, 1000, 2000).n(2, 40000, 443).n(1, 0, 0, 6, 0).n(2, 0, 0, 0, 0);
        }

        /** Record of the v9 templates 256 and 257: TCP to port 80, interfaces 3 -> 4. */
        Out v9Record(String src, int bytes, int packets, int srcPort) {
            return addresses(src).n(4, bytes, packets).n(1, 6).n(2, srcPort, 80, 3, 4);
        }

        /** sFlow raw packet header record: Ethernet, IPv4, TCP 40000 -> 443. */
        Out rawHeader(String src, int frameLength) {
            Out frame = new Out().n(2, 0x0200, 0, 1, 0x0200, 0, 2, 0x0800).n(1, 0x45, 0).n(2, frameLength - 14, 0, 0).n(1, 64, 6).n(2, 0)
                    .addresses(src).n(2, 40000, 443).n(4, 1, 2).n(2, 0x5010, 1024, 0, 0);
            return n(4, 1).opaque(new Out().n(4, 1, frameLength, 4).opaque(frame));
        }
    }
}
