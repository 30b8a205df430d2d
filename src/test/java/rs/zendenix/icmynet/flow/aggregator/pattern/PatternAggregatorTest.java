/*
 * Tests the pattern aggregator, whose own thread reads the stored pattern structure and counts
 * flows taken from a RingBuffer into per-scope total counters, and tests the next-hop criterion on
 * its own. The main test stores a pattern with a protocol criterion, a subnet and a set holding
 * one address, puts flows into the buffer and polls getCounters until the expected scopes report
 * data. Stopping the thread and deleting the pattern row happen in finally, so they run whether or
 * not the checks pass.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static rs.zendenix.icmynet.manager.TestRows.insert;
import static rs.zendenix.icmynet.manager.TestRows.run;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.RingBuffer;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetTotalCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.criteria.NextHopCriteria;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

/**
 * The pattern aggregation counts flows in the stored pattern's subnet and set.
 */
class PatternAggregatorTest {

    @Test
    void countsTcpFlowsInTheStoredSubnetAndSet() throws Exception {
        // The pattern row takes only default values; its criterion, subnet and set all refer back
        // to it by pattern_id, and the cleanup deletes only this row.
        Object pattern = insert("INSERT INTO netflow.structure_pattern DEFAULT VALUES RETURNING id");
        run("INSERT INTO netflow.pattern_criteria (pattern_id, criteria_type, criteria) VALUES (?, ?, ?)", pattern, "PROTOCOL", "6");
        Object subnet = insert("INSERT INTO netflow.structure_subnet (pattern_id, address) VALUES (?, ?) RETURNING id", pattern, "10.20.0.0/16");
        Object set = insert("INSERT INTO netflow.structure_subnet_set (pattern_id) VALUES (?) RETURNING id", pattern);
        run("INSERT INTO netflow.structure_subnet_set_address (set_id, address) VALUES (?, ?)", set, "10.30.0.5");
        RingBuffer buffer = new RingBuffer();
        // The structure is read on the aggregator's own thread, so flows may be put in before it
        // is ready; the counting is therefore checked by polling.
        PatternAggregator aggregator = new PatternAggregator(buffer);
        aggregator.start();
        try {
            // UDP misses the pattern's criterion, so the subnet counts nothing until the TCP flow
            buffer.putFlow(flow(17, 10, 20, 1, 1));
            // This TCP flow's source is the set's single address, which lies outside the /16
            // subnet, so it should count for the set and for the pattern but not for the subnet.
            buffer.putFlow(flow(6, 10, 30, 0, 5));
            Set<String> counted = new TreeSet<>();
            // Scopes are written as the scope type name and the scope id, as collect builds them,
            // and set and subnet ids carry the pattern id after a dash.
            String setScope = "SET " + set + "-" + pattern;
            collect(aggregator, counted, setScope);
            // The TCP flow also fills the pattern's own total, so the pattern appears together
            // with the set.
            assertEquals(Set.of("PATTERN " + pattern, setScope), counted);
            // This TCP flow comes from inside the subnet, so only now does the subnet total gain
            // data.
            buffer.putFlow(flow(6, 10, 20, 1, 1));
            collect(aggregator, counted, "SUBNET " + subnet + "-" + pattern);
            // counted keeps what the first round found, so the second check expects all three
            // scopes.
            assertEquals(Set.of("PATTERN " + pattern, setScope, "SUBNET " + subnet + "-" + pattern), counted);
        } finally {
            // Clearing the running flag asks the loop to end, and the interrupt wakes the thread
            // if it is blocked or sleeping, so it does not outlive the test.
            aggregator.setRunning(false);
            aggregator.interrupt();
            run("DELETE FROM netflow.structure_pattern WHERE id = ?", pattern);
        }
    }

    @Test
    void givesNoCountersBeforeItsThreadHasReadTheStructure() {
        // the writer's listener may take the counters while the service is still starting
        assertEquals(List.of(), new PatternAggregator(new RingBuffer()).getCounters());
    }

    @Test
    void nextHopCriterionAcceptsAFlowWhoseNextHopLiesInItsBlock() {
        CFlow flow = flow(6, 10, 20, 1, 1);
        flow.setNextHop(IPAddressFactory.createAddress("10.0.0.254"));
        // A next hop inside the block is accepted for both directions.
        assertEquals(List.of(TrafficDirection.IN, TrafficDirection.OUT), new NextHopCriteria("10.0.0.0/8").accepts(flow));
        // A leading ! negates the block, and a refused flow yields null rather than an empty list.
        assertNull(new NextHopCriteria("!10.0.0.0/8").accepts(flow));
    }

    /** Adds the scopes of the totals that counted, until the awaited one is among them. */
    private static void collect(PatternAggregator aggregator, Set<String> counted, String awaited) throws Exception {
        // Polls every 100 ms for at most 10 s and stops early once the awaited scope is in the
        // set; on a timeout it just returns, and the caller's assertion fails.
        for (long end = System.currentTimeMillis() + 10000; !counted.contains(awaited) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (SmartCounter c : aggregator.getCounters()) {
                // Only subnet-total counters that have seen traffic are recorded, so scopes
                // without data stay out of the set.
                if (c instanceof PatternSubnetTotalCounter && ((PatternSubnetTotalCounter) c).getTotalTraffic().hasData()) {
                    counted.add(c.getScopeType().name() + " " + c.getScopeId());
                }
            }
        }
    }

    /**
     * The four ints become the source address octets, cast to bytes; the exporter, the destination
     * and both ports are the same for every flow built here.
     */
    private static CFlow flow(int protocol, int a, int b, int c, int d) {
        CFlow flow = new CFlow();
        flow.setExporterAddress(new byte[] {(byte) 192, 0, 2, 1});
        flow.putField(new CFlowField(CFlowType.PROTOCOL.type(), new byte[] {(byte) protocol}));
        flow.putField(new CFlowField(CFlowType.IPV4_SRC_ADDR.type(), new byte[] {(byte) a, (byte) b, (byte) c, (byte) d}));
        flow.putField(new CFlowField(CFlowType.IPV4_DST_ADDR.type(), new byte[] {(byte) 192, 0, 2, 99}));
        flow.putField(new CFlowField(CFlowType.L4_SRC_PORT.type(), new byte[] {(byte) 0xC3, 0x50}));
        flow.putField(new CFlowField(CFlowType.L4_DST_PORT.type(), new byte[] {0, 80}));
        return flow;
    }
}
