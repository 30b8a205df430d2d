/*
 * Aggregates bidirectional flows for one exporter address into a set of counters chosen from the
 * exporter's device record and the tracking configuration. Each processed flow is fed to every
 * counter while holding a fair lock shared with the rebuild and id-update paths. Draining the
 * exporter counters returns the accumulated set and immediately rebuilds an empty one, so
 * consecutive drains cover disjoint intervals. When the device gets a real id, it can be pushed
 * into the exporter counters and the per-interface counters.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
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
import rs.zendenix.icmynet.flow.collector.flow.BidirectionalCFlow;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.device.DeviceManager;
import rs.zendenix.icmynet.manager.device.DeviceManagerImpl;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.conf.CounterType;

public class BidirectionalFlowExporterCounter {

    private static String JOB_GROUP_NAME = "bidirectional_flows-persist";
    private static Logger logger = Logger.getLogger(BidirectionalFlowExporterCounter.class);

    private IPAddress exporterAddress;
    /**
     * Keyed by interface number; its counters are reported through getInterfaceCounters and
     * receive device-id updates, but the exporter-level flow processing never touches it.
     */
    private HashMap<Integer, InterfaceCounter> interfaces;
    private List<SmartCounter> counters;
    private Lock lock;

    public BidirectionalFlowExporterCounter(IPAddress address) {
        exporterAddress = address;

        interfaces = new HashMap<Integer, InterfaceCounter>();

        // A fair lock grants waiting threads access in arrival order, so a drain cannot be starved
        // by a steady stream of process calls.
        lock = new ReentrantLock(true);

        initCounters();
    }

    public void process(BidirectionalCFlow flow) throws SchedulerException {
        lock.lock();
        try {
            for (SmartCounter counter : counters) {
                //since we count only on the exporter level we don't care about traffic direction here, we can just treat every
                //incoming flow as OUT type of traffic
                counter.count(flow, TrafficDirection.OUT);
            }
        } finally {
            lock.unlock();
        }

    }

    public IPAddress getExporterAddress() {
        return exporterAddress;
    }

    /**
     * Returns a snapshot of the current counters, then rebuilds the list in place with fresh
     * counters. Each call therefore yields the counts gathered since the previous call, and the
     * device lookup and configuration are re-evaluated for the next interval.
     */
    public List<SmartCounter> getBidirectionalFlowExporterCounters() {
        ArrayList<SmartCounter> list = new ArrayList<SmartCounter>(counters);
        initCounters();
        return list;
    }

    public List<SmartCounter> getInterfaceCounters() {
        ArrayList<SmartCounter> list = new ArrayList<SmartCounter>();
        // Flattens the counters of each interface into one list; with no interfaces registered the
        // result is empty.
        for (InterfaceCounter counter : interfaces.values()) {
            list.addAll(counter.getCounters());
        }
        return list;
    }

    private void persistDevice(String address, Integer number) {
        try {
            // Job and trigger identities are both derived from address and number, so scheduling
            // the same pair again while the earlier job is still stored makes Quartz reject it,
            // which lands in the catch below as a warning.
            JobDetail persist = JobBuilder.newJob(DevicePersistance.class).withIdentity("device_" + address + "_" + number, JOB_GROUP_NAME)
                    .usingJobData("address", address).usingJobData("number", number).build();
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity("device_trigger_" + address + "_" + number, JOB_GROUP_NAME).startNow()
                    .forJob("device_" + address + "_" + number, JOB_GROUP_NAME).build();

            AggregationScheduler.get().scheduler().scheduleJob(persist, trigger);
        } catch (Exception e) {
            logger.warn("Unable to persist device/subdevice information - " + e.getMessage());
            logger.debug(e);
        }
    }

    /**
     * Rebuilds the counter list in place rather than replacing it, so references to the list stay
     * valid. The lock is reentrant, so calls from a thread that already holds it do not block.
     */
    private void initCounters() {
        lock.lock();
        try {
            if (counters == null) {
                counters = new ArrayList<SmartCounter>();
            } else {
                counters.clear();
            }

            DeviceManager dm = new DeviceManagerImpl();
            EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
            dm.setEm(em);
            dm.setUseNativeSql(true);
            Device device = null;

            try {
                device = dm.findDeviceByAddress(exporterAddress);

                // Fallback lookup: an exporter seen only as a subdevice address is mapped to its
                // parent device, but only when exactly one device matches. Zero or several matches
                // produce an unsaved Device carrying just the address and creation date, whose id
                // is not set here.
                if (device == null) {
                    List<Device> deviceList = dm.findDevicesExporterBySubdeviceAddress(exporterAddress);
                    if (deviceList.size() == 1) {
                        device = deviceList.get(0);
                    } else {
                        device = new Device();
                        device.setIpAddress(exporterAddress);
                        device.setDateCreated(new Date());
                    }
                }
            } finally {
                // The entity manager is closed before any counter is built, so the counters depend
                // only on the loaded Device object and not on the persistence context.
                em.close();
            }

            // The total counter is added unconditionally; every other counter type is added only
            // when the configuration tracks it for this device, together with the configuration's
            // whatToKeep value for that type.
            counters.add(new ExporterTotalCounter(exporterAddress, device.getId()));

            if (Configuration.get().track(CounterType.PROTOCOL, device)) {
                counters.add(new ExporterProtocolCounter(exporterAddress, device.getId(), Configuration.get().whatToKeep(CounterType.PROTOCOL,
                        device)));
            }
            if (Configuration.get().track(CounterType.QOS, device)) {
                counters.add(new ExporterQosCounter(exporterAddress, device.getId(), Configuration.get().whatToKeep(CounterType.QOS, device)));
            }
            if (Configuration.get().track(CounterType.AS, device)) {
                counters.add(new ExporterAsCounter(exporterAddress, device.getId(), Configuration.get().whatToKeep(CounterType.AS, device)));
            }
            if (Configuration.get().track(CounterType.HOST, device)) {
                counters.add(new ExporterHostCounter(exporterAddress, device.getId(), Configuration.get().whatToKeep(CounterType.HOST, device)));
            }
            if (Configuration.get().track(CounterType.SERVICE, device)) {
                counters.add(new ExporterServiceCounter(exporterAddress, device.getId(), Configuration.get().whatToKeep(CounterType.SERVICE,
                        device)));
            }
            if (Configuration.get().track(CounterType.CONVERSATION, device)) {
                counters.add(new ExporterConversationCounter(exporterAddress, device.getId(), Configuration.get().whatToKeep(
                        CounterType.CONVERSATION, device)));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Updates the exporter id on counters whose source IP equals the given address and that
     * implement ExporterScope; other counters are left untouched. The interface counters are
     * updated afterwards, outside the lock.
     */
    public void setNewDeviceId(IPAddress ipAddress, Long id) {
        lock.lock();
        try {
            for (SmartCounter counter : counters) {
                if (counter.getSourceIP().equals(ipAddress) && counter instanceof ExporterScope) {
                    ((ExporterScope)counter).setExporterId(id);
                }
            }
        } finally {
            lock.unlock();
        }
        for (InterfaceCounter counter : interfaces.values()) {
            counter.setNewDeviceId(ipAddress, id);
        }
    }
}
