/*
 * Checks the Elasticsearch side of counter persistence: ElasticTrafficWritter storing exporter and
 * interface counters as G1 documents, and ElasticTrafficAggregator rolling one day's G1 documents
 * up into hourly G2 documents. The settings are prepared once for the class, and the day's G1, G2
 * and G3 indices are deleted before and after every test so that each test starts empty. write
 * builds one flow, counts it into three counters and writes them for a given grain end, while
 * documents and search refresh an index and read the stored sources back. A third test blocks
 * reads on the G1 index so that the roll-up's search fails.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionException;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.search.Hit;
import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticSettingsManager;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterTotalCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceTotalCounter;
import rs.zendenix.icmynet.flow.aggregator.persistance.WriteProperties;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;
import rs.zendenix.icmynet.utility.server.BytesUtil;

/**
 * Counter documents in the Elasticsearch of the settings (the stand-in): the writer puts exporter
 * and interface counters into the day's G1 index, the roll-up makes hourly G2 documents of a day.
 */
class ElasticTrafficTest {

    private static final LocalDate DAY = LocalDate.of(2001, 2, 3);
    /**
     * The index names carry the level and the day of DAY, and deleting all three with
     * ignoreUnavailable works whether or not they exist.
     */
    private static final List<String> INDICES = List.of("netflow_g1_20010203", "netflow_g2_20010203",
            "netflow_g3_20010203");
    private static final IPAddress EXPORTER = IPAddressFactory.createAddress("10.0.0.1");

    private final ElasticsearchClient client = ElasticConnectionProvider.ecpInstance.getClient8x();
    /** length of a G1 grain in seconds */
    private final int grain = AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() * 60;

    @BeforeAll
    static void templates() {
        // Runs once, before any test writes a document.
        new ElasticSettingsManager(ElasticConnectionProvider.ecpInstance.getClient()).prepareElasticDatabase();
    }

    @BeforeEach
    @AfterEach
    void dropIndices() throws IOException {
        client.indices().delete(d -> d.index(INDICES).ignoreUnavailable(true));
    }

    @Test
    void writesExporterAndInterfaceCountersIntoTheDaysG1IndexWithTheirTags() throws IOException {
        // One write makes three documents, one per counter, told apart by index_tag.
        write(DAY.atTime(10, 5), 1000);

        Map<String, Map<String, Object>> byTag = documents("netflow_g1_20010203");
        assertEquals(List.of("ed_pr", "ed_to", "ei_to"), byTag.keySet().stream().sorted().toList());
        Map<String, Object> exporterTotal = byTag.get("ed_to");
        assertEquals("10.0.0.1", exporterTotal.get("exporter"));
        assertEquals(1000, ((Number) exporterTotal.get("byte")).intValue());
        // The document time is the start of the grain, the end minus one grain: with 300 s, an end
        // at 10:05 gives 10:00, written with ":00.0" after the minutes.
        assertEquals(DAY.atTime(10, 5).minusSeconds(grain).toString().replace('T', ' ') + ":00.0",
                exporterTotal.get("time"));
        // The protocol counter stores the flow's protocol and the interface counter its index 3,
        // with the bytes under byte_in because that counter counted the flow as IN.
        assertEquals(6, ((Number) byTag.get("ed_pr").get("protocol")).intValue());
        assertEquals(3, ((Number) byTag.get("ei_to").get("interface")).intValue());
        assertEquals(1000, ((Number) byTag.get("ei_to").get("byte_in")).intValue());
    }

    @Test
    void rollsADayOfG1DocumentsUpIntoHourlyG2Documents() throws Exception {
        write(DAY.atTime(10, 5), 1000);
        // With a 300 s grain, the grains ending at 10:05 and 10:35 start within the 10 o'clock
        // hour, and the one ending at 12:05 starts at 12:00.
        write(DAY.atTime(10, 35), 3000);
        write(DAY.atTime(12, 5), 500);

        new ElasticTrafficAggregator().aggregateDataForDate(DAY);

        Map<String, Map<String, Object>> hours = new HashMap<>();
        for (Map<String, Object> document : search("netflow_g2_20010203")) {
            hours.put(document.get("index_tag") + " " + document.get("time"), document);
        }
        // Each hourly document is timed at the end of its hour: the grains starting at 10:00 and
        // 10:30 fall under 11:00, and the one starting at 12:00 falls under 13:00.
        assertEquals(List.of("ed_pr 2001-02-03 11:00:00.0", "ed_pr 2001-02-03 13:00:00.0", "ed_to 2001-02-03 11:00:00.0",
                "ed_to 2001-02-03 13:00:00.0", "ei_to 2001-02-03 11:00:00.0", "ei_to 2001-02-03 13:00:00.0"),
                hours.keySet().stream().sorted().toList());
        Map<String, Object> eleven = hours.get("ed_to 2001-02-03 11:00:00.0");
        // Bytes add up over the hour, 1000 + 3000 = 4000, and grain becomes 3600 for an hourly
        // document.
        assertEquals(4000, ((Number) eleven.get("byte")).intValue());
        assertEquals(3600, ((Number) eleven.get("grain")).intValue());
        assertEquals("10.0.0.1", eleven.get("exporter"));
        // byte_max and byte_min are the per-second rates of single grains, bytes divided by grain
        // seconds: with 300 s, 3000/300 = 10 and 1000/300 ≈ 3.33, and the tolerance absorbs the
        // floating-point division.
        assertEquals(3000.0 / grain, ((Number) eleven.get("byte_max")).doubleValue(), 1e-9);
        assertEquals(1000.0 / grain, ((Number) eleven.get("byte_min")).doubleValue(), 1e-9);
        assertEquals(500, ((Number) hours.get("ed_to 2001-02-03 13:00:00.0").get("byte")).intValue());
        assertEquals(4000, ((Number) hours.get("ei_to 2001-02-03 11:00:00.0").get("byte_in")).intValue());
    }

    @Test
    void aRollUpWhoseSearchFailsEndsWithAnError() throws IOException {
        write(DAY.atTime(10, 5), 1000);
        // a read block makes the search of the G1 index answer an error
        client.indices().putSettings(p -> p.index("netflow_g1_20010203").settings(s -> s.blocks(b -> b.read(true))));
        try {
            // The roll-up has to report the failed search as a JobExecutionException rather than
            // return quietly.
            assertThrows(JobExecutionException.class, () -> new ElasticTrafficAggregator().aggregateDataForDate(DAY));
        } finally {
            // The block is lifted in finally, so the index is readable again whether or not the
            // assertion held.
            client.indices().putSettings(p -> p.index("netflow_g1_20010203").settings(s -> s.blocks(b -> b.read(false))));
        }
    }

    /* one TCP flow of the given bytes into interface 3 of the exporter, written for the grain that ends at end (UTC) */
    private void write(LocalDateTime end, long bytes) throws IOException {
        CFlow flow = new CFlow();
        // Bytes are put as a long and packets as an int; the counters read both back from the
        // field bytes.
        flow.putField(new CFlowField(CFlowType.IN_BYTES.type(), BytesUtil.longToBytes(bytes)));
        flow.putField(new CFlowField(CFlowType.IN_PKTS.type(), BytesUtil.intToBytes(10)));
        flow.putField(new CFlowField(CFlowType.PROTOCOL.type(), new byte[] { 6 }));
        flow.putField(new CFlowField(CFlowType.IPV4_SRC_ADDR.type(), new byte[] { (byte) 192, 0, 2, 1 }));
        flow.putField(new CFlowField(CFlowType.IPV4_DST_ADDR.type(), new byte[] { (byte) 192, 0, 2, 2 }));
        // The same 7L goes to all three counters, and the 3 given to the interface counter is the
        // interface that appears in the ei_to document.
        SmartCounter total = new ExporterTotalCounter(EXPORTER, 7L);
        SmartCounter protocol = new ExporterProtocolCounter(EXPORTER, 7L);
        SmartCounter interfaceTotal = new InterfaceTotalCounter(EXPORTER, 7L, 3);
        // The exporter counters count the flow as OUT and the interface counter counts it as IN,
        // which is why the interface document holds byte_in.
        total.count(flow, TrafficDirection.OUT);
        protocol.count(flow, TrafficDirection.OUT);
        interfaceTotal.count(flow, TrafficDirection.IN);

        ElasticTrafficWritter writer = new ElasticTrafficWritter();
        writer.setExporterCounters(List.of(total, protocol));
        writer.setInterfaceCounters(List.of(interfaceTotal));
        writer.setPatternCounters(List.of());
        writer.setUserMappingCounters(List.of());
        WriteProperties properties = new WriteProperties();
        // timeG1 is the grain's end in epoch milliseconds, read as UTC, so the expected document
        // times do not depend on the machine's zone.
        properties.setTimeG1(end.toInstant(ZoneOffset.UTC).toEpochMilli());
        writer.write(properties);
        // The writer should report one counted entry for each of the three counters.
        assertEquals(3, writer.getCounted());
    }

    /* the documents of an index by their index tag (one each) */
    private Map<String, Map<String, Object>> documents(String index) throws IOException {
        Map<String, Map<String, Object>> byTag = new HashMap<>();
        for (Map<String, Object> document : search(index)) {
            byTag.put((String) document.get("index_tag"), document);
        }
        return byTag;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> search(String index) throws IOException {
        // The refresh makes just-written documents searchable, and without it the search could
        // miss them.
        client.indices().refresh(r -> r.index(index));
        // A size of 100 is more than any test writes, and each hit's source comes back as a plain
        // map.
        return client.search(s -> s.index(index).size(100), Map.class).hits().hits().stream()
                .map(Hit::source).map(source -> (Map<String, Object>) source).toList();
    }
}
