/*
 * Starts one bidirectional service run in a temporary home and sends it six flows once for all
 * tests. Each test then checks a different output of that traffic: the paired raw documents in
 * Elasticsearch, the anomaly metrics of the entropy aggregation, and the archive files that the
 * cleanup job writes and removes. The tests share the static run and home, so their documents and
 * archives pile up. Each test polls with ServiceRun.await and fires jobs through their Quartz keys
 * instead of relying on fixed timing.
 */
package rs.zendenix.icmynet.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.zendenix.icmynet.flow.ServiceRun.await;
import static rs.zendenix.icmynet.flow.ServiceRun.documents;
import static rs.zendenix.icmynet.flow.ServiceRun.send;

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
 * The bidirectional-flow jobs from the start: two TCP conversations (the first with two request
 * records; 443 is the traffic class "Web") and an unanswered flow, in one NetFlow datagram.
 */
class BidirectionalFlowJobsTest {

    @TempDir
    static Path home;
    private static ServiceRun run;

    @BeforeAll
    static void startAndSend() throws Exception {
        // The 3000 ms epoch ties in with the 3.5 s sleep of the entropy test. The traffic class
        // rule matches destination port 443, so only the first conversation is expected as "Web"
        // and the others as "Others".
        run = ServiceRun.bidirectional(home, "check_period_millis=300\nallowed_idle_periods=2\nidle_period_millis=1000\n"
                + "epoch_duration_millis=3000\nnumber_of_epochs=1000000\nnumber_of_actions=1\nnumber_of_threads=1\n",
                "Web = DST_PORT EQUALS 443\n");
        // The fifth value of each flow is its byte count, as the archive test reads it back from
        // IN_BYTES. The second and fifth flows answer the first and fourth, and the sixth gets no
        // answer.
        send("10.15.0.1 40001 10.15.1.1 443 100 1000", "10.15.1.1 443 10.15.0.1 40001 1000 1100",
                "10.15.0.1 40001 10.15.1.1 443 200 1200", "10.15.0.2 40002 10.15.1.2 22 300 1000",
                "10.15.1.2 22 10.15.0.2 40002 3000 1100", "10.15.0.3 40003 10.15.1.3 8080 50 1000");
    }

    @AfterAll
    static void stop() throws Exception {
        run.stop();
    }

    @Test
    void stitcherPairsTheConversationsAndTheRawWritersStoreThem() throws Exception {
        assertTrue(await(30, () -> rawData().size() >= 3), "raw data documents");
        // Keys each raw document by its initiator address and joins the checked fields in a fixed
        // order, so a whole conversation compares as one string.
        Map<String, String> byInitiator = rawData().stream().collect(Collectors.toMap(d -> d.get("initIP").asText(),
                d -> Stream.of("respIP", "initPort", "respPort", "initBytes", "respBytes", "initFlows", "respFlows", "bidirectional",
                        "traffic_class_id", "IPversion", "exportedBy", "exporterIP").map(f -> d.path(f).asText()).collect(Collectors.joining(" "))));
        // Worked example: the first conversation has initBytes 300 = 100 + 200 from its two
        // request records, so initFlows is 2, and respBytes is 1000 from the single reply. The
        // unanswered flow has 0 response bytes, 0 response flows and bidirectional false.
        assertEquals(Map.of("10.15.0.1", "10.15.1.1 40001 443 300 1000 2 1 true Web IPv4 netflow 127.0.0.1",
                "10.15.0.2", "10.15.1.2 40002 22 300 3000 1 1 true Others IPv4 netflow 127.0.0.1",
                "10.15.0.3", "10.15.1.3 40003 8080 50 0 1 0 false Others IPv4 netflow 127.0.0.1"), byInitiator);
    }

    @Test
    void entropyAggregatorAndWriterJobStoreAnomalyMetricsPerTrafficClass() throws Exception {
        assertTrue(await(30, () -> rawData().size() >= 3), "raw data documents");
        // Sleeping longer than the 3000 ms epoch puts the next flow in a later epoch.
        Thread.sleep(3500);
        // a flow of a later epoch closes the epoch of the conversations
        send("10.15.0.4 40004 10.15.1.4 443 70 1000");
        JobKey writer = JobKey.jobKey("bidirectional_flows-writer", "bidirectional_flows-aggregation");
        assertTrue(await(40, () -> {
            // The writer is fired on every poll, so metrics appear without waiting for its own
            // schedule.
            AggregationScheduler.get().scheduler().triggerJob(writer);
            return metrics().stream().map(m -> m.get("traffic_class_id").asText()).collect(Collectors.toSet())
                    .containsAll(Set.of("Web", "Others"));
        }), "anomaly metrics of both traffic classes");

        for (JsonNode metric : metrics()) {
            for (String field : new String[] { "value", "baseline", "threshold_lower", "threshold_upper", "norm_value" }) {
                // Every numeric field of every metric must parse as a number other than NaN.
                assertFalse(Double.isNaN(Double.parseDouble(metric.get(field).asText())), field + " of " + metric);
            }
        }
        // the first metric of a feature has no earlier score in its window: its score is its delta
        for (JsonNode metric : metrics().stream().collect(Collectors.toMap(m -> m.get("traffic_class_id").asText() + m.get("feature").asText(),
                m -> m, (a, b) -> a.get("time").asText().compareTo(b.get("time").asText()) <= 0 ? a : b)).values()) {
            assertEquals(metric.get("anomaly_score_delta").asText(), metric.get("anomaly_score").asText(), metric.toString());
        }
        assertTrue(await(10, () -> !documents("flow.elastic.metrics.hosts", "aggregated_data_*", null).isEmpty()), "aggregated data");
    }

    @Test
    void archiverWritesTheFlowsAndCleanupRemovesThemBelowTheFreeSpaceSetting() throws Exception {
        JobKey cleanup = JobKey.jobKey("cleanup", "archive");
        Set<String> flows = new TreeSet<>();
        assertTrue(await(30, () -> {
            // Cleanup runs before each read, still at the default free space setting, and the
            // flows must survive it.
            AggregationScheduler.get().scheduler().triggerJob(cleanup);
            // Each poll reads every file again, and the set also goes into the failure message.
            flows.clear();
            for (Path file : archives()) {
                // the repo's reader: the CompressedBuffer objects of the file, each a list of TinyFlow
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file.toFile()))) {
                    while (true) {
                        for (TinyFlow flow : ((CompressedBuffer) in.readObject()).decompress()) {
                            byte[] src = flow.get(CFlowType.IPV4_SRC_ADDR.type());
                            // src[3] is the last octet of the source address, so the first record
                            // becomes "1:40001>443 100".
                            flows.add(src[3] + ":" + flow.getInt(CFlowType.L4_SRC_PORT.type()) + ">"
                                    + flow.getInt(CFlowType.L4_DST_PORT.type()) + " " + flow.getLong(CFlowType.IN_BYTES.type()));
                        }
                    }
                } catch (EOFException end) {
                    // every buffer read
                }
            }
            return flows.containsAll(List.of("1:40001>443 100", "1:443>40001 1000", "1:40001>443 200", "2:40002>22 300",
                    "2:22>40002 3000", "3:40003>8080 50"));
        }), "archived flows " + flows);

        // No disk has Integer.MAX_VALUE MB free, so once the controller is told of the change the
        // next cleanup should remove every archive. The order of storing, notifying and then
        // triggering matters.
        run.store("SERVICE_MIN_FREE_SPACE_MB", Integer.MAX_VALUE);
        ServiceController.get().notifyOnConfigurationChange(ObservationType.ARCHIVER_PROPERTIES);
        AggregationScheduler.get().scheduler().triggerJob(cleanup);
        assertTrue(await(20, () -> archives().isEmpty()), "archives left");
    }

    private static List<JsonNode> rawData() throws Exception {
        // found through the template's types: the addresses as ip, the start as a date
        return documents("flow.elastic.raw.hosts", "raw_data_*",
                "{\"bool\":{\"filter\":[{\"term\":{\"initIP\":\"10.15.0.0/16\"}},{\"range\":{\"start\":{\"gte\":\"now-1h\"}}}]}}");
    }

    private static List<JsonNode> metrics() throws Exception {
        return documents("flow.elastic.metrics.hosts", "anomaly_metrics_*", null);
    }

    private static List<Path> archives() throws Exception {
        // Before the archiver has written anything the folder may not exist, and Files.walk would
        // throw on a missing start path.
        if (!Files.isDirectory(home.resolve("archive"))) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(home.resolve("archive"))) {
            // Files.walk also descends into subfolders, so archives at any depth are found.
            return files.filter(f -> f.toString().endsWith(".nfa")).collect(Collectors.toList());
        }
    }
}
