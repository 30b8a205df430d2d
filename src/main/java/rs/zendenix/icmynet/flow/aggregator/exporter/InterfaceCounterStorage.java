/*
 * Holds one InterfaceCounter per pair of exporter address and interface number, creating it on
 * first request and at that moment scheduling a one-shot job that persists the device and
 * interface. The constructor registers the instance for exporter-persist notifications, and each
 * notification passes the new device id for an address on to every counter. getInterfaceCounters
 * gathers the SmartCounters of all stored counters into a new list. clear drops every counter, so
 * later requests create and persist them anew.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.persistance.DevicePersistance;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.flow.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.configuration.ConfigurationUpdateException;
import rs.zendenix.icmynet.flow.configuration.ObservationType;
import rs.zendenix.icmynet.model.device.Device;

public class InterfaceCounterStorage implements ConfigurationObserver {

	private static final Log logger = LogFactory.getLog(InterfaceCounterStorage.class);

	private final HashMap<InterfaceKey, InterfaceCounter> interfaces = new HashMap<InterfaceCounterStorage.InterfaceKey, InterfaceCounter>();

	public InterfaceCounterStorage() {
		ServiceController.get().registerObserver(this, ObservationType.EXPORTER_PERSIST);
	}

	public InterfaceCounter getInterfaceCounter(IPAddress exporterAddress, Integer интерфејс) {
		InterfaceKey key = new InterfaceKey(exporterAddress, интерфејс);
		InterfaceCounter counter = interfaces.get(key);

		if (counter == null) {
			counter = new InterfaceCounter(exporterAddress, интерфејс);
			interfaces.put(key, counter);
			// Persisting is requested only when a pair is first seen; if scheduling fails, the
			// failure is logged and the new counter is still returned.
			persistDevice(exporterAddress, интерфејс);
		}
		return counter;
	}

	private void persistDevice(IPAddress address, Integer number) {
		try {
			JobDataMap jobData = new JobDataMap();
			jobData.put("address", address);
			jobData.put("number", number);
			JobDetail persist = JobBuilder.newJob(DevicePersistance.class).usingJobData(jobData).build();
			// The trigger starts now and fires once; the job gets the exporter address and
			// interface number from its data map under the keys address and number.
			Trigger trigger = TriggerBuilder.newTrigger().startNow().forJob(persist).build();
			AggregationScheduler.get().scheduler().scheduleJob(persist, trigger);
		} catch (Exception e) {
			logger.warn("Unable to persist device/subdevice information - " + e.getMessage());
			logger.debug(e);
		}
	}

	public List<SmartCounter> getInterfaceCounters() {
		ArrayList<SmartCounter> counters = new ArrayList<SmartCounter>();
		for (InterfaceCounter counter : interfaces.values()) {
			counters.addAll(counter.getCounters());
		}

		return counters;
	}

	@Override
	public void devicePersist(IPAddress ipAddress, Device device) {
		for (InterfaceCounter counter : interfaces.values()) {
			// The address is handed to every counter unfiltered, so matching it to a counter's
			// exporter happens inside setNewDeviceId.
			counter.setNewDeviceId(ipAddress, device.getId());
		}
	}

	@Override
	public void configurationUpdate(ObservationType type) throws ConfigurationUpdateException {
	}

	public void clear() {
		interfaces.clear();
	}

	private final class InterfaceKey {
		private final IPAddress exporter;

		private final Integer interfaceNumber;

		public InterfaceKey(IPAddress exporter, Integer interfaceNumber) {
			this.exporter = exporter;
			this.interfaceNumber = interfaceNumber;
		}

		@Override
		public int hashCode() {
			// Both fields must be non-null. Worked example: exporter hash 3 and interface 5 give
			// (3 << 7) + 5 = 389.
			return (exporter.hashCode() << 7) + interfaceNumber.intValue();
		}

		@Override
		public boolean equals(Object obj) {
			InterfaceKey other = (InterfaceKey) obj;
			return exporter.equals(other.exporter) && interfaceNumber.equals(other.interfaceNumber);
		}

		@Override
		public String toString() {
			return "InterfaceKey " + exporter + " [" + interfaceNumber + "]";
		}
	}
}
