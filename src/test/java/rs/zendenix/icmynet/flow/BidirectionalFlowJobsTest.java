package rs.zendenix.icmynet.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.zendenix.icmynet.flow.BidirectionalFlowRun.await;
import static rs.zendenix.icmynet.flow.BidirectionalFlowRun.documents;
import static rs.zendenix.icmynet.flow.BidirectionalFlowRun.record;
import static rs.zendenix.icmynet.flow.BidirectionalFlowRun.send;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;

import com.fasterxml.jackson.databind.JsonNode;

import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.flow.archiver.CompressedBuffer;
import rs.zendenix.icmynet.flow.archiver.TinyFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;

/**
 * The jobs of the bidirectional flows, from the start: NetFlow datagrams with two TCP conversations
 * (the first with two request records) and an unanswered flow reach the stitcher, the raw writers,
 * the entropy aggregator with its writer job and the archiver.
 */
class BidirectionalFlowJobsTest {

    private static final String SETTINGS = "check_period_millis=300\nallowed_idle_periods=2\nidle_period_millis=1000\n"
            + "epoch_duration_millis=3000\nnumber_of_epochs=1000000\nnumber_of_actions=1\nnumber_of_threads=1\n"
            + "raw_traffic_queue_storage_capacity=1000\nringbuffer_capacity=1000\nhold_down_alarms=10\n";

    @TempDir
    static Path home;
    private static BidirectionalFlowRun run;

    @BeforeAll
    static void startAndSend() throws Exception {
        run = new BidirectionalFlowRun(home, SETTINGS, "Web = DST_PORT EQUALS 443\n");
        Thread.sleep(2000);
        send(record("10.15.0.1", 40001, "10.15.1.1", 443, 100, 1000),
                record("10.15.1.1", 443, "10.15.0.1", 40001, 1000, 1100),
                record("10.15.0.1", 40001, "10.15.1.1", 443, 200, 1200),
                record("10.15.0.2", 40002, "10.15.1.2", 22, 300, 1000),
                record("10.15.1.2", 22, "10.15.0.2", 40002, 3000, 1100),
                record("10.15.0.3", 40003, "10.15.1.3", 8080, 50, 1000));
    }

    @AfterAll
    static void stop() throws Exception {
        run.stop();
    }

    @Test
    void stitcherPairsTheConversationsAndTheRawWritersStoreThem() throws Exception {
        assertTrue(await(30, () -> rawData().size() >= 3), "raw data documents");
        Map<String, JsonNode> byInitiator = rawData().stream().collect(Collectors.toMap(d -> d.get("initIP").asText(), d -> d));
        assertEquals(Set.of("10.15.0.1", "10.15.0.2", "10.15.0.3"), byInitiator.keySet());

        JsonNode web = byInitiator.get("10.15.0.1");
        assertEquals(List.of("10.15.1.1", "40001", "443", "300", "1000", "2", "1", "Web", "true", "IPv4", "netflow", "127.0.0.1"),
                values(web, "respIP", "initPort", "respPort", "initBytes", "respBytes", "initFlows", "respFlows",
                        "traffic_class_id", "bidirectional", "IPversion", "exportedBy", "exporterIP"));
        assertEquals(List.of("10.15.1.2", "3000", "1", "Others"), values(byInitiator.get("10.15.0.2"), "respIP", "respBytes", "respFlows", "traffic_class_id"));
        assertEquals(List.of("10.15.1.3", "50", "1", "0", "false"), values(byInitiator.get("10.15.0.3"), "respIP", "initBytes", "initFlows", "respFlows", "bidirectional"));
    }

    @Test
    void entropyAggregatorAndWriterJobStoreAnomalyMetricsPerTrafficClass() throws Exception {
        assertTrue(await(30, () -> rawData().size() >= 3), "raw data documents");
        // a flow of a later epoch closes the epoch of the conversations
        Thread.sleep(3500);
        send(record("10.15.0.4", 40004, "10.15.1.4", 443, 70, 1000));
        JobKey writer = JobKey.jobKey("bidirectional_flows-writer", "bidirectional_flows-aggregation");
        assertTrue(await(40, () -> {
            trigger(writer);
            return anomalyClasses().containsAll(Set.of("Web", "Others"));
        }), "anomaly metrics of both traffic classes");

        List<JsonNode> metrics = documents("flow.elastic.metrics.hosts", "anomaly_metrics_*");
        for (JsonNode metric : metrics) {
            for (String field : new String[] { "value", "baseline", "threshold_lower", "threshold_upper", "norm_value" }) {
                double number = Double.parseDouble(metric.get(field).asText());
                assertFalse(Double.isNaN(number), field + " of " + metric);
            }
        }
        // the first metric of a feature has no earlier score in its window: its score is its delta
        Map<String, JsonNode> first = metrics.stream().collect(Collectors.toMap(m -> m.get("traffic_class_id").asText()
                + m.get("feature").asText(), m -> m, (a, b) -> a.get("time").asText().compareTo(b.get("time").asText()) <= 0 ? a : b));
        for (JsonNode metric : first.values()) {
            assertEquals(metric.get("anomaly_score_delta").asText(), metric.get("anomaly_score").asText(), metric.toString());
        }
        assertFalse(documents("flow.elastic.metrics.hosts", "aggregated_data_*").isEmpty(), "aggregated data documents");
    }

    @Test
    void archiverWritesTheFlowsAndCleanupRemovesThemBelowTheFreeSpaceSetting() throws Exception {
        JobKey cleanup = JobKey.jobKey("cleanup", "archive");
        Path archive = home.resolve("archive");
        assertTrue(await(30, () -> {
            trigger(cleanup);
            return archived(archive).size() >= 6;
        }), "archived flows");
        assertTrue(archived(archive).containsAll(List.of("10.15.0.1:40001>443 100", "10.15.1.1:443>40001 1000",
                "10.15.0.1:40001>443 200", "10.15.1.2:22>40002 3000", "10.15.0.3:40003>8080 50")));

        BidirectionalFlowRun.storeProperties(home, Integer.MAX_VALUE);
        ServiceController.get().notifyOnConfigurationChange(ObservationType.ARCHIVER_PROPERTIES);
        trigger(cleanup);
        assertTrue(await(20, () -> archiveFiles(archive).isEmpty()), "archives left: " + archiveFiles(archive));
    }

    private static List<JsonNode> rawData() {
        try {
            return documents("flow.elastic.raw.hosts", "raw_data_*");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> anomalyClasses() {
        try {
            return documents("flow.elastic.metrics.hosts", "anomaly_metrics_*").stream()
                    .map(d -> d.get("traffic_class_id").asText()).collect(Collectors.toSet());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> values(JsonNode document, String... fields) {
        return Stream.of(fields).map(f -> document.path(f).asText()).collect(Collectors.toList());
    }

    private static void trigger(JobKey job) {
        try {
            AggregationScheduler.get().scheduler().triggerJob(job);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Path> archiveFiles(Path archive) {
        try (Stream<Path> files = Files.walk(archive)) {
            return files.filter(f -> f.toString().endsWith(".nfa")).collect(Collectors.toList());
        } catch (Exception e) {
            return List.of();
        }
    }

    /** The flows of the .nfa files, read back as the archiver wrote them: "src:port>dstPort bytes". */
    private static Set<String> archived(Path archive) {
        Set<String> flows = new TreeSet<>();
        for (Path file : archiveFiles(archive)) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file.toFile()))) {
                while (true) {
                    for (TinyFlow flow : ((CompressedBuffer) in.readObject()).decompress()) {
                        byte[] src = flow.get(CFlowType.IPV4_SRC_ADDR.type());
                        flows.add((src[0] & 0xff) + "." + (src[1] & 0xff) + "." + (src[2] & 0xff) + "." + (src[3] & 0xff)
                                + ":" + flow.getInt(CFlowType.L4_SRC_PORT.type()) + ">"
                                + flow.getInt(CFlowType.L4_DST_PORT.type()) + " " + flow.getLong(CFlowType.IN_BYTES.type()));
                    }
                }
            } catch (EOFException end) {
                // every buffer of the file read
            } catch (Exception e) {
                throw new IllegalStateException(file.toString(), e);
            }
        }
        return flows;
    }
}
