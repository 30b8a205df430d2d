package rs.zendenix.icmynet.manager.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.zendenix.icmynet.flow.aggregator.filtering.FlowFilterProvider;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;

/**
 * The traffic classes the flow stitcher tags paired flows with.
 */
class TrafficPartitioningClassesManagerTest {

    @TempDir
    Path home;

    @AfterEach
    void restoreHome() {
        System.clearProperty(Settings.HOME);
    }

    @Test
    void shippedFileTagsAllTrafficOthers() {
        System.setProperty(Settings.HOME, home.toString());
        assertEquals(List.of(), TrafficPartitioningClassesManager.get().getTrafficClasses());
        assertEquals(List.of("Others"), TrafficPartitioningClassesManager.get().getTrafficClassNames());
    }

    @Test
    void classInHomeFolderAcceptsFlowsMeetingAllItsConditions() throws Exception {
        write("# comment\nDNS = PROTOCOL EQUALS 17 & DST_PORT EQUALS 53\nNet = SRC_IP ADDRESS_IN 10.1.0.0/16\n");
        List<FilterActionSet> classes = TrafficPartitioningClassesManager.get().getTrafficClasses();

        assertEquals(List.of("DNS", "Net", "Others"), TrafficPartitioningClassesManager.get().getTrafficClassNames());
        FilterActionSet dns = classes.get(0);
        assertEquals("ACCEPT", dns.getOutcome(flow(17, 53, "10.1.2.3"), FlowFilterProvider.get()));
        assertEquals("REJECT", dns.getOutcome(flow(6, 53, "10.1.2.3"), FlowFilterProvider.get()));
        assertEquals("ACCEPT", classes.get(1).getOutcome(flow(6, 80, "10.1.2.3"), FlowFilterProvider.get()));
        assertEquals("REJECT", classes.get(1).getOutcome(flow(6, 80, "10.2.2.3"), FlowFilterProvider.get()));
    }

    @Test
    void malformedLineIsRefused() throws Exception {
        write("DNS = PROTOCOL IS 17\n");
        assertThrows(IllegalStateException.class, () -> TrafficPartitioningClassesManager.get().getTrafficClasses());
        write("PROTOCOL EQUALS 17\n");
        assertThrows(IllegalStateException.class, () -> TrafficPartitioningClassesManager.get().getTrafficClasses());
    }

    private void write(String text) throws Exception {
        Files.writeString(home.resolve(TrafficPartitioningClassesManager.FILE_NAME), text);
        System.setProperty(Settings.HOME, home.toString());
    }

    private static CFlow flow(int protocol, int dstPort, String src) {
        CFlow flow = new CFlow();
        flow.setExporterAddress(new byte[] {(byte) 192, 0, 2, 1});
        flow.putField(new CFlowField(CFlowType.PROTOCOL.type(), new byte[] {(byte) protocol}));
        flow.putField(new CFlowField(CFlowType.L4_DST_PORT.type(), new byte[] {(byte) (dstPort >> 8), (byte) dstPort}));
        String[] b = src.split("\\.");
        flow.putField(new CFlowField(CFlowType.IPV4_SRC_ADDR.type(), new byte[] {(byte) Integer.parseInt(b[0]),
                (byte) Integer.parseInt(b[1]), (byte) Integer.parseInt(b[2]), (byte) Integer.parseInt(b[3])}));
        return flow;
    }
}
