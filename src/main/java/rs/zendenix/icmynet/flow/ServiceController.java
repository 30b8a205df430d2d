/*
 * Builds and owns a single process-wide flow pipeline. The constructor reads tuning values and
 * discard flags from a properties file. startService creates the queue storages, ring buffers,
 * NetFlow and sFlow collectors, stitcher, aggregators and archivers, wires them through shared
 * storages and starts their threads. stopService stops them, drops the references and shuts down
 * the schedulers and search clients. The controller also keeps configuration and exporter
 * observers and relays change events to them. Call get() first and then startService, which the
 * storage getters need before they return non-null values; stopService also discards the instance,
 * so the next get() rebuilds it and rereads the settings.
 */
package rs.zendenix.icmynet.flow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticRawDataConnectionProvider;
import rs.zendenix.icmynet.flow.aggregator.Aggregator;
import rs.zendenix.icmynet.flow.aggregator.BidirectionalFlowAggregator;
import rs.zendenix.icmynet.flow.aggregator.BidirectionalFlowRingBuffer;
import rs.zendenix.icmynet.flow.aggregator.RingBuffer;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.flow.archiver.BidirectionalFlowGZipArchiver;
import rs.zendenix.icmynet.flow.archiver.GZipArchiver;
import rs.zendenix.icmynet.flow.collector.CollectionLimiter;
import rs.zendenix.icmynet.flow.collector.Collector;
import rs.zendenix.icmynet.flow.collector.netflow.FlexibleNetFlowHandler;
import rs.zendenix.icmynet.flow.collector.sflow.SFlowHandler;
import rs.zendenix.icmynet.flow.collector.storage.BidirectionalFlowQueueStorage;
import rs.zendenix.icmynet.flow.collector.storage.QueueStorage;
import rs.zendenix.icmynet.flow.dataremoval.ColorCacheCleanerJob;
import rs.zendenix.icmynet.flow.dataremoval.DataRemovalScheduler;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationUpdateException;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.flow.observer.device.ExporterObserver;
import rs.zendenix.icmynet.flow.quartz.UtilityQuartzScheduler;
import rs.zendenix.icmynet.flow.server.service.WhoisServiceAllowance;
import rs.zendenix.icmynet.flow.stitcher.FlowStitcher;
import rs.zendenix.icmynet.flow.usermapping.PacketBuffer;
import rs.zendenix.icmynet.flow.usermapping.UserMappingCache;
import rs.zendenix.icmynet.flow.usermapping.UserMappingCollector;
import rs.zendenix.icmynet.flow.usermapping.UserMappingProcessor;
import rs.zendenix.icmynet.flow.usermapping.filters.Filter;
import rs.zendenix.icmynet.manager.SystemUtils;
import rs.zendenix.icmynet.manager.filter.TrafficPartitioningClassesManager;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;
import rs.zendenix.icmynet.model.netflow.configuration.RawdataTypeConfigurationProvider;

/**
 * Never constructed directly; the private constructor is reached only through get().
 */
public class ServiceController {
	/**
	 * Looked up first as a file in the override directory, then as a classpath resource.
	 */
	private static String SERVICE_CONTROLLER_SETTINGS_PROPERTIES_FILE = "performance_testing.properties";
	
	/**
	 * Reset to null by stopService, so a later get() builds a new controller.
	 */
	private static ServiceController instance;
	private static Logger logger = LogManager.getLogger(ServiceController.class);
	
	/**
	 * Set true only at the end of a startService that threw nothing, and false again at the end of
	 * stopService; each method does nothing when running already has the value it would set.
	 */
	private boolean running = false;

	private Collector netFlowCollector;
	private Collector sFlowCollector;

	/**
	 * queueStorage is given to both protocol handlers, and queueStorageBackup is shared by the
	 * stitcher, the gzip archiver and the aggregator; startService gives all three queue storages
	 * the same exporter and per-minute flow limits.
	 */
	private QueueStorage queueStorage;
	private QueueStorage queueStorageBackup;
	private BidirectionalFlowQueueStorage bidirectionalFlowQueueStorage;
	private FlowStitcher pairedFlowsStorage;
	
	private GZipArchiver zip;
	private BidirectionalFlowGZipArchiver bidirectionalFlowZip;
	
	private BidirectionalFlowRingBuffer bidirectionalFlowBuffer;
	private RingBuffer buffer2;
	
	private Aggregator aggregator;
	private BidirectionalFlowAggregator bidirectionalFlowAggregator;
	
	private CollectionLimiter limiter;
	
	private UserMappingCollector userMappingCollector;
	private UserMappingProcessor userMappingProcessor;
	private UserMappingCache userMappingCache;
	private PacketBuffer userMappingBuffer;

	private ColorCacheCleanerJob colorCacheCleaner;

	private HashMap<ObservationType, List<ConfigurationObserver>> configurationObservers;
	private List<ExporterObserver> exporterObservers;
	
	/**
	 * Discard flags read from the settings; startService skips starting the matching archivers or
	 * aggregator when they are set.
	 */
	private boolean discardElreRioTraffic = false;
	private boolean discardMultiKeyMapProcessing = false;
	private boolean discardEntropyCalculation = false;
	private boolean discardRawTraffic = false;
	
	/**
	 * These initial values stay only when no settings source is found. Once a source loads, each
	 * absent or non-integer key takes the value in its catch block, e.g. a missing
	 * epoch_duration_millis gives 30, not 60000.
	 */
	private int checkPeriod = 2000;
	private int allowedIdlePeriods = 0;
	private int idlePeriod = 30;
	private int epochDurationMillis = 60000;
	private int numberOfEpochs = 60000;

	private int numberOfActions = 1000;
	private int numberOfThreads = 2;
	
	private int rawTrafficQueueStorageCapacity = 600000;
	private int ringbufferCapacity = 60000;
	
	private int holdDownAlarms = 10;
	
	private boolean isTesting = false;
	
	public int getNumberOfActions() {
		return numberOfActions;
	}

	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	public int getEpochDurationMillis() {
		return epochDurationMillis;
	}

	public int getNumberOfEpochs() {
		return numberOfEpochs;
	}
	
	public int getAllowedIdlePeriods() {
		return allowedIdlePeriods;
	}

	public int getIdlePeriod() {
		return idlePeriod;
	}

	/**
	 * Widened to long for callers; the value comes from check_period_millis.
	 */
	public long getCheckPeriod() {
		return checkPeriod;
	}
	
	public int getRawTrafficQueueStorageCapacity() {
		return rawTrafficQueueStorageCapacity;
	}

	public int getRingbufferCapacity() {
		return ringbufferCapacity;
	}
	
	public boolean getIsTesting() {
		return isTesting;
	}
	
	/**
	 * Reads the settings from the override path or the classpath resource, logs the resulting
	 * values, then creates the empty observer collections, whatever happened while reading.
	 */
	private ServiceController() {
		Properties settings = new Properties();
		
		try {
			InputStream fis;
			
			// A settings file in the override directory takes precedence over the bundled resource
			// (its directory depends on the operating system; on Linux it is in the home, setting flow.home)
			String overrideFilePath = (SystemUtils.isWindows() ? "C:\\Users\\test.user\\Desktop\\TMP\\"
					: SystemUtils.getFolderInElreRioHome("flow", "archive-bidirectional") + "/") + SERVICE_CONTROLLER_SETTINGS_PROPERTIES_FILE;
			if (new File(overrideFilePath).isFile()) {
				logger.info("Performance settings from " + overrideFilePath);
				fis = new FileInputStream(overrideFilePath);
			} else {
				logger.info("Performance settings from " + SERVICE_CONTROLLER_SETTINGS_PROPERTIES_FILE);
				fis = ServiceController.class.getClassLoader().getResourceAsStream(SERVICE_CONTROLLER_SETTINGS_PROPERTIES_FILE);
			}

			// getResourceAsStream returns null when the resource is absent; then nothing is
			// loaded, every field keeps its initial value and the postgres check below is skipped.
			if (Objects.nonNull(fis)) {
				// The finally closes the stream even when load throws, and the IOException then
				// reaches the outer catch.
				try { settings.load(fis); } finally { fis.close(); }
				discardEntropyCalculation = "true".equalsIgnoreCase(settings.getProperty("discard_entropy_calculation_data"));
				// Raw traffic is also discarded whenever the configured raw data type is postgres,
				// whatever the property says.
				discardRawTraffic = "true".equalsIgnoreCase(settings.getProperty("discard_raw_traffic"))
						|| RawdataTypeConfigurationProvider.getInstance().getRawdataType().equals("postgres");
				discardMultiKeyMapProcessing = "true".equalsIgnoreCase(settings.getProperty("discard_multikeymap_processing"));
				discardElreRioTraffic = "true".equalsIgnoreCase(settings.getProperty("discard_elrerio_traffic"));
				String integer = settings.getProperty("number_of_actions");
				// Integer.parseInt throws NumberFormatException for a null (absent key) or
				// non-numeric value, so number_of_actions=abc or no such key leaves 1000.
				try{
					numberOfActions = Integer.parseInt(integer);					
				}catch (Exception e){
					numberOfActions = 1000;
				}
				integer = settings.getProperty("number_of_threads");
				try{
					numberOfThreads = Integer.parseInt(integer);					
				}catch (Exception e){
					numberOfThreads = 2;
				}
				integer = settings.getProperty("check_period_millis");
				try{
					checkPeriod = Integer.parseInt(integer);					
				}catch (Exception e){
					checkPeriod = 0;
				}
				integer = settings.getProperty("allowed_idle_periods");
				try{
					allowedIdlePeriods = Integer.parseInt(integer);					
				}catch (Exception e){
					allowedIdlePeriods = 0;
				}
				integer = settings.getProperty("idle_period_millis");
				try{
					idlePeriod = Integer.parseInt(integer);					
				}catch (Exception e){
					idlePeriod = 30;
				}
				integer = settings.getProperty("epoch_duration_millis");
				try{
					epochDurationMillis = Integer.parseInt(integer);					
				}catch (Exception e){
					epochDurationMillis = 30;
				}
				integer = settings.getProperty("number_of_epochs");
				try{
					numberOfEpochs = Integer.parseInt(integer);					
				}catch (Exception e){
					numberOfEpochs = 30;
				}
				integer = settings.getProperty("raw_traffic_queue_storage_capacity");
				try{
					rawTrafficQueueStorageCapacity = Integer.parseInt(integer);					
				}catch (Exception e){
					rawTrafficQueueStorageCapacity = 60000;
				}
				integer = settings.getProperty("ringbuffer_capacity");
				try{
					ringbufferCapacity = Integer.parseInt(integer);					
				}catch (Exception e){
					ringbufferCapacity = 600000;
				}
				integer = settings.getProperty("hold_down_alarms");
				try{
					holdDownAlarms=Integer.parseInt(integer);
				}catch (Exception e){
					holdDownAlarms=10;
				}
				String istest = settings.getProperty("is_testing");
				// Unlike the discard flags, this comparison is case-sensitive, so is_testing=TRUE
				// reads as false.
				isTesting = "true".equals(istest);
			}
		} catch (IOException ioe) {
			// Reached if opening the override file or loading either source fails; the listed
			// fields get these fallbacks, and all others keep what they held when the exception
			// came.
			logger.error("Error reading system properties", ioe);
			discardEntropyCalculation = false;
			discardRawTraffic = false;
			discardElreRioTraffic = false;
			numberOfActions = 1000;
			numberOfThreads = 2;
			allowedIdlePeriods = 0;
			idlePeriod = 30;
			epochDurationMillis = 30;
			numberOfEpochs = 30;
		}	
				
		logger.info("numberOfThreads " + numberOfThreads + " numberOfActions " + numberOfActions);
		logger.info("epoch duration " + epochDurationMillis + " number of epochs " + numberOfEpochs + " idle period " + idlePeriod + " allowed idle periods " + allowedIdlePeriods + " timer-task check period " + checkPeriod);
		logger.info("holdDownAlarms "+holdDownAlarms);
		logger.info("discardElrerioTraffic " + discardElreRioTraffic + " discardMultiKeyMapProcessing " + discardMultiKeyMapProcessing + " discardRawTraffic " + discardRawTraffic + " discardEntropyCalculation " + discardEntropyCalculation);
		
		exporterObservers = new LinkedList<ExporterObserver>();
		configurationObservers = new HashMap<ObservationType, List<ConfigurationObserver>>();
	}
	
	/**
	 * Lazily builds the instance on the first call, which is when the settings are read; after
	 * stopService it is null again, so the next call builds and configures a fresh one.
	 */
	public static ServiceController get() {
		if (instance == null) {
			instance = new ServiceController();
		}
		return instance;
	}

	
	public QueueStorage getQueueStorage() {
		return queueStorage;
	}
	
	public BidirectionalFlowQueueStorage getBidirectionalFlowQueueStorage() {
		return bidirectionalFlowQueueStorage;
	}
	

	public CollectionLimiter getCollectionLimiter() {
		return limiter;
	}
	
	public void setCollectionLimiter(CollectionLimiter limiter) {
		this.limiter=limiter;
	}
	
	/**
	 * The list for a type is made on first use, and duplicates are not checked, so registering the
	 * same observer twice for a type makes it receive each update twice.
	 */
	public void registerObserver(ConfigurationObserver observer, ObservationType type) {
		List<ConfigurationObserver> typeObservers = configurationObservers.get(type);
		
		if (typeObservers == null) {
			typeObservers = new ArrayList<ConfigurationObserver>();
			configurationObservers.put(type, typeObservers);
		}
		
		typeObservers.add(observer);
	}
	
	/**
	 * With no types given, nothing is registered; a call with exactly one type resolves to the
	 * single-type overload instead.
	 */
	public void registerObserver(ConfigurationObserver observer, ObservationType ... types) {
		for (ObservationType type: types) {
			registerObserver(observer,type);
		}
	}
	
	public void registerObserver(ExporterObserver observer) {
		exporterObservers.add(observer);
	}
	
	/**
	 * Observers run in registration order. The first one that throws ConfigurationUpdateException
	 * ends the loop, so later observers of that type are not told and the exception goes to the
	 * caller. A type with no observers is a no-op.
	 */
	public void notifyOnConfigurationChange(ObservationType type) throws ConfigurationUpdateException {
		List<ConfigurationObserver> typeObservers = configurationObservers.get(type);

		if (typeObservers != null) {
			for (ConfigurationObserver observer : typeObservers) {
				observer.configurationUpdate(type);
			}
		}
	}

	/**
	 * Observers are called in registration order; an unchecked exception from one skips the rest
	 * and propagates.
	 */
	public void notifyOnExporterPersist(IPAddress ipAddress, Device device) {
		exporterObservers.forEach(observer -> observer.onExporterPersist(ipAddress, device));
	}

	public void notifyOnExporterRemove(Device device) {
		exporterObservers.forEach(observer -> observer.onExporterRemove(device));
	}
	
	public void notifyOnExporterRemovalDone(Device device) {
		exporterObservers.forEach(observer -> observer.onExporterRemovalDone(device));
	}


	@SuppressWarnings("deprecation")
	public void startService(Integer initialExporterLimit, Long initialFlowLimit) {
		try {
			if (!running) {
				// One raw-data client per configured thread count.
				ElasticConnectionProvider.ecpInstance.createRawDataConnectionClients(numberOfThreads);

				// Called to create the aggregation scheduler singleton at this point in the start
				// sequence.
				AggregationScheduler.get();
				// Builds the data-removal scheduler with its raw-data clean-up job.
				DataRemovalScheduler.get();

				queueStorageBackup = new QueueStorage();
				queueStorageBackup.setExporterLimit(initialExporterLimit);
				queueStorageBackup.setFlowPerMinuteLimit(initialFlowLimit);

				queueStorage = new QueueStorage();
				queueStorage.setExporterLimit(initialExporterLimit);
				queueStorage.setFlowPerMinuteLimit(initialFlowLimit);

				// Bounded by raw_traffic_queue_storage_capacity.
				bidirectionalFlowQueueStorage = new BidirectionalFlowQueueStorage(rawTrafficQueueStorageCapacity);
				bidirectionalFlowQueueStorage.setExporterLimit(initialExporterLimit);
				bidirectionalFlowQueueStorage.setFlowPerMinuteLimit(initialFlowLimit);

				// Both handlers are given the same queueStorage; the collectors use separate
				// default ports and timeouts.
				FlexibleNetFlowHandler netFlowHandler = new FlexibleNetFlowHandler(queueStorage);
				netFlowCollector = new Collector("NetFlow Collector", netFlowHandler,
						FlowConfigurationDefaults.SOCKET_PORT, FlowConfigurationDefaults.SOCKET_TIMEOUT);

				SFlowHandler sFlowHandler = new SFlowHandler(queueStorage);
				sFlowCollector = new Collector("sFlow Collector", sFlowHandler,
						FlowConfigurationDefaults.S_FLOW_SOCKET_PORT, FlowConfigurationDefaults.S_FLOW_SOCKET_TIMEOUT);

				bidirectionalFlowBuffer = new BidirectionalFlowRingBuffer(ringbufferCapacity);
				// The stitcher takes the primary storage, the ring buffer and both other storages,
				// so it must be created after all of them.
				pairedFlowsStorage = new FlowStitcher(queueStorage, bidirectionalFlowBuffer, bidirectionalFlowQueueStorage, queueStorageBackup);

				buffer2 = new RingBuffer();
				zip = new GZipArchiver(queueStorageBackup, buffer2);

				userMappingCache = new UserMappingCache();
				// The aggregator shares queueStorageBackup and buffer2 with the gzip archiver and
				// holds the same user mapping cache that startUserMappingService later hands to
				// the processor.
				aggregator = new Aggregator(sFlowCollector, queueStorageBackup, buffer2, userMappingCache);
				
				List<String> trafficClasses = TrafficPartitioningClassesManager.get().getTrafficClassNames();
				bidirectionalFlowAggregator = new BidirectionalFlowAggregator(pairedFlowsStorage, queueStorage, bidirectionalFlowQueueStorage, bidirectionalFlowBuffer, trafficClasses, holdDownAlarms);
				
				// Built after the entropy aggregator has initialised the flow statistics, which the
				// raw writer it starts at once reports to.
				bidirectionalFlowZip = new BidirectionalFlowGZipArchiver(bidirectionalFlowQueueStorage);
				
				// Links the bidirectional aggregator into the main aggregator before either one is
				// started.
				aggregator.setADAggregator(bidirectionalFlowAggregator);

				// Threads start here: the collectors first, then the stitcher, then the optional
				// consumers.
				netFlowCollector.start();
				sFlowCollector.start();

	            pairedFlowsStorage.startFlowStitcher();
	            
	            // Runs only if neither discard_entropy_calculation_data nor
	            // discard_multikeymap_processing is set; e.g. with the multikeymap flag true, this
	            // aggregator and the bidirectional archiver both stay unstarted, though built.
	            if (!discardEntropyCalculation && !discardMultiKeyMapProcessing) {
	            	bidirectionalFlowAggregator.startAggregator();
	            }
	            
	            if (!discardRawTraffic && !discardMultiKeyMapProcessing) {
	            	bidirectionalFlowZip.startArchiver();
	            }
				
				if (!discardElreRioTraffic) {
					zip.start();
				}
				
				aggregator.startAggregator();
				startUserMappingService();

				// The colour cache clean-up job is scheduled only after the pipeline threads are
				// started.
				colorCacheCleaner = new ColorCacheCleanerJob();
				colorCacheCleaner.scheduleJob();
				
				// Called to create the Whois allowance singleton.
				WhoisServiceAllowance.getInstance();

				// Reached only if nothing above threw, so a failed start leaves running false and
				// a later call builds everything again.
				running = true;
				logger.info("Flow ServiceController started");
			}
		} catch (Exception e) {
			logger.fatal("Error starting Collector/Aggregator service", e);
			// On failure, the two collectors, if already built, get their run flag cleared and are
			// interrupted.
			if (!running) {
				if (netFlowCollector != null) {
					netFlowCollector.setRunning(false);
					netFlowCollector.interrupt();
				}
				if (sFlowCollector != null) {
					sFlowCollector.setRunning(false);
					sFlowCollector.interrupt();
				}
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public boolean getDiscardEntropyCalculation() {
		return this.discardEntropyCalculation;
	}

	public boolean getDiscardRawTraffic() {
		return this.discardRawTraffic;
	}
	
	public boolean getDiscardMultiKeyMapProcessing() {
		return this.discardMultiKeyMapProcessing;
	}
	
	public boolean getDiscardElreRioTraffic() {
		return this.discardElreRioTraffic;
	}
	
	private void startUserMappingService() {
		userMappingBuffer = new PacketBuffer();
		userMappingCollector = new UserMappingCollector(userMappingBuffer);
		userMappingProcessor = new UserMappingProcessor(userMappingBuffer, userMappingCache);

		userMappingCollector.start();
		userMappingProcessor.start();
	}
	
	/**
	 * Stops threads by clearing their run flags and interrupting them, drops references, clears
	 * all observers and shuts down the schedulers and search clients. Does nothing if not running;
	 * an exception part-way through is logged and leaves running true.
	 */
	public void stopService() {
		try {
			if (running) {
				netFlowCollector.setRunning(false);
				netFlowCollector.interrupt();
				netFlowCollector = null;

				sFlowCollector.setRunning(false);
				sFlowCollector.interrupt();
				sFlowCollector = null;

				zip.setRunning(false);
				zip.interrupt();
				zip = null;

				aggregator.stopAggregator();
				aggregator.interrupt();
				aggregator = null;

				queueStorage = null;
				queueStorageBackup = null;

				buffer2 = null;

				// Observers registered on this controller are dropped, so they have to register
				// again after a restart.
				exporterObservers.clear();
				configurationObservers.clear();

				pairedFlowsStorage.stopFlowStitcher();		
				pairedFlowsStorage.interrupt();
				
				bidirectionalFlowZip.stopArchiver();
				bidirectionalFlowZip = null;

				bidirectionalFlowAggregator.stopAggregator();
				bidirectionalFlowAggregator.interrupt();
				
				// Clears the singleton before the schedulers shut down; running on this object is
				// still set false below.
				instance = null;
				
				stopUserMappingService();

				DataRemovalScheduler.get().shutdown();

				System.gc();
				// Shuts down the utility Quartz scheduler after the data-removal scheduler has
				// been shut down.
				UtilityQuartzScheduler.get().scheduler().shutdown();
				ElasticConnectionProvider.ecpInstance.closeClients();
				ElasticRawDataConnectionProvider.close();
				running = false;
				logger.info("Flow ServiceController stopped");
			}
		} catch (Exception e) {
			logger.fatal("Error stoping Collector/Aggregator service", e);
		}
	}
	
	/**
	 * Both run flags are cleared before any interrupt, and an interrupt is sent only to a thread
	 * that is still alive.
	 */
	private void stopUserMappingService() {
		userMappingCollector.setRunning(false);
		userMappingProcessor.setRunning(false);

		if (userMappingProcessor.isAlive()) {
			logger.debug("Interrupting syslog UserMappingProcessor");
			userMappingProcessor.interrupt();
		}

		userMappingProcessor = null;

		if (userMappingCollector.isAlive()) {
			logger.debug("Interrupting syslog UserMappingCollector");
			userMappingCollector.interrupt();
		}

		userMappingCollector = null;

		userMappingBuffer = null;

		userMappingCache = null;

		// Clears Filter's static state so the next start does not inherit it.
		Filter.clear();
	}
}
