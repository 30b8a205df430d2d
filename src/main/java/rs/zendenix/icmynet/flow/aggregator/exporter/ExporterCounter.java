/*
 * Holds all counters for one exporter address. These are a list of exporter-wide SmartCounters,
 * chosen from the device's configuration, and one InterfaceCounter for each SNMP interface index
 * seen in flows. process counts each flow as OUT on every exporter counter, then as IN on its
 * input interface and OUT on its output interface. Interface counters are created when an index
 * first appears, and a Quartz job is scheduled to persist the new interface. getExporterCounters
 * returns the current exporter counters and builds new ones, so each call closes one counting
 * period. setNewDeviceId passes a newly stored device id into both kinds of counter.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.Configuration;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterAsCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterHostCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterQosCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterScope;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterTotalCounter;
import rs.zendenix.icmynet.flow.aggregator.persistance.DevicePersistance;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.device.DeviceManager;
import rs.zendenix.icmynet.manager.device.DeviceManagerImpl;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.conf.CounterType;

public class ExporterCounter {

	private static Logger logger = LogManager.getLogger(ExporterCounter.class);

	private IPAddress exporterAddress;
	private ConcurrentHashMap<Integer, InterfaceCounter> interfaces;
	private List<SmartCounter> counters;
	private Lock lock;

	public ExporterCounter(IPAddress address) {
		this.exporterAddress = address;
		// The writer reads the interfaces while this exporter's flows add new ones.
		this.interfaces = new ConcurrentHashMap<>();
		this.lock = new ReentrantLock(true);
		initCounters();
	}

	public void process(CFlow flow) throws SchedulerException {
		// The lock stops counting from running while initCounters clears and refills the same
		// list.
		lock.lock();
		try {
			for (SmartCounter counter : counters) {
				counter.count(flow, TrafficDirection.OUT);
			}
		} finally {
			lock.unlock();
		}

		Long inputSnmp = flow.getLong(CFlowType.INPUT_SNMP.type());
		// The SNMP index is narrowed to int to key the map. If the field is missing, the input
		// side is skipped.
		Integer interfaceIn = inputSnmp != null ? inputSnmp.intValue() : null;
		if (interfaceIn != null) {
			InterfaceCounter inCounter = interfaces.get(interfaceIn);
			if (inCounter == null) {
				// no counter for interface index that is present in flow, create new
				inCounter = new InterfaceCounter(this.exporterAddress, interfaceIn);
				interfaces.put(interfaceIn, inCounter);
				// Persisting is scheduled only when an index is first added to the map.
				persistDevice(exporterAddress.toString(), interfaceIn);
			}
			// The flow entered the exporter on this interface, so it counts as IN there.
			inCounter.process(flow, TrafficDirection.IN);
		}

		Long outputSnmp = flow.getLong(CFlowType.OUTPUT_SNMP.type());
		Integer interfaceOut = outputSnmp != null ? outputSnmp.intValue() : null;
		if (interfaceOut != null) {
			InterfaceCounter outCounter = interfaces.get(interfaceOut);
			if (outCounter == null) {
				// no counter for interface index that is present in flow, create new
				outCounter = new InterfaceCounter(this.exporterAddress, interfaceOut);
				interfaces.put(interfaceOut, outCounter);
				persistDevice(exporterAddress.toString(), interfaceOut);
			}
			// If the input and output indexes are equal, the same InterfaceCounter gets the flow
			// once as IN and once as OUT.
			outCounter.process(flow, TrafficDirection.OUT);
		}
	}

	public IPAddress getExporterAddress() {
		return exporterAddress;
	}

	public List<SmartCounter> getExporterCounters() {
		// The copy is taken before initCounters clears the list, so the caller keeps the finished
		// counters while new flows go to fresh ones. Each call also repeats the database lookup.
		ArrayList<SmartCounter> list = new ArrayList<>(counters);
		initCounters();
		return list;
	}

	public List<SmartCounter> getInterfaceCounters() {
		ArrayList<SmartCounter> list = new ArrayList<>();
		// Interface counters are not reset here. Interfaces added while this loop runs may or may
		// not be included.
		for (InterfaceCounter counter : interfaces.values()) {
			list.addAll(counter.getCounters());
		}
		return list;
	}

	private void persistDevice(String address, Integer number) {
		try {
			// Job and trigger names are built from the address and the index in the group
			// "persist". Quartz refuses a second job with the same name, and that exception is
			// logged below.
			JobDetail persist = JobBuilder.newJob(DevicePersistance.class)
					.withIdentity("device_" + address + "_" + number, "persist")
					.usingJobData("address", address)
					.usingJobData("number", number)
					.build();

			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("device_trigger_" + address + "_" + number, "persist")
					.startNow()
					.forJob("device_" + address + "_" + number, "persist")
					.build();

			AggregationScheduler.get().scheduler().scheduleJob(persist, trigger);
		} catch (Exception e) {
			// A failure to schedule is only logged, and counting goes on without it.
			logger.warn("Unable to persist device/subdevice information - " + e.getMessage());
			logger.debug(e);
		}
	}

	private void initCounters() {
		lock.lock();
		try {
			if (counters == null) {
				counters = new ArrayList<>();
			} else {
				// Clearing does not affect callers of getExporterCounters, because they hold their
				// own copy.
				counters.clear();
			}

			DeviceManager dm = new DeviceManagerImpl();
			// A new EntityManager is opened for each rebuild and is closed in the finally block
			// even if the lookup throws.
			EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
			dm.setEm(em);
			dm.setUseNativeSql(true);
			Device device = null;
			try {
				// The device is looked up by its own address first. If none is found, the exporter
				// owning a subdevice with this address is used when exactly one matches. Otherwise,
				// or when the lookup fails, a new Device carrying only the address and creation date
				// is used.
				device = dm.findDeviceByAddress(exporterAddress);
				if (device == null) {
					List<Device> deviceList = dm.findDevicesExporterBySubdeviceAddress(exporterAddress);
					if (deviceList.size() == 1) {
						device = deviceList.get(0);
					}
				}
			} catch (Exception e) {
				logger.warn("Unable to look up device information - " + e.getMessage());
				logger.debug(e);
			} finally {
				em.close();
			}
			if (device == null) {
				// Counters built from this unsaved Device take its id as it is. setNewDeviceId can
				// update them later.
				device = new Device();
				device.setIpAddress(exporterAddress);
				device.setDateCreated(new Date());
			}

			// The total counter is always added. Every other type is added only when Configuration
			// tracks it for this device, each with its own setting for what to keep.
			counters.add(new ExporterTotalCounter(exporterAddress, device.getId()));

			if (Configuration.get().track(CounterType.PROTOCOL, device)) {
				counters.add(new ExporterProtocolCounter(exporterAddress, device.getId(),
						Configuration.get().whatToKeep(CounterType.PROTOCOL, device)));
			}
			if (Configuration.get().track(CounterType.QOS, device)) {
				counters.add(new ExporterQosCounter(exporterAddress, device.getId(),
						Configuration.get().whatToKeep(CounterType.QOS, device)));
			}
			if (Configuration.get().track(CounterType.AS, device)) {
				counters.add(new ExporterAsCounter(exporterAddress, device.getId(),
						Configuration.get().whatToKeep(CounterType.AS, device)));
			}
			if (Configuration.get().track(CounterType.HOST, device)) {
				counters.add(new ExporterHostCounter(exporterAddress, device.getId(),
						Configuration.get().whatToKeep(CounterType.HOST, device)));
			}
			if (Configuration.get().track(CounterType.SERVICE, device)) {
				counters.add(new ExporterServiceCounter(exporterAddress, device.getId(),
						Configuration.get().whatToKeep(CounterType.SERVICE, device)));
			}
			if (Configuration.get().track(CounterType.CONVERSATION, device)) {
				counters.add(new ExporterConversationCounter(exporterAddress, device.getId(),
						Configuration.get().whatToKeep(CounterType.CONVERSATION, device)));
			}
		} finally {
			lock.unlock();
		}
	}

	public void setNewDeviceId(IPAddress ipAddress, Long id) {
		// Exporter counters are matched by source IP, and only those that are ExporterScope take
		// the new id. Every interface counter gets the call and does its own matching.
		for (SmartCounter counter : counters) {
			if (counter.getSourceIP().equals(ipAddress)) {
				if (counter instanceof ExporterScope) {
					((ExporterScope) counter).setExporterId(id);
				}
			}
		}
		for (InterfaceCounter counter : interfaces.values()) {
			counter.setNewDeviceId(ipAddress, id);
		}
	}
}
