/*
 * Parses IPFIX messages from one exporter into CFlow records and hands each one to the storage
 * handler. handle reads the message length from the header, jumps past the 16-byte header and
 * dispatches each set by its ID. Template sets are stored in the templates map, and options
 * template sets are walked over without being stored. Data sets are decoded with a template stored
 * earlier, and sets with reserved IDs are skipped by their length. The current buffer is kept in
 * the packet field, so the set methods continue from the position handle left. Templates persist
 * across calls, so a data set can only be decoded once its template has arrived in an earlier set
 * or message.
 */
package rs.zendenix.icmynet.flow.collector.netflow.handler;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.flow.collector.netflow.Template;
import rs.zendenix.icmynet.flow.collector.netflow.TemplateDescriptor;

public class IpfixHandler extends NetFlowHandler {
	/**
	 * Age in years past which a FIRST_SWITCHED or LAST_SWITCHED value is treated as relative to
	 * the export time instead of as an absolute epoch time.
	 */
	public static final Integer YEAR_AMOUNT_TIME_VALID = 1;
	/**
	 * A template field length of 65535 marks a variable-length field, whose real length is
	 * prefixed to each value in the data record.
	 */
	private static final int RESERVED_LENGTH_VALUE = 65535;

	/**
	 * Set once at construction to the current time minus one year and never refreshed, so the
	 * cutoff stays fixed for the handler's lifetime.
	 */
	private Calendar minTimestampToConsiderValid;

	// templates keyed by exporter, observation domain and template ID; shared state is kept in members
	private HashMap<String, Template> templates = new HashMap<>();
	/**
	 * Set by handle for each message and read by every set method, so calls on one instance must
	 * not overlap.
	 */
	private ByteBuffer packet;

	public IpfixHandler(StorageHandler handler) {
		super(handler);

		minTimestampToConsiderValid = Calendar.getInstance();
		minTimestampToConsiderValid.add(Calendar.YEAR, -YEAR_AMOUNT_TIME_VALID);
	}

	@Override
	public void handle(InetAddress exporter, ByteBuffer packet) {
		this.packet = packet;

		// Total message length from the header, read unsigned. Sets are parsed until the position
		// reaches it, so any bytes in the buffer after it are ignored.
		int length = Short.toUnsignedInt(packet.getShort(2));
		// skip to set part
		packet.position(16);
		while (packet.position() < length) {
			// Each branch reads the set's own length right after this ID and moves the position
			// past the set it handles.
			short setID = packet.getShort();
			if (setID == 2) {
				// template !
				handleIPFIXTemplate(exporter);
			} else if (setID == 3) {
				skipIPFIXOptionsTemplate();
			} else if (Short.toUnsignedInt(setID) > 255) {
				handleIPFIXData(exporter, setID);
			} else {
				// skip sets with reserved IDs
				int setLength = Short.toUnsignedInt(packet.getShort());
				// The set length includes the 4-byte set header already read. Math.max stops a
				// length under 4 from moving the position backwards.
				packet.position(packet.position() + Math.max(0, setLength - 4));
			}
		}
	}

	private void handleIPFIXTemplate(InetAddress exporter) {
		// Observation domain ID is read from the header by absolute index, so the set position
		// does not move. It scopes the template key together with the exporter and the template
		// ID.
		int domainID = packet.getInt(12);
		short setLength = packet.getShort();
		// Starts at 4 to count the set ID and set length already consumed.
		short octetsRead = 4;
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
				// A negative short means the top bit is set, marking an enterprise-specific field.
				// Its 4-byte enterprise number is read past and discarded, and the descriptor
				// keeps the raw type including that bit.
				if (type < 0) {
					//enterprise bit je postavljen, sledeca 4 bajta predstavljaju PEN broj (za enterprise number)
					packet.getShort(); // PEN part 1
					packet.getShort(); // PEN part 2 - lower 16 bits
					octetsRead += 4;
				}
				template.addDescriptor(type, length);
			}

			// A later template with the same exporter, domain and template ID replaces the stored
			// one.
			String key = exporter.getHostAddress() + "-" + domainID + "-" + templateID;
			templates.put(key, template);

			//ako su preostala samo 4 bajta, to je padding i to treba preskociti
			int remainingLength = setLength - octetsRead;
			//potencijalno treba ne u fixnu jednu vrednost nego u sabiranje (i za NFv9 potencijalno)
			if (remainingLength == 4) {
				// Exactly 4 leftover bytes are consumed as padding, which brings octetsRead up to
				// setLength and ends the loop.
				packet.getShort();
				packet.getShort();
				octetsRead += 4;
			}
		}
	}

	/**
	 * Reads past an options template set without storing anything. Data sets that use an options
	 * template therefore find no template and are skipped whole.
	 */
	private void skipIPFIXOptionsTemplate() {
		short setLength = packet.getShort();
		short octetsRead = 4;
		while (octetsRead < setLength) {
			packet.getShort(); // template ID
			octetsRead += 2;

			short fieldCount = packet.getShort();
			octetsRead += 2;

			// Not needed for the walk, because fieldCount already counts scope and option fields
			// together.
			packet.getShort(); // scope field count
			octetsRead += 2;

			for (int i = 0; i < fieldCount; i++) {
				short type = packet.getShort();
				octetsRead += 2;
				packet.getShort(); // length
				octetsRead += 2;
				if (type < 0) {
					packet.getShort(); //PEN part 1
					packet.getShort();
					octetsRead += 4;
				}
			}

			int remainingLength = setLength - octetsRead;
			// Exactly 2 leftover bytes are consumed as padding to close the set.
			if (remainingLength == 2) {
				packet.getShort(); // padding 16 bits
				octetsRead += 2;
			}
		}
	}

	/**
	 * Decodes every record of one data set, whose set ID is the template ID, and stores one CFlow
	 * per record.
	 */
	private void handleIPFIXData(InetAddress exporter, short setID) {
		int domainID = packet.getInt(12);

		// Export time in seconds from header offset 4, read unsigned. It is used only when the
		// switched times have to be rebased.
		long packetTimestamp = Integer.toUnsignedLong(packet.getInt(4));
		short setLength = packet.getShort();

		String id = exporter.getHostAddress() + "-" + domainID + "-" + setID;
		short octetsRead = 4;

		Template template = templates.get(id);

		if (template == null || !hasRecordData(template)) {
			// template not known yet or without data fields, skip the whole set
			int skipLength = setLength - octetsRead;
			if (skipLength <= 0) {
				skipLength = 0;
			}

			// A set length under 4 skips nothing, so the position stays right after the set
			// header.
			packet.position(packet.position() + skipLength);
		} else {
			while (octetsRead < setLength) {
				CFlow cFlow = new CFlow();
				cFlow.setExporterAddress(exporter.getAddress());
				boolean hasSrcPort = false;
				boolean hasDstPort = false;

				//parsiramo polja
				for (int i = 0; i < template.getDescriptorCount(); i++) {
					TemplateDescriptor descriptor = template.getDescriptor(i);

					// Ports seen in the template are tracked so that default port fields are added
					// only when a port is absent.
					if (descriptor.getType() == CFlowType.L4_SRC_PORT.type()) {
						hasSrcPort = true;
					} else if (descriptor.getType() == CFlowType.L4_DST_PORT.type()) {
						hasDstPort = true;
					}

					//specijalan slucaj za variable length!
					int lengthToIterate;
					if (descriptor.getLength() == RESERVED_LENGTH_VALUE) {
						byte variableLength = packet.get();
						// For example, byte 0x90 yields 144 here, not -112.
						lengthToIterate = (short) variableLength & 0xff; //duzina je unsigned bajt
						octetsRead += 1;
						// 255 announces the length in the next two octets (RFC 7011, 7)
						if (lengthToIterate == 255) {
							lengthToIterate = Short.toUnsignedInt(packet.getShort());
							octetsRead += 2;
						}
					} else {
						lengthToIterate = descriptor.getLength();
					}

					// Value bytes are copied raw, in wire order, into the field.
					byte[] value = new byte[lengthToIterate];
					for (int j = 0; j < lengthToIterate; j++) {
						value[j] = packet.get();
						octetsRead += 1;
					}
					CFlowField flowField = new CFlowField(descriptor.getType(), value);
					cFlow.putField(flowField);
				}

				// Rebasing is applied only to records that carry neither millisecond start nor
				// millisecond end fields.
				if (cFlow.getField(CFlowType.FLOW_START_MILLIS.type()) == null && cFlow.getField(CFlowType.FLOW_END_MILLIS.type()) == null) {
					CFlowField fieldStartTime = cFlow.getField(CFlowType.FIRST_SWITCHED.type());
					CFlowField fieldEndTime = cFlow.getField(CFlowType.LAST_SWITCHED.type());

					//vremena starija od praga nisu apsolutna, treba ih konvertovati u relativnu konvenciju
					if (fieldStartTime != null && fieldEndTime != null &&
							(fieldStartTime.getValueAsLong() < minTimestampToConsiderValid.getTimeInMillis()
									|| fieldEndTime.getValueAsLong() < minTimestampToConsiderValid.getTimeInMillis())) {
						// Base time in milliseconds. For example, an export time of 1,700,000,000
						// s gives 1,700,000,000,000 ms.
						cFlow.setRelativeTime(packetTimestamp * 1000);//potrebno za konvertovanje u onu konvenciju

						// The start value is replaced by zeros of the same width, meaning an
						// offset of 0 from the base time.
						CFlowField fieldStartTimeNew = new CFlowField(fieldStartTime.getType(), new byte[fieldStartTime.getValue().length]);
						cFlow.putField(fieldStartTimeNew);
						// The end value becomes the duration, end minus start, as a 4-byte
						// big-endian int. For example, start 5,000 and end 12,500 give 7,500.
						int duration = (int) (fieldEndTime.getValueAsLong() - fieldStartTime.getValueAsLong());
						CFlowField fieldEndTimeNew = new CFlowField(fieldEndTime.getType(), intToByteArray(duration));
						cFlow.putField(fieldEndTimeNew);
					}
				}

				// The IPv4 next hop takes precedence when both are present.
				byte[] nextHop = cFlow.get(CFlowType.IPV4_NEXT_HOP.type());
				if (nextHop == null) {
					nextHop = cFlow.get(CFlowType.IPV6_NEXT_HOP.type());
				}
				if (nextHop != null) {
					cFlow.setNextHop(IPAddressFactory.createAddress(nextHop));
				}

				// port 0xFFFF marks a missing port
				byte[] portBytes = new byte[] { (byte) 0xFF, (byte) 0xFF };
				if (!hasSrcPort) {
					cFlow.putField(new CFlowField(CFlowType.L4_SRC_PORT.type(), portBytes));
				}
				if (!hasDstPort) {
					cFlow.putField(new CFlowField(CFlowType.L4_DST_PORT.type(), portBytes));
				}

				handler.storeFlow(cFlow);

				// padding
				int remainingLength = setLength - octetsRead;
				// Fewer than 4 leftover bytes are skipped as padding. For example, a set length of
				// 50 with 48 octets read skips 2 and ends the loop.
				if (remainingLength < 4) {
					octetsRead += remainingLength;
					packet.position(packet.position() + remainingLength);
				}
			}
		}
	}

	/**
	 * True when at least one field has a nonzero length. A template whose fields all have zero
	 * length would decode records that consume no bytes, so sets using it are skipped instead.
	 */
	private boolean hasRecordData(Template template) {
		for (int i = 0; i < template.getDescriptorCount(); i++) {
			if (template.getDescriptor(i).getLength() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Big-endian encoding. For example, 7,500 becomes 00 00 1D 4C.
	 */
	private byte[] intToByteArray(int value) {
		return new byte[] {
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) value
		};
	}

}
