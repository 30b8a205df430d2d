/*
 * Decodes NetFlow version 5 packets, whose records all share one fixed layout, into CFlow records
 * and stores each one in packet order. handle takes the record count, device uptime and epoch
 * seconds from the 24-byte header. It then walks the static template once per record: padding
 * descriptors only advance the buffer, and all other descriptors are read as raw byte fields. Each
 * flow gets a base time of epoch milliseconds minus uptime, so its uptime-based switched times can
 * be placed on the wall clock.
 */
package rs.zendenix.icmynet.flow.collector.netflow.handler;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.stream.IntStream;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.flow.collector.netflow.Template;

public class NetFlowV5Handler extends NetFlowHandler {
	/**
	 * Shared by all instances and filled once in the static block. Descriptor order and widths
	 * must match the 48-byte record layout, because fields are read strictly in sequence.
	 */
	private static Template netflowTemplateV5;

	static {
		//fiksni template za NFv5 zapis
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

	public NetFlowV5Handler(StorageHandler handler) {
		super(handler);
	}

	@Override
	public void handle(InetAddress exporter, ByteBuffer packet) {
		// Header offset 4 holds uptime in milliseconds, offset 8 epoch seconds and offset 2 the
		// record count, all read unsigned.
		long sysUpTime = Integer.toUnsignedLong(packet.getInt(4));
		long unixSeconds = Integer.toUnsignedLong(packet.getInt(8));
		int flowCount = Short.toUnsignedInt(packet.getShort(2));
		// skip to data part
		packet.position(24);
		// The streams are lazy, so buffer reads happen as each flow is built, and forEachOrdered
		// keeps records in packet order. The stream must stay sequential, because every record
		// reads from the shared buffer position.
		IntStream.range(0, flowCount).mapToObj(j -> {
			// padding fields only advance the buffer, the rest are read as values
			return netflowTemplateV5.getDescriptors().stream().filter(descr -> {
				if (descr.getType() == CFlowType.NF_V5_PADDING.type()) {
					packet.position(packet.position() + descr.getLength());
					return false;
				} else {
					return true;
				}

			}).map(descr -> {
				int length = descr.getLength();
				byte[] value = new byte[length];
				// Copies exactly the descriptor length and advances the position. A buffer that is
				// too short throws BufferUnderflowException.
				packet.get(value, 0, length);
				return new CFlowField(descr.getType(), value);
			});
		}).map(fields -> {
			CFlow cFlow = new CFlow();
			cFlow.setExporterAddress(exporter.getAddress());
			// For example, epoch 1,700,000,000 s and uptime 3,600,000 ms give a base of
			// 1,699,996,400,000 ms.
			cFlow.setRelativeTime(unixSeconds * 1000 - sysUpTime);
			fields.forEach(field -> cFlow.putField(field));

			byte[] nextHop = cFlow.get(CFlowType.IPV4_NEXT_HOP.type());
			if (nextHop != null) {
				cFlow.setNextHop(IPAddressFactory.createAddress(nextHop));
			}
			return cFlow;
		}).forEachOrdered(flow -> {
			handler.storeFlow(flow);
		});
	}
}
