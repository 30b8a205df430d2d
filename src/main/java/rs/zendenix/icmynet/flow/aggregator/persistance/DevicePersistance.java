/*
 * Turns an exporter address and interface number from the job data into a stored exporter device.
 * Each run opens its own EntityManager, shared by the type and device managers. persist first
 * looks for a known device by address, then for a single exporter that owns the address on a
 * subdevice. If that device already has the interface, the device is only flagged and stored.
 * Otherwise a new Device is built and filled by SNMP discovery when a policy is usable, then
 * stored, merged with a matching database device, or merged into the known device.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single.DiscoverBasicResourcesForDeviceJob;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single.DiscoverBasicResourcesForInterfaceJob;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single.DiscoverIPAddressJob;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single.DiscoverInterfaceJob;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.jobs.single.SnmpPolicyJob;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.DevicesInDiscovery;
import rs.zendenix.icmynet.jobs.server.bridge.discovery.utility.DiscoveryUtil;
import rs.zendenix.icmynet.manager.DeviceUtils;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.TypeUtils;
import rs.zendenix.icmynet.manager.device.DeviceManager;
import rs.zendenix.icmynet.manager.device.DeviceManagerImpl;
import rs.zendenix.icmynet.manager.device.NativeSqlLoader;
import rs.zendenix.icmynet.manager.device.TypeManager;
import rs.zendenix.icmynet.manager.device.TypeManagerImpl;
import rs.zendenix.icmynet.model.core.policy.SnmpPolicy;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.device.ExporterInterfaceCache;
import rs.zendenix.icmynet.model.device.Subdevice;

@DisallowConcurrentExecution
public class DevicePersistance implements Job {
	
	private static Logger logger = LogManager.getLogger(DevicePersistance.class);
	
	public final static String INTERFACE_NUMBER_KEY = "number";
	public final static String ADDRESS_KEY = "address";
	private static final ReentrantLock lock = new ReentrantLock();

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		lock.lock();
		try {
			JobDataMap map = context.getMergedJobDataMap();
			String address = map.getString(ADDRESS_KEY);
			// The interface number is boxed here, and its string form is what gets matched against
			// Subdevice indexes.
			Integer index = map.getInt(INTERFACE_NUMBER_KEY);
			
			persist(address, index);
		}
		finally {
			lock.unlock();
		}
	}
	
	private void persist(String address, Integer index) {
		
		TypeManager typeManager = new TypeManagerImpl();
		DeviceManager deviceManager = new DeviceManagerImpl();
		// A fresh EntityManager per run, closed in the finally block, so entities loaded here are
		// detached afterwards.
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		typeManager.setEm(em);
		deviceManager.setEm(em);
		deviceManager.setUseNativeSql(true);
		
		try {			
			IPAddress ipAddress = IPAddressFactory.createAddress(address);
			
			//Check if this address is used by a known device
			Device deviceDb = deviceManager.findDeviceByAddress(ipAddress, NativeSqlLoader.DeviceLoadType.BASIC);
			//Maybe it belongs to some of our existing exporter devices
			if (deviceDb == null) {
				// Only an unambiguous match is used. With zero or several devices, or one that is
				// not an exporter, deviceDb stays null and a new device is built.
				List<Device> devices = deviceManager.findDevicesExporterBySubdeviceAddress(ipAddress, NativeSqlLoader.DeviceLoadType.BASIC);
				if (devices.size() == 1 && devices.get(0).isDeviceTypeExporter()) {
					deviceDb = devices.get(0);
				}
			}			
			boolean markedAsNewestAddress = false;
			if (deviceDb != null) {
				boolean doUpdateDevice = false;
				//1. Mark device as exporter
				if (!deviceDb.isDeviceTypeExporter()) {
					deviceDb.addDeviceType(TypeUtils.exporterDeviceType);
					doUpdateDevice = true;
				}
				//2. Subdevice will be marked as NetFlow interface and if present, 
				//3. IP address will be marked as newest for exporter
				
				//Should we update device in DB
				boolean[] existsAndNeedStore = checkIfSubdeviceExists(deviceDb, index.toString());
				boolean exists = existsAndNeedStore[0];
				boolean shouldUpdateInterface = existsAndNeedStore[1];				
				if (exists) {
					markedAsNewestAddress = DeviceUtils.markSubdeviceIpAddressForExporter(deviceDb, ipAddress, new Date());
					doUpdateDevice = doUpdateDevice || markedAsNewestAddress || shouldUpdateInterface;
				}
				if (doUpdateDevice) {
					deviceManager.storeEntity(deviceDb);
				}
				
				// A known device that already has the interface ends the run here. One without it
				// falls through and gets a rebuilt Device that carries its id and creation date.
				if (exists) {
					return;
				}
			}
			
			Device device = new Device();
			device.setName("Exporter_" + ipAddress);
			device.setDescription("Discovered as a NetFlow exporter");
			device.setIpAddress(ipAddress);
			device.addDeviceType(TypeUtils.networkDeviceType);
			device.addDeviceType(TypeUtils.exporterDeviceType);
			device.setDateCreated(new Date());

			SnmpPolicy policy = null;
			if (deviceDb != null) {
				policy = deviceDb.getPrimaryPolicy() == null ? deviceDb.getFirstPolicy() : deviceDb.getPrimaryPolicy();
				device.setId(deviceDb.getId());
				device.setDateCreated(deviceDb.getDateCreated());
			}
			// For a known device only its own primary or first policy is tried. A new device has
			// no policy at this point, so all stored policies are searched for it.
			if (policy == null || SnmpPolicyJob.checkPolicy(address, new SnmpPolicy[]{policy}) == null) {
				if (deviceDb == null) {
					policy = SnmpPolicyJob.findPolicy(address, deviceManager.findAllPolicies());
				}
			}
			if (policy != null) {
				device.setPrimaryPolicy(policy);
			}
			
			Subdevice subdevice = new Subdevice();
			subdevice.setIndex(index.toString());
			subdevice.setName("Interface_" + index);
			subdevice.setDescription("Discovered as a NetFlow exporter interface");
			subdevice.setSubdeviceType(TypeUtils.interfaceSubdeviceType);
			// Interface index 0 is named Null and described as dropped traffic.
			if ("0".equals(subdevice.getIndex())) {
				subdevice.setName("Null");
				subdevice.setDescription("Traffic dropped");
			}
			subdevice.setNetflowInterface(true);
			
			// Each discovery step runs only with a policy. A failing step is logged without
			// stopping the later steps, which work on the device as last returned.
			try {
				if (policy != null) {
					device = DiscoverBasicResourcesForDeviceJob.execute(device, policy);
				}
			} catch (Exception e) {
				logger.error("Error while fetching basic resources for device " + device, e);
			}
			try {
				if (policy != null) {
					device = DiscoverInterfaceJob.execute(device, policy);
				}
			}
			catch (Exception e) {
				logger.error("Error while fetching subdevices for device " + device, e);
			}
			// The flow subdevice is added only if interface discovery did not already return one
			// with this index; the check also flags that discovered one as a NetFlow interface.
			if (!checkIfSubdeviceExists(device, index.toString())[0]) {
				device.addSubdevice(subdevice);
			}
			try {
				if (policy != null) {
					device = DiscoverBasicResourcesForInterfaceJob.execute(device, policy);
				}
			}
			catch (Exception e) {
				logger.error("Error while fetching subdevice resources for device " + device, e);
			}
			try {
				if (policy != null) {
					DiscoverIPAddressJob.execute(device);
				}
			} catch (Exception e) {
				logger.error("Error while fetching ip addresses for device " + device, e);
			}
			if (deviceDb == null || markedAsNewestAddress) {
				DeviceUtils.markSubdeviceIpAddressForExporter(device, ipAddress, new Date());
			}

			Device resultDevice = null;
			// Without a policy no discovery took place, so a known device is stored as loaded,
			// with only the missing subdevice added, instead of the rebuilt copy.
			if (policy == null) {
				if (deviceDb != null) {
					device = deviceDb;
					if (!checkIfSubdeviceExists(device, index.toString())[0]) {
						//detach the new subdevice before adding it to the stored device
						subdevice.setDevice(null);
						device.addSubdevice(subdevice);
					}
				}
				deviceManager.storeEntity(device);
			} else {
				if (deviceDb == null) {
					//Merge with a matching device already in the database, if any
					resultDevice = DiscoveryUtil.nativeFindAndMergeWithDbDevice(deviceManager, em, device);
					if (resultDevice != null) {
						device = resultDevice;
						DevicesInDiscovery.instance().removeDevice(resultDevice.getId());
					}
					else {
						deviceManager.storeEntity(device);
					}
				} else {
					// The rebuilt copy drops the id it took from deviceDb before being merged into
					// deviceDb, and device then refers to the merged result.
					device.setId(null);
					device = deviceManager.mergeDevices(device, deviceDb).getMergedDevice();
				}
			}
			//Update interface cache
			if (device.getId() != null) {
				ExporterInterfaceCache.get().updateCache(device);
			}
			//Notify that exporter has been persisted				
			if (deviceDb == null || !deviceDb.getId().equals(device.getId())) {
				ServiceController.get().notifyOnExporterPersist(ipAddress, device);
			}
		} catch (Exception e) {
			// Any failure rolls back an open transaction and is logged; the job itself does not
			// throw.
			if(em.getTransaction().isActive()){
				em.getTransaction().rollback();
			}
			logger.error("Error persisting device/subdevice information - " + e.getMessage(), e);
		} finally {
			// The managers are detached before the EntityManager is closed, so neither keeps a
			// reference to a closed instance.
			typeManager.setEm(null);
			deviceManager.setEm(null);
			em.close();
		}
	}
	
	//Returns doesExist and doStore value
	private boolean[] checkIfSubdeviceExists(Device device, String index) {
		boolean[] result = new boolean[]{false, false};
		if (device.getSubdevices() != null) {
			for (Subdevice sd : device.getSubdevices()) {
				if (sd.getIndex().equals(index)) {
					result[0] = true;
					result[1] = Boolean.FALSE.equals(sd.getNetflowInterface());
					sd.setNetflowInterface(true);
					return result;
				}
			}
		}
		return result;
	}
}
