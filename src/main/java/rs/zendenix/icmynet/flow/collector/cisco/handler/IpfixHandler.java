/*
 * Decodes IPFIX export packets into CFlow records and passes each one to the FlowCreationHandler
 * inherited from NetFlowHandler. handle walks the sets after the 16-byte message header and sends
 * each set to a template reader, an options-template skipper, a data decoder or a plain skip,
 * based on its set ID. Template definitions are kept in a map keyed by exporter, observation
 * domain and template ID, and they outlive the packet, so data sets can only be decoded after
 * their template has been seen. The current buffer is kept in a field, and the private readers
 * advance its position with relative reads.
 */
package rs.zendenix.icmynet.flow.collector.cisco.handler;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.collector.cisco.Template;
import rs.zendenix.icmynet.flow.collector.netflow.TemplateDescriptor;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

public class IpfixHandler extends NetFlowHandler {

    /**
     * Number of years subtracted from the construction time to get the cutoff that separates
     * absolute timestamps from relative ones.
     */
    public static final Integer YEAR_AMOUNT_TIME_VALID = 1;
    /**
     * A field length of 65535 marks a variable-length IPFIX field; templates that contain one are
     * not stored.
     */
    private static final int RESERVED_LENGTH_VALUE = 65535;

    /**
     * Fixed once in the constructor, so the cutoff does not move forward while the handler lives.
     */
    private Calendar minTimestampToConsiderValid;
    /**
     * Key is "host-domainID-templateID"; a redefinition with the same key replaces the earlier
     * template.
     */
    private HashMap<String, Template> templates = new HashMap();
    /**
     * Only valid during a handle call, and every private reader depends on handle having set it
     * first.
     */
    private ByteBuffer packet;

    public IpfixHandler(NetFlowHandler.FlowCreationHandler handler) {
        super(handler);
        minTimestampToConsiderValid = Calendar.getInstance();
        minTimestampToConsiderValid.add(Calendar.YEAR,
            -YEAR_AMOUNT_TIME_VALID);
    }

    @Override
    public void handle(InetAddress exporter, ByteBuffer packet) {
        this.packet = packet;
        // packet length
        int length = Short.toUnsignedInt(packet.getShort(2));
        // skip header
        packet.position(16);
        // The bound is the message length from the header, not the buffer limit, so each branch
        // must consume exactly its whole set or the next set ID is read from the wrong place.
        while (packet.position() < length) {
            short setID = packet.getShort();
            // Standard IPFIX template set id
            if (setID == (short) 2) {
                handleIPFIXTemplate(exporter);
            } else {
                if (setID == (short) 3) {
                    skipIPFIXOptionsTemplate();
                } else {
                    // IDs 4 to 255 are reserved, and IDs of 256 and above name the template that
                    // describes a data set.
                    if (Short.toUnsignedInt(setID) > 255) {
                        handleIPFIXData(exporter, setID);
                    } else {
                        // skip sets with reserved IDs
                        int setLength = Short.toUnsignedInt(packet.getShort());
                        // Math.max keeps a declared length below 4 from moving the position
                        // backwards.
                        packet.position(packet.position() + Math.max(0, setLength - 4));
                    }
                }
            }
        }
    }

    private void handleIPFIXTemplate(InetAddress exporter) {
        // Absolute read of the observation domain ID at offset 12, leaving the position unchanged.
        int domainID = packet.getInt(12);
        // Length including setID and length fields
        short setLength = packet.getShort();
        // four used before this point
        short octetsRead = 4;
        // octetsRead starts at 4 to count the set ID and length already consumed, and each pass
        // reads one template record.
        while (octetsRead < setLength) {
            short templateID = packet.getShort();
            octetsRead += 2;

            short fieldCount = packet.getShort();
            octetsRead += 2;

            Template template = new Template(false);
            for (int i = 0; i < fieldCount; i++) {
                short type = packet.getShort();
                octetsRead += 2;

                int length = Short.toUnsignedInt(packet.getShort());
                octetsRead += 2;

                // A negative short means the enterprise bit is set, so a 4-byte enterprise number
                // follows; the type is stored with that bit still set.
                if (type < 0) {
                    // skip enterprise number
                    packet.getShort();
                    packet.getShort();
                    octetsRead += 4;
                }
                template.addDescriptor(type, length);
            }
            String key =
                new StringBuilder().append(exporter.getHostAddress()).append(
                "-").append(domainID).append("-").append(
                    templateID).toString();

            // Only fixed-length templates with a non-zero total length are kept. A zero-length
            // record would never advance the data loop, and data sets whose template was rejected
            // are skipped because the lookup fails.
            if (templateIsAcceptable(template)) {
                templates.put(key, template);
            }

            // check if we read exactly whole set for templates
            // 4 bytes indicate end of template set
            int remainingLength = setLength - octetsRead;
            // Exactly 4 leftover bytes are taken as end-of-set padding; any other remainder is
            // parsed as another template record.
            if (remainingLength == 4) {
                packet.getShort(); //read padding bytes
                packet.getShort(); //read padding bytes
                octetsRead += 4;
            }
        }
    }

    private boolean templateIsAcceptable(Template template) {
        boolean hasVariableLengthFields = hasVariableLengthFields(template);
        // Example: descriptors of lengths 4 and 65535 are rejected, and descriptors of 4 and 2
        // give a 6-byte record and are accepted.
        return !hasVariableLengthFields && recordLength(template) > 0;
    }

    private int recordLength(Template template) {
        int recordLength = 0;
        for (int i = 0; i < template.getDescriptorCount(); i++) {
            recordLength += template.getDescriptor(i).getLength();
        }
        return recordLength;
    }

    private boolean hasVariableLengthFields(Template template) {
        for (int i = 0; i < template.getDescriptorCount(); i++) {
            TemplateDescriptor descriptor = template.getDescriptor(i);
            int length = descriptor.getLength();
            if (length == RESERVED_LENGTH_VALUE) {
                return true;
            }
        }
        return false;
    }

    private void skipIPFIXOptionsTemplate() {
        short setLength = packet.getShort();
        short octetsRead = 4;
        while (octetsRead < setLength) {
            packet.getShort(); //get template id
            octetsRead += 2;

            short fieldCount = packet.getShort();
            octetsRead += 2;

            // Scope field count is read but not needed, because the field count already covers
            // every field specifier.
            packet.getShort(); //disregard options scope length
            octetsRead += 2;

            for (int i = 0; i < fieldCount; i++) {
                short type = packet.getShort();
                octetsRead += 2;

                packet.getShort(); //ignore length
                octetsRead += 2;

                if (type < 0) {
                    packet.getShort(); //ignore enterprise number
                    packet.getShort();
                    octetsRead += 4;
                }
            }
            // check if we read exactly whole set for templates
            int remainingLength = setLength - octetsRead;
            // Here a 2-byte remainder is treated as padding, unlike the 4 bytes checked for in
            // template sets.
            if (remainingLength == 2) {
                packet.getShort(); //read padding bytes
                octetsRead += 2;
            }
        }
    }

    private void handleIPFIXData(InetAddress exporter, short setID) {
        int domainID = packet.getInt(12);
        // Export time in seconds at header offset 4, read unsigned; it is the base for relative
        // switched times.
        long packetTimestamp =
            Integer.toUnsignedLong(packet.getInt(4));
        short setLength = packet.getShort();
        String id =
            new StringBuilder().append(exporter.getHostAddress()).append(
            "-").append(domainID).append("-").append(setID)
            .toString();
        // length + id = 4 octets
        short octetsRead = 4;
        Template template = templates.get(id);
        // Unknown template: the set body is skipped using its declared length, clamped at zero.
        if (template == null) {
            int skipLength = setLength - octetsRead;
            if (skipLength <= 0) {
                skipLength = 0;
            }

            packet.position(packet.position() + skipLength);
        } else {
            // Each pass decodes one record, copying bytes in template order, so descriptor order
            // must match the wire layout.
            while (octetsRead < setLength) {
                CFlow flow = new CFlow();
                flow.setExporterAddress(exporter.getAddress());
                for (int i = 0; i < template.getDescriptorCount(); i++) {
                    TemplateDescriptor descriptor =
                        template.getDescriptor(i);
                    byte[] value = new byte[descriptor.getLength()];
                    for (int j = 0; j < descriptor.getLength(); j++) {
                        value[j] = packet.get();
                        octetsRead++;
                    }
                    CFlowField flowField =
                        new CFlowField(descriptor.getType(), value);
                    flow.putField(flowField);
                }
                // FIRST_SWITCHED and LAST_SWITCHED are rewritten only when the record carries
                // neither FLOW_START_MILLIS nor FLOW_END_MILLIS.
                if (flow.getField(CFlowType.FLOW_START_MILLIS.type()) == null
                    && flow.getField(CFlowType.FLOW_END_MILLIS.type()) == null) {
                    CFlowField fieldStartTime = flow.getField(CFlowType.FIRST_SWITCHED.type());
                    CFlowField fieldEndTime = flow.getField(CFlowType.LAST_SWITCHED.type());
                    if (fieldStartTime != null && fieldEndTime != null) {
                        // Values below the cutoff cannot be epoch milliseconds, so both are
                        // treated as relative to the export time.
                        if (fieldStartTime.getValueAsLong() < minTimestampToConsiderValid.getTimeInMillis()
                            || fieldEndTime.getValueAsLong() < minTimestampToConsiderValid.getTimeInMillis()) {
                            // switched times are relative; use packet export time as base
                            flow.setRelativeTime(packetTimestamp * 1000);

                            // Start becomes zero bytes of the same width, and end becomes the
                            // duration. Example: start 5000 and end 8000 give a zeroed start and
                            // an end of 3000, encoded as 0x00 0x00 0x0B 0xB8.
                            CFlowField fieldStartTimeNew = new CFlowField(fieldStartTime.getType(), new byte[fieldStartTime.getValue().length]);
                            flow.putField(fieldStartTimeNew);
                            int duration = (int) (fieldEndTime.getValueAsLong() - fieldStartTime.getValueAsLong());
                            CFlowField fieldEndTimeNew = new CFlowField(fieldEndTime.getType(), intToByteArray(duration));
                            flow.putField(fieldEndTimeNew);
                        }
                    }
                }
                // The IPv4 next hop takes precedence, and the IPv6 next hop is used only when the
                // IPv4 field is absent.
                byte[] nextHop = flow.get(CFlowType.IPV4_NEXT_HOP.type());
                if (nextHop == null) {
                    nextHop = flow.get(CFlowType.IPV6_NEXT_HOP.type());
                }
                if (nextHop != null) {
                    flow.setNextHop(IPAddressFactory.createAddress(nextHop));
                }
                handler.onFlowCreated(flow);
                int remainingLength = setLength - octetsRead;
                // Fewer than 4 remaining bytes cannot hold another record and are skipped as
                // padding. Example: setLength 46 with 20-byte records leaves 22 after one record
                // and 2 after the second, so 2 bytes are skipped and the loop ends at 46.
                if (remainingLength < 4) {
                    octetsRead += remainingLength;
                    packet.position(packet.position() + remainingLength);
                }
            }
        }
    }

    /**
     * Big-endian encoding, most significant byte first.
     */
    private byte[] intToByteArray(int number) {
        return new byte[]{(byte) (number >>> 24), (byte) (number >>> 16),
            (byte) (number >>> 8), (byte) number};
    }
}
