/*
 * Decodes NetFlow v5 packets, whose records have a fixed layout, so one static template describes
 * every record and no template sets are read. handle reads the record count and time fields from
 * the 24-byte header, then builds a lazy stream that turns each 48-byte record into a CFlow and
 * hands it to the callback. Buffer reads happen as side effects inside the stream stages, so the
 * sequential, ordered stream is what keeps fields read in wire order.
 */
package rs.zendenix.icmynet.flow.collector.cisco.handler;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.stream.IntStream;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.collector.cisco.Template;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

public class NetFlowV5Handler extends NetFlowHandler {

    /**
     * Twenty descriptors in wire order adding up to 48 bytes per record; the NF_V5_PADDING entries
     * describe bytes that are skipped, not stored.
     */
    private static Template netflowTemplateV5;

    static {
        netflowTemplateV5 = new Template(false);

        netflowTemplateV5.addDescriptor(CFlowType.IPV4_SRC_ADDR.type(), 4);
        netflowTemplateV5.addDescriptor(CFlowType.IPV4_DST_ADDR.type(), 4);
        netflowTemplateV5.addDescriptor(CFlowType.IPV4_NEXT_HOP.type(), 4);
        netflowTemplateV5.addDescriptor(CFlowType.INPUT_SNMP.type(), 2);
        netflowTemplateV5.addDescriptor(CFlowType.OUTPUT_SNMP.type(), 2);
        netflowTemplateV5.addDescriptor(CFlowType.IN_PKTS.type(), 4);
        netflowTemplateV5.addDescriptor(CFlowType.IN_BYTES.type(), 4);
        netflowTemplateV5.addDescriptor(CFlowType.FIRST_SWITCHED.type(), 4);
        netflowTemplateV5.addDescriptor(CFlowType.LAST_SWITCHED.type(), 4);
        netflowTemplateV5.addDescriptor(CFlowType.L4_SRC_PORT.type(), 2);
        netflowTemplateV5.addDescriptor(CFlowType.L4_DST_PORT.type(), 2);
        netflowTemplateV5.addDescriptor(CFlowType.NF_V5_PADDING.type(), 1);
        netflowTemplateV5.addDescriptor(CFlowType.TCP_FLAGS.type(), 1);
        netflowTemplateV5.addDescriptor(CFlowType.PROTOCOL.type(), 1);
        netflowTemplateV5.addDescriptor(CFlowType.SRC_TOS.type(), 1);
        netflowTemplateV5.addDescriptor(CFlowType.SRC_AS.type(), 2);
        netflowTemplateV5.addDescriptor(CFlowType.DST_AS.type(), 2);
        netflowTemplateV5.addDescriptor(CFlowType.SRC_MASK.type(), 1);
        netflowTemplateV5.addDescriptor(CFlowType.DST_MASK.type(), 1);
        netflowTemplateV5.addDescriptor(CFlowType.NF_V5_PADDING.type(), 2);
    }

    public NetFlowV5Handler(NetFlowHandler.FlowCreationHandler handler) {
        super(handler);
    }

    @Override
    public void handle(InetAddress exporter, ByteBuffer packet) {
        // sysUpTime is in milliseconds at offset 4, unix seconds at offset 8, and the flow count
        // at offset 2; all are absolute reads that leave the position untouched.
        long sysUpTime = Integer.toUnsignedLong(packet.getInt(4));
        long unixSeconds = Integer.toUnsignedLong(packet.getInt(8));
        int flowCount = Short.toUnsignedInt(packet.getShort(2));
        // Records start right after the 24-byte header.
        packet.position(24);
        IntStream.range(0, flowCount)
                .mapToObj(j -> netflowTemplateV5.getDescriptors().stream().filter(
                descr -> {
                    // Padding is skipped inside the filter, so the position moves even though no
                    // field is produced for it; this relies on the filter running before the map
                    // for each descriptor.
                    if (descr.getType()
                    == CFlowType.NF_V5_PADDING.type()) {
                        packet.position(packet.position()
                        + descr.getLength());
                        return false;
                    }
                    return true;
                }).map(
                descr -> {
                    int length = descr.getLength();
                    byte[] value = new byte[length];
                    packet.get(value, 0, length);
                    return new CFlowField(descr.getType(), value);
                })).map(
                fields -> {
                    CFlow flow = new CFlow();
                    flow.setExporterAddress(exporter.getAddress());
                    // Example: unixSeconds 1000 and sysUpTime 50000 give 1,000,000 - 50,000 =
                    // 950,000 ms, the moment the exporter's uptime counter was zero.
                    flow.setRelativeTime(unixSeconds * 1000L - sysUpTime);
                    // Consuming the inner stream here performs that record's buffer reads, so each
                    // record is read completely before the next one starts.
                    fields.forEach(
                    field -> {
                        flow.putField(field);
                    });
                    byte[] nextHop =
                    flow.get(
                    CFlowType.IPV4_NEXT_HOP.type());
                    if (nextHop != null) {
                        flow.setNextHop(IPAddressFactory.createAddress(nextHop));
                    }
                    return flow;
                }).forEachOrdered(
                flow -> {
                    handler.onFlowCreated(flow);
                });
    }
}
