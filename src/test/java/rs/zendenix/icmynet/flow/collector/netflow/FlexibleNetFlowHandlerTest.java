/*
 * Drives FlexibleNetFlowHandler with hand-built datagrams and collects each flow it emits through
 * the consumer passed to its constructor. One test writes a NetFlow v5 packet of a 24-byte header
 * and two 48-byte records and checks the decoded fields. The other sends a NetFlow v9 packet and
 * then an IPFIX packet through one handler, each defining template 40000 and then carrying a data
 * record for it. ByteBuffer writes big-endian by default, as these formats require.
 */
package rs.zendenix.icmynet.flow.collector.netflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

class FlexibleNetFlowHandlerTest {

    /** One NetFlow v5 record (48 bytes). */
    private static void record(ByteBuffer b, int src, int dst, int nextHop, int srcPort, int dstPort, int bytes,
            int flags, int protocol) {
        // Fields in v5 record order: source, destination, next hop, input interface 3, output
        // interface 4, 7 packets, the byte count, first and last uptime 1000 and 2000, the two
        // ports, a pad byte, TCP flags, protocol, TOS 0, source AS 64512, destination AS 65001,
        // masks 24 and 16, and two pad bytes.
        b.putInt(src).putInt(dst).putInt(nextHop).putShort((short) 3).putShort((short) 4)
            .putInt(7).putInt(bytes).putInt(1000).putInt(2000)
            .putShort((short) srcPort).putShort((short) dstPort).put((byte) 0).put((byte) flags).put((byte) protocol)
            .put((byte) 0).putShort((short) 64512).putShort((short) 65001).put((byte) 24).put((byte) 16).putShort((short) 0);
    }

    @Test
    void v5DatagramBecomesOneFlowPerRecord() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(24 + 2 * 48);
        // Header: version 5, record count 2, uptime 5000 ms, export time 1_700_000_000 s, zero
        // nanoseconds, flow sequence 1 and a zero engine and sampling word.
        b.putShort((short) 5).putShort((short) 2).putInt(5000).putInt(1_700_000_000).putInt(0).putInt(1).putInt(0);
        // 0xB2D05E00 is negative when read as a signed int. The assertion expects 3_000_000_000,
        // so the byte count has to be read as an unsigned 32-bit value.
        record(b, 0x0A010203, 0xC0A80001, 0x0A0000FE, 50000, 443, 0xB2D05E00, 0x12, 6);
        record(b, 0xAC100001, 0x0A000005, 0, 53, 40000, 120, 0, 17);
        List<CFlow> flows = new ArrayList<>();
        InetAddress exporter = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});

        new FlexibleNetFlowHandler(flows::add).handlePacket(new DatagramPacket(b.array(), b.capacity(), exporter, 2055));

        assertEquals(2, flows.size());
        CFlow first = flows.get(0);
        assertEquals(IPAddressFactory.createAddress("127.0.0.1"), first.getIpAddress());
        assertEquals(IPAddressFactory.createAddress("10.1.2.3"), first.getSrcOrDstIpAddress(TrafficOrigin.SOURCE));
        assertEquals(IPAddressFactory.createAddress("192.168.0.1"), first.getSrcOrDstIpAddress(TrafficOrigin.DESTINATION));
        assertEquals(IPAddressFactory.createAddress("10.0.0.254"), first.getNextHop());
        assertEquals(50000L, first.getLong(CFlowType.L4_SRC_PORT.type()));
        assertEquals(443L, first.getLong(CFlowType.L4_DST_PORT.type()));
        assertEquals(3_000_000_000L, first.getLong(CFlowType.IN_BYTES.type()));
        assertEquals(7L, first.getLong(CFlowType.IN_PKTS.type()));
        assertEquals((short) 0x12, first.getShort(CFlowType.TCP_FLAGS.type()));
        assertEquals((short) 6, first.getShort(CFlowType.PROTOCOL.type()));
        assertEquals(65001L, first.getLong(CFlowType.DST_AS.type()));
        // The expected value is the export time in milliseconds minus the uptime: 1_700_000_000 ×
        // 1000 − 5000.
        assertEquals(1_700_000_000_000L - 5000, first.getRelativeTime());

        CFlow second = flows.get(1);
        assertEquals(IPAddressFactory.createAddress("172.16.0.1"), second.getSrcOrDstIpAddress(TrafficOrigin.SOURCE));
        assertEquals(IPAddressFactory.createAddress("10.0.0.5"), second.getSrcOrDstIpAddress(TrafficOrigin.DESTINATION));
        assertEquals(53L, second.getLong(CFlowType.L4_SRC_PORT.type()));
        assertEquals(40000L, second.getLong(CFlowType.L4_DST_PORT.type()));
        assertEquals(120L, second.getLong(CFlowType.IN_BYTES.type()));
        assertEquals((short) 17, second.getShort(CFlowType.PROTOCOL.type()));
    }

    @Test
    void dataOfATemplateIdAbove32767BecomesAFlow() throws Exception {
        // NetFlow v9 (template flow set 0) and IPFIX (template set 2): a template 40000 of IN_BYTES, then its data
        ByteBuffer v9 = ByteBuffer.allocate(20 + 12 + 8);
        // v9 header: version 9, count 2, uptime 5000, export time, sequence 1, source id 0.
        // Template flow set 0 follows, with length 12, defining template 40000 with one 4-byte
        // IN_BYTES field.
        v9.putShort((short) 9).putShort((short) 2).putInt(5000).putInt(1_700_000_000).putInt(1).putInt(0);
        v9.putShort((short) 0).putShort((short) 12).putShort((short) 40000).putShort((short) 1)
            .putShort(CFlowType.IN_BYTES.type()).putShort((short) 4);
        // The data flow set has id 40000 and length 8, that is 4 header bytes plus the value. As a
        // signed short, 40000 is negative, so the set id has to be read unsigned to find the
        // template.
        v9.putShort((short) 40000).putShort((short) 8).putInt(1234);
        ByteBuffer ipfix = ByteBuffer.allocate(16 + 12 + 8);
        // IPFIX header: version 10, total length 36 (16 + 12 + 8), export time, sequence 1 and
        // domain 0. Set 2 carries the same template definition.
        ipfix.putShort((short) 10).putShort((short) 36).putInt(1_700_000_000).putInt(1).putInt(0);
        ipfix.putShort((short) 2).putShort((short) 12).putShort((short) 40000).putShort((short) 1)
            .putShort(CFlowType.IN_BYTES.type()).putShort((short) 4);
        ipfix.putShort((short) 40000).putShort((short) 8).putInt(5678);
        List<CFlow> flows = new ArrayList<>();
        FlexibleNetFlowHandler handler = new FlexibleNetFlowHandler(flows::add);
        InetAddress exporter = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});

        // Both packets reuse template id 40000 on one handler. The expected list of 1234 then 5678
        // shows each data record decoded with the template sent just before it.
        for (ByteBuffer b : List.of(v9, ipfix)) {
            handler.handlePacket(new DatagramPacket(b.array(), b.capacity(), exporter, 2055));
        }

        assertEquals(List.of(1234L, 5678L), flows.stream().map(f -> f.getLong(CFlowType.IN_BYTES.type())).toList());
    }
}
