/*
 * Decodes NetFlow v9 packets into CFlow records. It keeps templates per exporter and source ID,
 * skips options templates, and decodes data flowsets with a stored template. Templates and records
 * that carry a firewall event field get extra handling through AsaFilterManager: some templates
 * are dropped, events are filtered per connection ID, and records with forward and reverse delta
 * byte counts are also emitted as a reversed flow. As in the IPFIX decoder, the buffer lives in a
 * field during handle and the private readers consume it with relative reads.
 */
package rs.zendenix.icmynet.flow.collector.cisco.handler;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.collector.cisco.Template;
import rs.zendenix.icmynet.flow.collector.netflow.TemplateDescriptor;
import rs.zendenix.icmynet.flow.collector.cisco.asa.AsaFilterManager;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

public class NetFlowV9Handler extends NetFlowHandler {

    /**
     * Key is "host-sourceID-templateID", built by createTemplateId; entries persist across packets
     * and a redefinition replaces the earlier template.
     */
    private HashMap<String, Template> templates =
        new HashMap();
    /**
     * Keeps the state used by acceptNselEvent across packets.
     */
    private AsaFilterManager asaFilterManager = new AsaFilterManager();
    private ByteBuffer packet;

    public NetFlowV9Handler(NetFlowHandler.FlowCreationHandler handler) {
        super(handler);
    }

    @Override
    public void handle(InetAddress exporter, ByteBuffer packet) {
        this.packet = packet;
        // Discard header
        packet.position(20);
        // The loop runs until the buffer limit, not a header length, so trailing bytes after the
        // last flowset would be parsed as another flowset.
        while (packet.hasRemaining()) {
            // Get FlowSet ID
            short flowSetID = packet.getShort();
            if (flowSetID == (short) 0) { // Handle Template
                handleV9Template(exporter);
            } else if (flowSetID == (short) 1) { // Handle OptionsTemplate
                skipV9OptionsTemplate();
            } else if (Short.toUnsignedInt(flowSetID) > 255) { // Handle Data
                handleV9Data(exporter, flowSetID);
            } else { // Skip reserved FlowSet
                int flowSetLength = Short.toUnsignedInt(packet.getShort());
                packet.position(packet.position() + Math.max(flowSetLength - 4, 0));
            }
        }
    }

    private void handleV9Template(InetAddress exporter) {
        // Source ID sits at offset 16 of the 20-byte header.
        int sourceID = packet.getInt(16);
        // Length including setID and length fields
        short flowSetLength = packet.getShort();
        // setID and length fields used
        short processed = 4;
        // Unlike the IPFIX reader there is no padding check, so any remainder of 4 bytes or more
        // is read as another template.
        while (processed < flowSetLength) {
            short templateID = packet.getShort();
            short fieldCnt = packet.getShort();
            // templateID and fieldCnt fields used
            processed += 4;
            Template template = new Template(false);
            for (int i = 0; i < fieldCnt; i++) {
                short type = packet.getShort();
                int length = Short.toUnsignedInt(packet.getShort());
                template.addDescriptor(type, length);
                // type and length fields used
                processed += 4;
            }
            // processed has already been advanced, so skipping here leaves the byte count
            // consistent.
            if (ignoredAsaNselTemplate(template)) {
                continue;
            }
            if (isAsaNselTemplate(template)) {
                // Called for the exporter whenever one of its templates carries a firewall event
                // field and passes the filter above.
                asaFilterManager.assignLookupCacheTo(exporter);
            }
            templates.put(createTemplateId(exporter, sourceID, templateID), template);
        }
    }

    private String createTemplateId(InetAddress exporter, int sourceID, short templateID) {
        return new StringBuilder().append(exporter.getHostAddress()).append(
            "-").append(sourceID).append("-").append(templateID)
            .toString();
    }

    /**
     * Returns true only for templates that have NF_F_FW_EVENT but lack NF_F_FWD_FLOW_DELTA_BYTES.
     */
    private boolean ignoredAsaNselTemplate(Template template) {
        if (!isAsaNselTemplate(template)) {
            return false;
        }
        for (int i = 0; i < template.getDescriptorCount(); i++) {
            final short descriptorType = template.getDescriptor(i).getType();
            if (descriptorType == CFlowType.NF_F_FWD_FLOW_DELTA_BYTES.type()) {
                return false;
            }
        }
        return true;
    }

    private boolean isAsaNselTemplate(Template template) {
        for (int i = 0; i < template.getDescriptorCount(); i++) {
            final short descriptorType = template.getDescriptor(i).getType();
            if (descriptorType == CFlowType.NF_F_FW_EVENT.type()) {
                return true;
            }
        }
        return false;
    }

    private void skipV9OptionsTemplate() {
        short flowSetLength = packet.getShort();
        short processed = 4;
        while (processed < flowSetLength) {
            packet.getShort(); //ignore template id

            short scopeLength = packet.getShort();

            short optionLength = packet.getShort();

            // Each field specifier takes 4 bytes, so the byte lengths divide into a count.
            // Example: scope length 4 and option length 8 give 3 specifiers.
            short fieldCnt = (short) ((scopeLength + optionLength) / 4);
            // templateID, scope length and option length fields used
            processed += 6;
            for (int i = 0; i < fieldCnt; i++) {
                packet.getShort(); //ignore type
                packet.getShort(); //ignore length
                // type and length fields used
                processed += 4;
            }
            // check if we read exactly whole set for templates
            int remainingLength = flowSetLength - processed;
            // A 2-byte remainder is consumed as padding.
            if (remainingLength == 2) {
                packet.getShort(); // read ending data (2 bytes)
                processed += remainingLength;
            }
        }
    }

    private void handleV9Data(InetAddress exporter, short flowSetID) {
        int sourceID = packet.getInt(16);
        // Length including setID and length fields
        short flowSetLength = packet.getShort();
        // Time fields are read absolutely for each data flowset and give every record the same
        // relative base of unixSeconds * 1000 - sysUpTime.
        long sysUpTime = Integer.toUnsignedLong(packet.getInt(4));
        long unixSeconds = Integer.toUnsignedLong(packet.getInt(8));
        String id = createTemplateId(exporter, sourceID, flowSetID);
        // setID and length fields used
        short processed = 4;
        Template template = templates.get(id);
        // A zero-length template is rejected at this point, because the record loop would
        // otherwise never advance.
        if (template == null || recordLength(template) == 0) { // Template not found or empty, ignore flow
            int skipLength = Math.max(flowSetLength - processed, 0);
            packet.position(packet.position() + skipLength);
        } else {
            while (processed < flowSetLength) {
                CFlow flow = new CFlow();
                flow.setExporterAddress(exporter.getAddress());
                flow.setRelativeTime(unixSeconds * 1000 - sysUpTime);
                flow.setOptions(template.isOptions());
                for (int i = 0; i < template.getDescriptorCount(); i++) {
                    TemplateDescriptor descriptor =
                        template.getDescriptor(i);
                    byte[] value = new byte[descriptor.getLength()];
                    for (int j = 0; j < descriptor.getLength(); j++) {
                        value[j] = packet.get();
                        processed++;
                    }
                    CFlowField flowField =
                        new CFlowField(descriptor.getType(), value);
                    flow.putField(flowField);
                }
                byte[] nextHop = flow.get(CFlowType.IPV4_NEXT_HOP.type());
                if (nextHop == null) {
                    nextHop = flow.get(CFlowType.IPV6_NEXT_HOP.type());
                }
                if (nextHop != null) {
                    flow.setNextHop(IPAddressFactory.createAddress(nextHop));
                }
                // The reversed copy is sent before the original. invertFlow also replaces the
                // original's IN_BYTES, so the original is emitted with the changed value.
                if (acceptV9orAsaFlow(exporter, flow)) { // If it is ASA flow, check for event code
                    if (hasDeltaBytes(flow)) {
                        CFlow flowNew = invertFlow(flow);
                        handler.onFlowCreated(flowNew);
                    }
                    handler.onFlowCreated(flow);
                }

                // fewer than 4 remaining bytes are padding at the end of the set
                int remainingLength = flowSetLength - processed;
                // Example: flowSetLength 30 with 12-byte records leaves 14 after one record and 2
                // after the next, so those 2 bytes are skipped and processed reaches 30.
                if (remainingLength < 4) {
                    processed += remainingLength;
                    packet.position(packet.position() + remainingLength);
                }
            }
        }
    }

    private int recordLength(Template template) {
        int recordLength = 0;
        for (int i = 0; i < template.getDescriptorCount(); i++) {
            recordLength += template.getDescriptor(i).getLength();
        }
        return recordLength;
    }

    private boolean hasDeltaBytes(CFlow flow) {
        return flow.getField(CFlowType.NF_F_FWD_FLOW_DELTA_BYTES.type()) != null
            && flow.getField(CFlowType.NF_F_REV_FLOW_DELTA_BYTES.type()) != null;
    }

    private boolean acceptV9orAsaFlow(InetAddress exporter, CFlow flow) {
        // Records without an event field are always accepted. Records with an event but no
        // connection ID are rejected, and the rest are decided by the filter manager.
        Short eventCode = flow.getShort(CFlowType.NF_F_FW_EVENT.type());
        if (eventCode == null) {
            return true;
        }
        Long flowId = flow.getLong(CFlowType.NF_F_CONN_ID.type());
        return flowId != null ? asaFilterManager.acceptNselEvent(exporter, flowId, eventCode) : false;
    }

    /**
     * Builds a copy with all fields and then swaps source and destination addresses, ports and
     * SNMP interfaces. A removeField clears the other IP family's entry so the copy cannot hold
     * both families. The copy's IN_BYTES comes from the reverse delta, and the original's IN_BYTES
     * is set to the forward delta.
     */
    private CFlow invertFlow(CFlow flow) {
        CFlow flowNew = new CFlow();
        flowNew.setExporterAddress(flow.getExporterAddress());
        flowNew.setRelativeTime(flow.getRelativeTime());
        flowNew.setOptions(flow.isOptions());
        flowNew.setNextHop(flow.getNextHop());
        for (CFlowField field : flow.getFields().values()) {
            flowNew.putField(field);
        }
        if (flow.get(CFlowType.IPV4_DST_ADDR.type()) != null) {
            flowNew.putField(new CFlowField(CFlowType.IPV4_SRC_ADDR.type(), flow
                .get(CFlowType.IPV4_DST_ADDR.type())));
            flowNew.removeField(CFlowType.IPV6_SRC_ADDR.type());
        } else if (flow.get(CFlowType.IPV6_DST_ADDR.type()) != null) {
            flowNew.putField(new CFlowField(CFlowType.IPV6_SRC_ADDR.type(), flow
                .get(CFlowType.IPV6_DST_ADDR.type())));
            flowNew.removeField(CFlowType.IPV4_SRC_ADDR.type());
        }
        if (flow.get(CFlowType.IPV4_SRC_ADDR.type()) != null) {
            flowNew.putField(new CFlowField(CFlowType.IPV4_DST_ADDR.type(), flow
                .get(CFlowType.IPV4_SRC_ADDR.type())));
            flowNew.removeField(CFlowType.IPV6_DST_ADDR.type());
        } else if (flow.get(CFlowType.IPV6_SRC_ADDR.type()) != null) {
            flowNew.putField(new CFlowField(CFlowType.IPV6_DST_ADDR.type(), flow
                .get(CFlowType.IPV6_SRC_ADDR.type())));
            flowNew.removeField(CFlowType.IPV4_DST_ADDR.type());
        }
        // If the port or interface fields are missing, the swapped fields are created with
        // whatever flow.get returns for them.
        flowNew.putField(new CFlowField(CFlowType.L4_SRC_PORT.type(), flow
            .get(CFlowType.L4_DST_PORT.type())));
        flowNew.putField(new CFlowField(CFlowType.L4_DST_PORT.type(), flow
            .get(CFlowType.L4_SRC_PORT.type())));
        flowNew.putField(new CFlowField(CFlowType.INPUT_SNMP.type(), flow
            .get(CFlowType.OUTPUT_SNMP.type())));
        flowNew.putField(new CFlowField(CFlowType.OUTPUT_SNMP.type(), flow
            .get(CFlowType.INPUT_SNMP.type())));
        flow.putField(new CFlowField(CFlowType.IN_BYTES.type(), flow
            .get(CFlowType.NF_F_FWD_FLOW_DELTA_BYTES.type())));
        flowNew.putField(new CFlowField(CFlowType.IN_BYTES.type(), flow
            .get(CFlowType.NF_F_REV_FLOW_DELTA_BYTES.type())));
        return flowNew;
    }
}
