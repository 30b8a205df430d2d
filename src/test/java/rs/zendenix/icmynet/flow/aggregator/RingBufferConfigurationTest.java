package rs.zendenix.icmynet.flow.aggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static rs.zendenix.icmynet.manager.TestRows.insert;
import static rs.zendenix.icmynet.manager.TestRows.run;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.netflow.ServiceConfigurationManager;
import rs.zendenix.icmynet.manager.netflow.ServiceConfigurationManagerImpl;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.filter.actions.FilterAction;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;

/**
 * The ring buffer with the configuration the aggregator gives it: sample ratios read from the
 * database, and filters.
 */
class RingBufferConfigurationTest {

    @Test
    void storedSampleRatioScalesTheExportersFlows() throws Exception {
        // Stores ratios of 100 for bytes, 10 for packets and 2 for flows; insert returns the new
        // id, used for the address row and the cleanup.
        Object ratioId = insert("INSERT INTO netflow.exporter_sample_ratio (bytes_ratio, packets_ratio, flows_ratio)"
                + " VALUES (?, ?, ?) RETURNING id", 100, 10, 2);
        run("INSERT INTO netflow.exporter_sample_ratio_address (ratio_id, address) VALUES (?, ?)", ratioId, "198.51.100.9");
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        ServiceConfigurationManager manager = new ServiceConfigurationManagerImpl();
        manager.setEm(em);
        RingBuffer buffer = new RingBuffer();
        // The ratio row is deleted right after the ratios are read, so the rest of the test
        // depends only on what setSampleRatios received.
        try {
            buffer.setSampleRatios(manager.getAllSampleRatios());
        } finally {
            em.close();
            run("DELETE FROM netflow.exporter_sample_ratio WHERE id = ?", ratioId);
        }

        buffer.putFlow(flow(9));
        CFlow scaled = buffer.getFlow(1);
        // 1500 bytes times 100 gives 150000 and 3 packets times 10 gives 30; the flow count is
        // expected to equal the ratio of 2.
        assertEquals(150000L, scaled.getLong(CFlowType.IN_BYTES.type()));
        assertEquals(30L, scaled.getLong(CFlowType.IN_PKTS.type()));
        assertEquals(2L, scaled.getLong(CFlowType.FLOWS.type()));
        buffer.putFlow(flow(10));
        // Exporter .10 has no stored ratio, so its 1500 bytes are expected to come back unchanged.
        assertEquals(1500L, buffer.getFlow(1).getLong(CFlowType.IN_BYTES.type()));
    }

    @Test
    void rejectAppendedForARemovedExporterOverridesAnEarlierAccept() throws Exception {
        RingBuffer buffer = new RingBuffer();
        CFlow first = flow(9);
        buffer.putFlow(first);
        // With no filters set, the buffer is expected to return the very object it was given.
        assertSame(first, buffer.getFlow(1));

        FilterActionSet filters = new FilterActionSet("NETFLOW", "REJECT");
        // The accept covers the whole /24, including .9; the reject added after it names .9 alone
        // and is expected to win for that exporter.
        filters.addAction(action("ACCEPT", new SimpleCriterion("ADDRESS_IN", "EXPORTER", "198.51.100.0/24")));
        filters.addAction(action("REJECT", new SimpleCriterion("ADDRESS_EQUALS", "EXPORTER", "198.51.100.9")));
        buffer.setFilters(filters);
        buffer.putFlow(flow(9));
        CFlow kept = flow(10);
        buffer.putFlow(kept);
        // Only the flow from .10 should have been admitted, so getFlow(1) is expected to return it
        // rather than the second .9 flow.
        assertSame(kept, buffer.getFlow(1));
    }

    private static FilterAction action(String outcome, SimpleCriterion criterion) {
        FilterAction action = new FilterAction();
        action.setAction(outcome);
        action.setCriterion(criterion);
        return action;
    }

    private static CFlow flow(int exporterHost) {
        CFlow flow = new CFlow();
        flow.setExporterAddress(new byte[] {(byte) 198, 51, 100, (byte) exporterHost});
        // The two bytes 0x05DC make 1500, the byte count the scaling test multiplies.
        flow.putField(new CFlowField(CFlowType.IN_BYTES.type(), new byte[] {0x05, (byte) 0xDC}));
        flow.putField(new CFlowField(CFlowType.IN_PKTS.type(), new byte[] {3}));
        return flow;
    }
}
