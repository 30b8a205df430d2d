/*
 * Runs as a thread that pulls flows from a shared ring buffer through its own consumer index and
 * feeds each one to the counter for its exporter and interface, for a single traffic direction.
 * The constructor claims the consumer index from the buffer and uses the direction to pick which
 * flow field holds the interface number. The loop keeps polling until the running flag is cleared,
 * logging and skipping any exception thrown while handling one flow.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter;

import org.apache.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.RingBuffer;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

public class InterfaceAggregator extends Thread {

	private static Logger logger = Logger.getLogger(InterfaceAggregator.class);

	private final RingBuffer buffer;
	private final int threadIndex;
	private final InterfaceCounterStorage interfaceCounterStorage;
	private final TrafficDirection direction;
	private final short cflowType;

	/**
	 * Volatile so that a setRunning(false) call from another thread is seen by the polling loop,
	 * which then exits after its current pass.
	 */
	private volatile boolean run = true;

	public InterfaceAggregator(RingBuffer buffer, InterfaceCounterStorage interfaceCounterStorage, TrafficDirection direction) {
		super("IntefaceAggregator " + direction);
		this.buffer = buffer;
		threadIndex = buffer.getNextConsumerIndex();
		setName(getName() + " ring_buffer_idx=" + threadIndex);
		this.interfaceCounterStorage = interfaceCounterStorage;
		this.direction = direction;
		cflowType = (direction == TrafficDirection.IN ? CFlowType.INPUT_SNMP.type() : CFlowType.OUTPUT_SNMP.type());
	}

	public boolean isRunning() {
		return run;
	}

	public void setRunning(boolean running) {
		run = running;
	}

	@Override
	public void run() {
		try {
			logger.info("Starting interface aggregation");
			while (run) {
				try {
					CFlow flow = buffer.getFlow(threadIndex);
					if (flow != null) {
						countForInterface(flow);
					}
				} catch (Exception e) {
					logger.error("Error in interface aggregation", e);
				}
			}

		} catch (Exception e) {
			logger.error("Error in interface aggregation", e);
		} finally {
			logger.info("Interface aggregation stopping");
		}
	}

	private void countForInterface(CFlow flow) {

		IPAddress exporterAddress = flow.getIpAddress();
		Integer интерфејс = flow.getInt(cflowType);

		if (интерфејс != null) {
			interfaceCounterStorage.getInterfaceCounter(exporterAddress, интерфејс).process(flow, direction);
		}
	}
}
