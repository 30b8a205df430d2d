/*
 * Each test points Settings.HOME at a fresh JUnit temporary folder and asks
 * TrafficPartitioningClassesManager.get() for the classes configured there. restoreHome clears the
 * property afterwards so later tests are not affected. With no file in the folder there are no
 * filter classes and only the name "Others". A written file gives one class per "name =
 * conditions" line, in file order, with "Others" added last.
 */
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
        // An empty folder yields no filter classes, yet "Others" is still listed as a name.
        assertEquals(List.of(), TrafficPartitioningClassesManager.get().getTrafficClasses());
        assertEquals(List.of("Others"), TrafficPartitioningClassesManager.get().getTrafficClassNames());
    }

    @Test
    void classInHomeFolderAcceptsFlowsMeetingAllItsConditions() throws Exception {
        // The comment line is skipped, "&" joins conditions that must all hold, and "=" is
        // accepted in place of EQUALS, as the TCP line shows.
        write("# comment\nUDP = PROTOCOL EQUALS 17 & EXPORTER ADDRESS_IN 10.1.0.0/16\nTCP = PROTOCOL = 6\n");
        List<FilterActionSet> classes = TrafficPartitioningClassesManager.get().getTrafficClasses();

        assertEquals(List.of("UDP", "TCP", "Others"), TrafficPartitioningClassesManager.get().getTrafficClassNames());
        assertEquals("ACCEPT", classes.get(0).getOutcome(flow(17, 1), FlowFilterProvider.get()));
        assertEquals("REJECT", classes.get(0).getOutcome(flow(17, 2), FlowFilterProvider.get()));
        assertEquals("REJECT", classes.get(0).getOutcome(flow(6, 1), FlowFilterProvider.get()));
        assertEquals("ACCEPT", classes.get(1).getOutcome(flow(6, 2), FlowFilterProvider.get()));
    }

    @Test
    void malformedLineIsRefused() throws Exception {
        // IS is not an operator, so reading the classes throws IllegalStateException instead of
        // skipping the line.
        write("UDP = PROTOCOL IS 17\n");
        assertThrows(IllegalStateException.class, () -> TrafficPartitioningClassesManager.get().getTrafficClasses());
    }

    private void write(String text) throws Exception {
        Files.writeString(home.resolve(TrafficPartitioningClassesManager.FILE_NAME), text);
        System.setProperty(Settings.HOME, home.toString());
    }

    private static CFlow flow(int protocol, int exporterNet) {
        CFlow flow = new CFlow();
        flow.setExporterAddress(new byte[] {10, (byte) exporterNet, 2, 3});
        // The protocol is stored as a single byte, so a value above 255 would wrap; for example,
        // 256 becomes 0.
        flow.putField(new CFlowField(CFlowType.PROTOCOL.type(), new byte[] {(byte) protocol}));
        return flow;
    }
}
