package rs.zendenix.icmynet.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.zendenix.icmynet.flow.ServiceRun.await;
import static rs.zendenix.icmynet.flow.ServiceRun.documents;
import static rs.zendenix.icmynet.flow.ServiceRun.send;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Paired flows that find the raw-data queue full (one place, no queue writer) go through the
 * Chronicle queue and its writer into the raw-data index.
 */
class RawDataOverflowTest {

    @TempDir
    Path home;

    @Test
    void flowsBeyondTheQueueCapacityReachTheIndexThroughTheChronicleQueue() throws Exception {
        ServiceRun run = start(1);
        try {
            send("10.15.2.1 41001 10.15.3.1 80 100 1000", "10.15.3.1 80 10.15.2.1 41001 900 1100",
                    "10.15.2.2 41002 10.15.3.2 80 200 1000", "10.15.2.3 41003 10.15.3.3 80 300 1000");
            assertTrue(await(40, () -> overflow().size() >= 2), "documents from the Chronicle queue");
            // the queue of this run's folder (a stop closes the queue of an earlier run)
            assertTrue(Files.isDirectory(home.resolve("temp").resolve("discarded-flows")));
            // the first flow finalised keeps the queue's only place
            assertEquals(2, overflow().size());
            assertTrue(Set.of("10.15.2.1 10.15.3.1 80 100 900 1 1 Others IPv4 netflow", "10.15.2.2 10.15.3.2 80 200 0 1 0 Others IPv4 netflow",
                    "10.15.2.3 10.15.3.3 80 300 0 1 0 Others IPv4 netflow").containsAll(overflow()), overflow().toString());
        } finally {
            run.stop();
        }
    }

    @Test
    void theStopSendsTheFlowsTheQueueWriterStillHolds() throws Exception {
        ServiceRun run = start(1000);
        try {
            send("10.15.4.1 42001 10.15.5.1 80 100 1000", "10.15.4.2 42002 10.15.5.2 80 200 1000",
                    "10.15.4.3 42003 10.15.5.3 80 300 1000");
            // the stitcher finalises the idle flows, the writer holds two of them in its batch of a thousand
            Thread.sleep(8000);
        } finally {
            run.stop();
        }
        assertTrue(await(20, () -> overflow().stream().filter(d -> d.startsWith("10.15.4.")).count() == 2), overflow().toString());
    }

    /** One place in the raw-data queue and no queue writer; the Chronicle queue's writer sends batches of the given size. */
    private ServiceRun start(int numberOfActions) throws Exception {
        return ServiceRun.bidirectional(home, "check_period_millis=300\nallowed_idle_periods=2\nidle_period_millis=1000\n"
                + "number_of_actions=" + numberOfActions + "\nnumber_of_threads=0\nraw_traffic_queue_storage_capacity=1\n", "");
    }

    private static Set<String> overflow() throws Exception {
        return documents("flow.elastic.raw.hosts", "raw_data_*", null).stream().filter(d -> !d.get("fromBuffer").asBoolean())
                .map(d -> Stream.of("initIP", "respIP", "respPort", "initBytes", "respBytes", "initFlows", "respFlows",
                        "traffic_class_id", "IPversion", "exportedBy").map(f -> d.get(f).asText()).collect(Collectors.joining(" ")))
                .collect(Collectors.toSet());
    }
}
