/*
 * Parses NetFlow version 9 packets into CFlow records, with extra handling for firewall event
 * exports. handle skips the 20-byte header and dispatches flow sets by ID: 0 is a template, 1 is
 * walked over as an options template, IDs above 255 are decoded as data, and other IDs are skipped
 * by length. Template parsing drops firewall templates that carry neither IN_BYTES nor forward
 * delta bytes, and assigns a lookup cache to exporters that send firewall templates without
 * IN_BYTES. Decoded records must pass acceptV9OrAsaFlowOrPaloAlto to be stored. Records carrying
 * both delta byte counts are also stored as a reversed copy.
 */
package rs.zendenix.icmynet.flow.collector.netflow.handler;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.flow.collector.netflow.Template;
import rs.zendenix.icmynet.flow.collector.netflow.TemplateDescriptor;
import rs.zendenix.icmynet.flow.collector.netflow.asa.AsaFilterManager;

public class NetFlowV9Handler extends NetFlowHandler {
	/**
	 * Persists across packets and is keyed by exporter, source ID and template ID. A data flow set
	 * is decoded only once a matching template has been stored.
	 */
	private HashMap<String, Template> templates = new HashMap<>();
	/**
	 * Holds per-exporter state for firewall event filtering. Lookup caches are assigned in
	 * handleV9Template and consulted in acceptV9OrAsaFlowOrPaloAlto.
	 */
	private AsaFilterManager asaFilterManager = new AsaFilterManager();

	private ByteBuffer packet;

	public NetFlowV9Handler(StorageHandler handler) {
		super(handler);
	}

	@Override
	public void handle(InetAddress exporter, ByteBuffer packet) {
		this.packet = packet;
		// skip to set part
		packet.position(20);
		// The loop runs to the buffer's limit rather than to a length from the header, so the
		// buffer must end where the packet ends.
		while (packet.hasRemaining()) {
			short flowSetID = packet.getShort();
			if (flowSetID == 0) {
				handleV9Template(exporter);
			} else if (flowSetID == 1) {
				skipV9OptionsTemplate();
			} else if (Short.toUnsignedInt(flowSetID) > 255) {
				handleV9Data(exporter, flowSetID);
			} else {
				// skip flow sets with reserved IDs
				int flowSetLength = Short.toUnsignedInt(packet.getShort());
				packet.position(packet.position() + Math.max(0, flowSetLength - 4));
			}
		}
	}

	private void handleV9Template(InetAddress exporter) {
		// Source ID is read from header offset 16 by absolute index, without moving the position.
		int sourceID = packet.getInt(16);
		short flowSetLength = packet.getShort();
		short octetsRead = 4;

		while (octetsRead < flowSetLength) {
			short templateID = packet.getShort();
			short fieldCnt = packet.getShort();
			// Counts the template ID and field count. Each field adds 4 more octets for its type
			// and length below.
			octetsRead += 4;

			Template template = new Template(false);

			for (int i = 0; i < fieldCnt; i++) {
				short type = packet.getShort();
				int length = Short.toUnsignedInt(packet.getShort());
				template.addDescriptor(type, length);
				octetsRead += 4;
			}

			// ignore firewall templates that carry neither IN_BYTES nor forward delta bytes
			if (ignoredAsaNselTemplate(template)) {
				// The template's fields are already consumed, so the buffer stays aligned. Data
				// sets that use this template ID then find no template and are skipped.
				continue;
			}

			if (isAsaNselTemplate(template)) {
				// setup lookup caches for the devices which send NSEL events
				asaFilterManager.assignLookupCacheTo(exporter);
			}

			// Replaces any earlier template stored under the same key.
			templates.put(createTemplateId(exporter, sourceID, templateID), template);
		}
	}

	private String createTemplateId(InetAddress exporter, int sourceID, short templateID) {
		return exporter.getHostAddress() + "-" + sourceID + "-" + templateID;
	}

	/**
	 * True only for firewall templates (those with NF_F_FW_EVENT) that carry neither IN_BYTES nor
	 * NF_F_FWD_FLOW_DELTA_BYTES.
	 */
	private boolean ignoredAsaNselTemplate(Template template) {
		if (!isFirewallTemplate(template)) {
			return false;
		}

		if (hasInBytesInTemplate(template)) {
			return false;
		}

		for (int i = 0; i < template.getDescriptorCount(); i++) {
			TemplateDescriptor descriptor = template.getDescriptor(i);
			short descriptorType = descriptor.getType();
			if (descriptorType == CFlowType.NF_F_FWD_FLOW_DELTA_BYTES.type()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A firewall template without IN_BYTES. Templates that do have IN_BYTES are handled as
	 * ordinary flow templates.
	 */
	private boolean isAsaNselTemplate(Template template) {
		return !hasInBytesInTemplate(template) && isFirewallTemplate(template);
	}

	private boolean isFirewallTemplate(Template template) {
		for (int i = 0; i < template.getDescriptorCount(); i++) {
			TemplateDescriptor descriptor = template.getDescriptor(i);
			short descriptorType = descriptor.getType();
			if (descriptorType == CFlowType.NF_F_FW_EVENT.type()) {
				return true;
			}
		}
		return false;
	}

	private boolean hasInBytesInTemplate(Template template) {
		for (int i = 0; i < template.getDescriptorCount(); i++) {
			TemplateDescriptor descriptor = template.getDescriptor(i);
			short descriptorType = descriptor.getType();
			if (descriptorType == CFlowType.IN_BYTES.type()) {
				return true;
			}
		}
		return false;
	}

	private void skipV9OptionsTemplate() {
		short flowSetLength = packet.getShort();
		short octetsRead = 4;
		while (octetsRead < flowSetLength) {
			packet.getShort(); // template ID
			short scopeLength = packet.getShort();
			short optionLength = packet.getShort();
			// Scope and option lengths are byte counts of the field list, at 4 bytes per field.
			// For example, lengths of 4 and 16 give 5 fields.
			short fieldCnt = (short) ((scopeLength + optionLength) / 4);
			octetsRead += 6;

			for (int i = 0; i < fieldCnt; i++) {
				packet.getShort(); // type
				packet.getShort(); // length
				octetsRead += 4;
			}
			int remainingLength = flowSetLength - octetsRead;
			// Exactly 2 leftover bytes are consumed as padding.
			if (remainingLength == 2) {
				packet.getShort(); // padding 16 bits
				octetsRead += remainingLength;
			}
		}
	}

	private void handleV9Data(InetAddress exporter, short flowSetID) {
		int sourceID = packet.getInt(16);
		short flowSetLength = packet.getShort();//signed, ali nikad nece biti negativno
		// Uptime in milliseconds from offset 4 and epoch seconds from offset 8, both read
		// unsigned.
		long sysUpTime = Integer.toUnsignedLong(packet.getInt(4));
		long unixSeconds = Integer.toUnsignedLong(packet.getInt(8));

		String id = createTemplateId(exporter, sourceID, flowSetID);

		short octectsRead = 4;

		Template template = templates.get(id);

		if (template == null || !hasRecordData(template)) {
			// template not known yet or without data fields, skip the whole flow set
			int skipLength = flowSetLength - 4;
			if (skipLength < 0) {
				skipLength = 0;
			}
			packet.position(packet.position() + skipLength);
		} else {

			while (octectsRead < flowSetLength) {
				CFlow cFlow = new CFlow();
				cFlow.setExporterAddress(exporter.getAddress());
				// Same base as NetFlow v5: epoch milliseconds minus device uptime, so uptime-based
				// switched times can be placed on the wall clock.
				cFlow.setRelativeTime(unixSeconds * 1000 - sysUpTime);
				cFlow.setOptions(template.isOptions());
				for (int i = 0; i < template.getDescriptorCount(); i++) {
					TemplateDescriptor descriptor = template.getDescriptor(i);

					// Field bytes are copied raw, in wire order, using the template's fixed
					// length.
					byte[] value = new byte[descriptor.getLength()];
					for (int j = 0; j < descriptor.getLength(); j++) {
						value[j] = packet.get();
						octectsRead += 1;
					}
					CFlowField flowField = new CFlowField(descriptor.getType(), value);
					cFlow.putField(flowField);
				}

				byte[] nextHop = cFlow.get(CFlowType.IPV4_NEXT_HOP.type());
				if (nextHop == null) {
					nextHop = cFlow.get(CFlowType.IPV6_NEXT_HOP.type());
				}
				if (nextHop != null) {
					cFlow.setNextHop(IPAddressFactory.createAddress(nextHop));
				}

				// A rejected record is not stored, but its bytes are already consumed, so parsing
				// continues with the next record.
				if (acceptV9OrAsaFlowOrPaloAlto(exporter, cFlow)) {

					// The inverted copy is stored first. invertFlow also overwrites the original's
					// IN_BYTES with the forward delta, so it has to run before the original is
					// stored.
					if (hasDeltaBytes(cFlow)) {
						CFlow cFlowInverted = invertFlow(cFlow);
						handler.storeFlow(cFlowInverted);
					}

					handler.storeFlow(cFlow);
				}

				// padding
				int remainingLength = flowSetLength - octectsRead;
				// Fewer than 4 leftover bytes are skipped as padding, which ends the loop.
				if (remainingLength < 4) {
					octectsRead += remainingLength;
					packet.position(packet.position() + remainingLength);
				}
			}
		}
	}

	/**
	 * True when at least one field has a nonzero length. Otherwise records would consume no bytes,
	 * so sets using such a template are skipped.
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
	 * Requires both the forward and the reverse delta, because invertFlow reads both.
	 */
	private boolean hasDeltaBytes(CFlow cFlow) {
		return cFlow.getField(CFlowType.NF_F_FWD_FLOW_DELTA_BYTES.type()) != null
				&& cFlow.getField(CFlowType.NF_F_REV_FLOW_DELTA_BYTES.type()) != null;
	}

	/**
	 * Records without an event code always pass. With an event code, those carrying IN_BYTES pass,
	 * those with a connection ID are decided per exporter by the filter manager, and all others
	 * are dropped.
	 */
	private boolean acceptV9OrAsaFlowOrPaloAlto(InetAddress exporter, CFlow cFlow) {
		Short eventCode = cFlow.getShort(CFlowType.NF_F_FW_EVENT.type());

		//ako nema event code jednostavno prolazi
		if (eventCode == null) {
			return true;
		}

		//PaloAlto logovi bi trebalo da imaju IN_BYTES NetFlow atribut, tako se oni i prepoznaju
		Long bytes = cFlow.getLong(CFlowType.IN_BYTES.type());
		if (bytes != null) {
			return true;
		}

		Long flowId = cFlow.getLong(CFlowType.NF_F_CONN_ID.type());
		if (flowId != null) {
			return asaFilterManager.acceptNselEvent(exporter, flowId, eventCode);
		}

		return false;
	}

	/**
	 * Builds the reverse-direction copy of a bidirectional record. It copies all fields and
	 * metadata, swaps addresses, ports and interfaces, and sets the copy's IN_BYTES to the reverse
	 * delta. It also changes originalFlow, setting its IN_BYTES to the forward delta.
	 */
	private CFlow invertFlow(CFlow originalFlow) {
		CFlow cFlowNew = new CFlow();
		cFlowNew.setExporterAddress(originalFlow.getExporterAddress());
		cFlowNew.setRelativeTime(originalFlow.getRelativeTime());
		cFlowNew.setOptions(originalFlow.isOptions());
		cFlowNew.setNextHop(originalFlow.getNextHop());

		for (CFlowField field : originalFlow.getFields().values()) {
			cFlowNew.putField(field);
		}

		// swap source and destination addresses
		if (originalFlow.get(CFlowType.IPV4_DST_ADDR.type()) != null) {
			// Removing the other address family's source keeps the copy from holding both an IPv4
			// and an IPv6 source.
			cFlowNew.putField(new CFlowField(CFlowType.IPV4_SRC_ADDR.type(), originalFlow.get(CFlowType.IPV4_DST_ADDR.type())));
			cFlowNew.removeField(CFlowType.IPV6_SRC_ADDR.type());
		} else if (originalFlow.get(CFlowType.IPV6_DST_ADDR.type()) != null) {
			cFlowNew.putField(new CFlowField(CFlowType.IPV6_SRC_ADDR.type(), originalFlow.get(CFlowType.IPV6_DST_ADDR.type())));
			cFlowNew.removeField(CFlowType.IPV4_SRC_ADDR.type());
		}

		if (originalFlow.get(CFlowType.IPV4_SRC_ADDR.type()) != null) {
			cFlowNew.putField(new CFlowField(CFlowType.IPV4_DST_ADDR.type(), originalFlow.get(CFlowType.IPV4_SRC_ADDR.type())));
			// Likewise, removing the other family's destination leaves only one destination
			// address on the copy.
			cFlowNew.removeField(CFlowType.IPV6_DST_ADDR.type());
		} else if (originalFlow.get(CFlowType.IPV6_SRC_ADDR.type()) != null) {
			cFlowNew.putField(new CFlowField(CFlowType.IPV6_DST_ADDR.type(), originalFlow.get(CFlowType.IPV6_SRC_ADDR.type())));
			cFlowNew.removeField(CFlowType.IPV4_DST_ADDR.type());
		}

		// swap ports
		cFlowNew.putField(new CFlowField(CFlowType.L4_SRC_PORT.type(), originalFlow.get(CFlowType.L4_DST_PORT.type())));
		cFlowNew.putField(new CFlowField(CFlowType.L4_DST_PORT.type(), originalFlow.get(CFlowType.L4_SRC_PORT.type())));

		// swap interfaces
		cFlowNew.putField(new CFlowField(CFlowType.INPUT_SNMP.type(), originalFlow.get(CFlowType.OUTPUT_SNMP.type())));
		cFlowNew.putField(new CFlowField(CFlowType.OUTPUT_SNMP.type(), originalFlow.get(CFlowType.INPUT_SNMP.type())));

		// IN_BYTES takes the forward delta for the original flow and the reverse delta for the inverted one
		originalFlow.putField(new CFlowField(CFlowType.IN_BYTES.type(), originalFlow.get(CFlowType.NF_F_FWD_FLOW_DELTA_BYTES.type())));
		cFlowNew.putField(new CFlowField(CFlowType.IN_BYTES.type(), originalFlow.get(CFlowType.NF_F_REV_FLOW_DELTA_BYTES.type())));

		return cFlowNew;
	}
}
