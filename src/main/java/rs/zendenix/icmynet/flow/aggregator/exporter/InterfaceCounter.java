/*
 * Counts NetFlow traffic for one interface, identified by exporter address and interface number.
 * The constructor creates the lock and then calls initCounters. initCounters looks up the
 * exporter's device and builds a total counter plus whichever optional counters the configuration
 * enables for that device and interface. process feeds each flow to every counter in the list
 * while holding the lock. getCounters returns the current counters and puts fresh ones in their
 * place, so each call closes one collection period and the next flows land in new counters.
 * setNewDeviceId writes an exporter id into matching counters after they have been built.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.Configuration;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceAsCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceHostCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceQosCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceScope;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceTotalCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.device.DeviceManager;
import rs.zendenix.icmynet.manager.device.DeviceManagerImpl;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.conf.CounterType;

public class InterfaceCounter
{
    private IPAddress exporterAddress;

    private int number;

    /**
     * One list object is kept for the whole life of this instance; initCounters clears and refills
     * it, and process walks it under the same lock.
     */
    private List<SmartCounter> counters;
    
    /**
     * Taken by process and initCounters so that counting a flow and rebuilding the list cannot run
     * at the same time.
     */
    private Lock lock;

    public InterfaceCounter(IPAddress exporter, int number)
    {
        this.exporterAddress = exporter;
        this.number = number;
        
        // The lock must exist before initCounters runs, because initCounters takes it first; with
        // the calls swapped the constructor would fail on a null lock.
        this.lock = new ReentrantLock();
        
        initCounters();
    }

    public void process(CFlow flow, TrafficDirection direction)
    {
        lock.lock();
        try
        {
            // Every counter gets the same flow and direction, in list order, with the total
            // counter first.
            for (SmartCounter counter : counters)
            {
                counter.count(flow, direction);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public List<SmartCounter> getCounters()
    {
        // A copy is needed because initCounters empties and refills this same list object, so the
        // caller would otherwise end up holding the new counters. The copy keeps the old counter
        // objects with the traffic they have gathered.
        ArrayList<SmartCounter> list = new ArrayList<SmartCounter>(counters);
        
        initCounters(); // Reset the counters
        
        return list;
    }

    public IPAddress getExporterAddress()
    {
        return exporterAddress;
    }

    public int getInterfaceNumber()
    {
        return number;
    }

    private void initCounters()
    {
        lock.lock();
        try
        {
            // Clearing rather than assigning a new list keeps the same object that the copy in
            // getCounters was taken from.
            if (counters == null)
                counters = new ArrayList<>();
            else
                counters.clear();
    
            // Load the exporter details
            DeviceManager dm = new DeviceManagerImpl();
            // A new EntityManager is opened for each rebuild and closed in the finally block
            // below, so it is closed even when a lookup throws.
            EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
            dm.setEm(em);
            dm.setUseNativeSql(true);
            Device device = null;
            try
            {
                // Lookup order: first the device with this address, then the devices that have a
                // subdevice with this address. That second result is used only when it holds
                // exactly one device; zero or several matches fall back to a new Device carrying
                // just the address and creation date.
                device = dm.findDeviceByAddress(exporterAddress);
                if (device == null)
                {
                    List<Device> deviceList = dm
                            .findDevicesExporterBySubdeviceAddress(exporterAddress);
                    if (deviceList.size() == 1)
                        device = deviceList.get(0);
                    else
                    {
                        device = new Device();
                        device.setIpAddress(exporterAddress);
                        device.setDateCreated(new Date());
                    }
                }
            }
            finally
            {
                em.close();
            }
    
            // Add default interface total counter
            counters.add(new InterfaceTotalCounter(exporterAddress, device.getId(),
                    number));
    
            // For each optional type, track decides whether the counter is added, and whatToKeep
            // supplies the keep limit it receives.
            if (Configuration.get().track(CounterType.PROTOCOL, device, number))
                counters.add(new InterfaceProtocolCounter(exporterAddress, device.getId(),
                        number, Configuration.get().whatToKeep(CounterType.PROTOCOL,
                                device, number)));
    
            if (Configuration.get().track(CounterType.QOS, device, number))
                counters.add(new InterfaceQosCounter(exporterAddress, device.getId(),
                        number, Configuration.get().whatToKeep(CounterType.QOS, device,
                                number)));
    
            if (Configuration.get().track(CounterType.AS, device, number))
                counters.add(new InterfaceAsCounter(exporterAddress, device.getId(),
                        number, Configuration.get().whatToKeep(CounterType.AS, device,
                                number)));
    
            if (Configuration.get().track(CounterType.HOST, device, number))
                counters.add(new InterfaceHostCounter(exporterAddress, device.getId(),
                        number, Configuration.get().whatToKeep(CounterType.HOST, device,
                                number)));
    
            if (Configuration.get().track(CounterType.SERVICE, device, number))
                counters.add(new InterfaceServiceCounter(exporterAddress, device.getId(),
                        number, Configuration.get().whatToKeep(CounterType.SERVICE,
                                device, number)));
    
            if (Configuration.get().track(CounterType.CONVERSATION, device, number))
                counters.add(new InterfaceConversationCounter(exporterAddress, device
                        .getId(), number, Configuration.get().whatToKeep(CounterType.CONVERSATION,
                        device, number)));
        }
        finally
        {
            lock.unlock();
        }
    }



    /**
     * A counter is updated when its source address equals ipAddress and it is an InterfaceScope;
     * other counters are left alone.
     */
    public void setNewDeviceId(IPAddress ipAddress, Long id)
    {
        for (SmartCounter counter : counters)
        {
            if (counter.getSourceIP().equals(ipAddress))
            {
                if (counter instanceof InterfaceScope)
                {
                    InterfaceScope s = (InterfaceScope) counter;
                    s.setExporterId(id);
                }
            }
        }
    }
    
    @Override
    public String toString()
    {
        // For interface 3 the text ends in "[3]", after the exporter address.
        return "InterfaceCounter "+exporterAddress+"["+number+"]";
    }
}
