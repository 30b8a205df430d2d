package rs.zendenix.icmynet.flow.collector.sflow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

/**
 * Feeds SFlowHandler one sFlow v5 datagram built here (XDR, big-endian) with an expanded flow
 * sample carrying a sampled Ethernet/IPv4/TCP header and router data, a counter sample, and a
 * compact flow sample carrying socket and HTTP records.
 */
class SFlowHandlerTest {

    @Test
    void datagramBecomesOneCFlowPerFlowSample() throws Exception {
        List<CFlow> flows = new ArrayList<>();
        SFlowHandler handler = new SFlowHandler(flows::add);

        byte[] datagram = datagram();
        byte[] receiveBuffer = new byte[2048]; // as the collector receives: the array is longer than the datagram
        System.arraycopy(datagram, 0, receiveBuffer, 0, datagram.length);
        handler.handlePacket(new DatagramPacket(receiveBuffer, datagram.length, InetAddress.getLoopbackAddress(), 6343));

        assertEquals(2, flows.size());

        CFlow raw = flows.get(0);
        assertArrayEquals(InetAddress.getLoopbackAddress().getAddress(), raw.getExporterAddress());
        assertArrayEquals(ip("192.0.2.10"), raw.get(CFlowType.IPV4_SRC_ADDR.type()));
        assertArrayEquals(ip("198.51.100.20"), raw.get(CFlowType.IPV4_DST_ADDR.type()));
        assertEquals(44321, raw.getInt(CFlowType.L4_SRC_PORT.type()));
        assertEquals(443, raw.getInt(CFlowType.L4_DST_PORT.type()));
        assertEquals(6, raw.getInt(CFlowType.PROTOCOL.type()));
        assertEquals(0x12, raw.getInt(CFlowType.TCP_FLAGS.type()));
        assertEquals(0x28, raw.getInt(CFlowType.SRC_TOS.type()));
        assertEquals(1514L, raw.getLong(CFlowType.IN_BYTES.type()));
        assertEquals(3L, raw.getLong(CFlowType.INPUT_SNMP.type()));
        assertEquals(7L, raw.getLong(CFlowType.OUTPUT_SNMP.type()));
        assertEquals(512L, raw.getLong(CFlowType.SAMPLING_INTERVAL.type()));
        assertArrayEquals(ip("192.0.2.1"), raw.get(CFlowType.IPV4_NEXT_HOP.type()));
        assertEquals(IPAddressFactory.createAddress(ip("192.0.2.1")), raw.getNextHop());

        CFlow socket = flows.get(1);
        assertArrayEquals(ip("192.0.2.30"), socket.get(CFlowType.IPV4_SRC_ADDR.type()));
        assertArrayEquals(ip("198.51.100.40"), socket.get(CFlowType.IPV4_DST_ADDR.type()));
        assertEquals(8080, socket.getInt(CFlowType.L4_SRC_PORT.type()));
        assertEquals(51000, socket.getInt(CFlowType.L4_DST_PORT.type()));
        assertEquals(6, socket.getInt(CFlowType.PROTOCOL.type()));
        assertEquals(300L + 1200L, socket.getLong(CFlowType.IN_BYTES.type()));
        assertEquals(5L, socket.getLong(CFlowType.INPUT_SNMP.type()));
        assertEquals(9L, socket.getLong(CFlowType.OUTPUT_SNMP.type()));
        assertEquals(1000L, socket.getLong(CFlowType.SAMPLING_INTERVAL.type()));
    }

    private static byte[] datagram() throws IOException {
        Xdr d = new Xdr();
        d.ints(5, 1).bytes(ip("192.0.2.254")).ints(0, 42, 123456, 3); // version, agent, sub-agent, sequence, uptime, samples

        // Expanded flow sample (format 3): sequence, source type/index, rate 512, pool, drops, in (0,3), out (0,7).
        Xdr expanded = new Xdr().ints(1, 0, 3, 512, 51200, 0, 0, 3, 0, 7, 2);
        Xdr header = new Xdr().ints(1, 1514, 4).opaque(ethernetIpv4Tcp()); // Ethernet, frame length, stripped
        expanded.ints(1).opaque(header.toBytes());
        expanded.ints(1002).opaque(new Xdr().ints(1).bytes(ip("192.0.2.1")).ints(24, 16).toBytes());
        d.ints(3).opaque(expanded.toBytes());

        // A counter sample (format 2) the handler does not turn into a flow.
        d.ints(2).opaque(new Xdr().ints(1, 3, 0).toBytes());

        // Compact flow sample (format 1): sequence, source id, rate 1000, pool, drops, in 5, out 9.
        Xdr compact = new Xdr().ints(1, 5, 1000, 100000, 0, 5, 9, 2);
        compact.ints(2100).opaque(new Xdr().ints(6).bytes(ip("192.0.2.30")).bytes(ip("198.51.100.40")).ints(8080, 51000).toBytes());
        Xdr http = new Xdr().ints(2, 1001).string("/index.html").string("example.org").string("").string("test")
                .string("").string("").string("text/html");
        http.hyper(300).hyper(1200).ints(2500, 200);
        compact.ints(2206).opaque(http.toBytes());
        d.ints(1).opaque(compact.toBytes());
        return d.toBytes();
    }

    /** Ethernet header, IPv4 header (TOS 0x28, TCP) and the first 20 bytes of a SYN+ACK segment, 54 bytes (padded in XDR). */
    private static byte[] ethernetIpv4Tcp() throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        out.write(new byte[] { 2, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 2 });
        out.writeShort(0x0800);
        out.write(new byte[] { 0x45, 0x28, 0x05, (byte) 0xDC, 0, 0, 0x40, 0, 64, 6, 0, 0 });
        out.write(ip("192.0.2.10"));
        out.write(ip("198.51.100.20"));
        out.writeShort(44321);
        out.writeShort(443);
        out.writeInt(1);
        out.writeInt(2);
        out.write(new byte[] { 0x50, 0x12, 0x10, 0, 0, 0, 0, 0 });
        return frame.toByteArray();
    }

    private static byte[] ip(String address) throws IOException {
        return InetAddress.getByName(address).getAddress();
    }

    /** Writes XDR units: big-endian ints and hypers, opaque data and strings padded to four bytes. */
    private static final class Xdr {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Xdr ints(int... values) throws IOException {
            for (int v : values) {
                out.writeInt(v);
            }
            return this;
        }

        Xdr hyper(long value) throws IOException {
            out.writeLong(value);
            return this;
        }

        Xdr bytes(byte[] raw) throws IOException {
            out.write(raw);
            return this;
        }

        Xdr opaque(byte[] data) throws IOException {
            out.writeInt(data.length);
            out.write(data);
            out.write(new byte[(4 - data.length % 4) % 4]);
            return this;
        }

        Xdr string(String s) throws IOException {
            return opaque(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        }

        byte[] toBytes() {
            return bytes.toByteArray();
        }
    }
}
