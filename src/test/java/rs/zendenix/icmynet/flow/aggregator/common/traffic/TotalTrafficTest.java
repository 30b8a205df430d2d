/*
 * Checks that TotalTraffic, given one flow with bytes, packets and a protocol but no port fields,
 * adds it to the inbound bytes and the inbound flow count and leaves both the initiator and the
 * responder byte totals at zero.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.utility.server.BytesUtil;

/**
 * A flow without ports (ICMP) adds to the in volume of the total counter and to neither the
 * initiator nor the responder traffic.
 */
class TotalTrafficTest {

    @Test
    void flowWithoutPortsCountsInTheVolumeOnly() {
        CFlow flow = new CFlow();
        flow.putField(new CFlowField(CFlowType.IN_BYTES.type(), BytesUtil.intToBytes(840)));
        flow.putField(new CFlowField(CFlowType.IN_PKTS.type(), BytesUtil.intToBytes(10)));
        // No L4 port fields are put, and this is what must keep the flow out of the initiator and
        // responder sums.
        flow.putField(new CFlowField(CFlowType.PROTOCOL.type(), new byte[] { 1 }));

        TotalTraffic traffic = new TotalTraffic();
        traffic.count(flow, TrafficDirection.IN);

        assertEquals(840, traffic.getVolume().getBytesIn());
        // The flow counts as one flow, whatever its 10 packets.
        assertEquals(1, traffic.getVolume().getFlowsIn());
        assertEquals(0, traffic.getVolume().getBytesIni() + traffic.getVolume().getBytesRes());
    }
}
