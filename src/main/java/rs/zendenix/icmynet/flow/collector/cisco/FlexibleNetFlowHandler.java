/*
 * Receives UDP flow export packets, picks a decoder by the version in the first two bytes, and
 * lets each decoder hand its decoded flows back through storeFlow. storeFlow asks a shared
 * FlowLimiter whether a flow may be written to the inherited storage or only counted as missed.
 * The limit setters and counters exposed here all delegate to that limiter.
 */
package rs.zendenix.icmynet.flow.collector.cisco;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

import rs.zendenix.icmynet.flow.collector.CollectionHandler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.cisco.handler.IpfixHandler;
import rs.zendenix.icmynet.flow.collector.cisco.handler.NetFlowHandler;
import rs.zendenix.icmynet.flow.collector.cisco.handler.NetFlowV5Handler;
import rs.zendenix.icmynet.flow.collector.cisco.handler.NetFlowV9Handler;

public class FlexibleNetFlowHandler extends CollectionHandler {

	private ByteBuffer buffer;

	private NetFlowHandler v9Handler;

	private NetFlowHandler v5Handler;

    private NetFlowHandler ipfixHandler;

	private FlowLimiter limiter = new FlowLimiter();
	
	public FlexibleNetFlowHandler() {
		// Each decoder gets storeFlow as its callback, so flows of every version pass through the
		// same limiter and storage.
		this.v9Handler = new NetFlowV9Handler(this::storeFlow);
		this.v5Handler = new NetFlowV5Handler(this::storeFlow);
        this.ipfixHandler = new IpfixHandler(this::storeFlow);
	}

	@Override
	public void setFlowLimit(long limit) {
		limiter.setFlowLimit(limit);
	}
	
	@Override
	public void setExporterLimit(int limit) {
		limiter.setExporterLimit(limit);
	}

	@Override
	public long getMissedFlows() {
		return limiter.getMissed();
	}

	@Override
	public long getStoredFlows() {
		return limiter.getStored();
	}

	@Override
	public void resetCounters() {
		// Only the counters are zeroed; the limiter's admitted exporter set is kept, so exporters
		// refused before stay refused.
		limiter.setStored(0);
		limiter.setMissed(0);
	}
	
	@Override
	public void handlePacket(DatagramPacket packet) {
		this.buffer = ByteBuffer.wrap(packet.getData());

		// Absolute read at index 0 as a big-endian short, which leaves the buffer position
		// untouched for the decoder. Versions 5, 9 and 10 select the v5, v9 and IPFIX decoders;
		// any other value drops the packet without counting it.
		short version = buffer.getShort(0);

		if (version == 5) {
			v5Handler.handle(packet.getAddress(), buffer);
		} else if (version == 9) {
			v9Handler.handle(packet.getAddress(), buffer);
        } else if (version == 10) {
            ipfixHandler.handle(packet.getAddress(), buffer);
        }
	}

	private void storeFlow(CFlow flow) {
		// atLimit runs for every flow and may admit a new exporter as a side effect, even when the
		// flow itself is then missed.
		if (!limiter.atLimit(flow.getIpAddress())) {
			// Store flow and increase counter
			storage.storeFlow(flow);
			// The flow limit is compared against this counter, so it rises only after
			// storage.storeFlow returns.
			limiter.incStored();
		} else {
			limiter.incMissed();
		}
	}

}
