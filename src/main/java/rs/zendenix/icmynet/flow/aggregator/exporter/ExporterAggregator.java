/*
 * A thread that takes flows from slot THREAD_IDX of a shared RingBuffer and hands each one to an
 * ExporterCounter keyed by the flow's exporter address, creating that counter the first time the
 * address appears. The constructor registers the aggregator with ServiceController, so device
 * persist and remove events reach the counters. The fair mutex guards inserting into the map, the
 * getters' iteration and the copy-on-write replacement in onExporterRemove. The map field is
 * volatile so that the loop's unlocked lookup sees a replaced map. setRunning(false) stops the
 * loop at its next check of run.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.RingBuffer;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.observer.device.ExporterObserver;
import rs.zendenix.icmynet.model.device.Device;

public class ExporterAggregator extends Thread implements ExporterObserver {

	private static final int THREAD_IDX = 1;

	private static Logger logger = LogManager.getLogger(ExporterAggregator.class);

	private RingBuffer buffer;

	/** Counters by exporter address */
	private volatile Map<IPAddress, ExporterCounter> exporters;

	private volatile boolean run;

	private Lock mutex;

	public ExporterAggregator(RingBuffer buffer) {
		super("ExporterAggregation");
		this.buffer = buffer;
		run = true;
		exporters = new HashMap<>();
		// A fair lock hands itself to waiting threads in arrival order, so the getters cannot
		// starve the aggregation loop.
		mutex = new ReentrantLock(true);
		ServiceController.get().registerObserver(this);
	}

	public boolean isRunning() {
		return run;
	}

	public void setRunning(boolean running) {
		run = running;
	}

	/**
	 * Each ExporterCounter rebuilds its counters while being read, so calling this also starts a
	 * new counting period for every exporter.
	 */
	public List<SmartCounter> getExporterCounters() {
		ArrayList<SmartCounter> counters = new ArrayList<>();
		try {
			mutex.lock();
			for (ExporterCounter exporter : exporters.values()) {
				counters.addAll(exporter.getExporterCounters());
			}
		} finally {
			mutex.unlock();
		}
		return counters;
	}

	public List<SmartCounter> getInterfaceCounters() {
		ArrayList<SmartCounter> counters = new ArrayList<>();
		try {
			mutex.lock();
			for (ExporterCounter exporter : exporters.values()) {
				counters.addAll(exporter.getInterfaceCounters());
			}
		} finally {
			mutex.unlock();
		}
		return counters;
	}

	@Override
	public void run() {
		try {
			logger.info("Starting per-exporter aggregation");
			IPAddress exporterAddress = null;
			while (run) {
				try {
					CFlow flow = buffer.getFlow(THREAD_IDX);
					if (flow != null) {
						exporterAddress = flow.getIpAddress();
						// This lookup runs without the mutex and relies on the volatile map
						// reference.
						ExporterCounter counter = exporters.get(exporterAddress);
						if (counter == null) {
							try {
								mutex.lock();
								// The ExporterCounter constructor looks the device up in the
								// database, and that lookup happens while the mutex is held.
								counter = new ExporterCounter(exporterAddress);
								exporters.put(exporterAddress, counter);
							} finally {
								mutex.unlock();
							}
						}
						// Counting runs outside the mutex, so the getters are not blocked by flow
						// processing.
						counter.process(flow);
					}
				} catch (Exception e) {
					// A failure on one flow is logged with the last exporter address seen, or an
					// empty string if there is none, and the loop carries on.
					String exporterIp = exporterAddress != null ? exporterAddress.toString() : "";
					logger.error("Error in per-exporter aggregation per ip " + exporterIp, e);
				}
			}
		} catch (Exception e) {
			logger.error("Error in per-exporter aggregation", e);
		} finally {
			logger.info("Per-exporter aggregation stopping");
		}
	}

	@Override
	public void onExporterPersist(IPAddress ipAddress, Device device) {
		try {
			mutex.lock();
			// Events for addresses that have no counter yet are ignored.
			if (exporters.containsKey(ipAddress)) {
				ExporterCounter ec = exporters.get(ipAddress);
				ec.setNewDeviceId(ipAddress, device.getId());
			}
		} finally {
			mutex.unlock();
		}
	}

	@Override
	public void onExporterRemove(Device device) {
		try {
			mutex.lock();
			// The map is copied, edited and swapped rather than changed in place, so the unlocked
			// get in run never sees a map in the middle of a removal. The next flow from the
			// removed address creates a fresh counter.
			Map<IPAddress, ExporterCounter> newExportersMap = new HashMap<>(exporters);
			newExportersMap.remove(device.getIpAddress());
			this.exporters = newExportersMap;
		} finally {
			mutex.unlock();
		}
	}
}
