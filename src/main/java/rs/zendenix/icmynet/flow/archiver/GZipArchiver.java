/*
 * Thread that takes collected flows from a QueueStorage, buffers compact copies, writes them
 * compressed to a temporary file every 1000 flows, and passes each original flow on to a ring
 * buffer for aggregation. On start it schedules a Quartz cron job to fire every one or five
 * minutes and registers itself as that job's listener. Just before each firing, the listener
 * flushes the leftover buffer, moves the temporary file into a dated archive folder named after
 * the scheduled time, and hands the archive folder and free-space limit to the job. One lock
 * serialises the run loop and the listener over the buffer and the temporary file. Folder names
 * and free space come from system properties and are reloaded on ARCHIVER_PROPERTIES updates.
 */
package rs.zendenix.icmynet.flow.archiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.KeyMatcher;

import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.RingBuffer;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.storage.QueueStorage;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.SystemUtils;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

public class GZipArchiver extends Thread implements JobListener, ConfigurationObserver {
	
	private static final String DEFAULT_TEMP_FOLDER = "temp";
	private static final String DEFAULT_ARCHIVE_FOLDER = "archive";
	private static final int DEFAULT_MIN_SPACE = 2048;		// in MB
	private static final int BUFFER_CAPACITY = 1000;		// file will be flushed to disk each time this number of flows accumulates
	private static final String TMP_FILE = "tmp.bin";
	private static final String EXTENSION = ".nfa";
	
	private static final long MB = 1024*1024;
	
	private static Logger logger = LogManager.getLogger(GZipArchiver.class);
	
	private QueueStorage input;
	private RingBuffer output;
	private List<TinyFlow> buffer;
	private Lock lock;

	private String tempFolder;
	private String archiveFolder;
	private long minSpace;		// in bytes
	
	private volatile boolean run = true;
	
	/**
	 * Create a flow archiving object
	 * @param input QueueStorage that has to be compressed and stored
	 * @param output RingBuffer for passing the flow to DB aggregator
	 */
	public GZipArchiver(QueueStorage input, RingBuffer output) {
		super("FlowCompressorArchiver");
		this.input = input;
		this.output = output;
		this.buffer = new ArrayList<TinyFlow>(BUFFER_CAPACITY+1);
		this.lock = new ReentrantLock();
		ServiceController.get().registerObserver(this, ObservationType.ARCHIVER_PROPERTIES);
		
		loadProperties();
		// A leftover temporary file is removed so its flows are not appended into the first
		// archive of this run; if removal fails, only a warning is logged.
		File temp = new File(tempFolder + File.separator + TMP_FILE);
		if (temp.exists()) {
			if (!temp.delete()) {
				logger.warn("Could not delete existing temporary file"); 
			}
		}
	}

	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
		// The cast holds because the listener is matched to the cleanup job key alone; the job
		// receives the archive folder and the free space in bytes before it runs.
		ArchiveCleanup cleanup = (ArchiveCleanup) context.getJobInstance();
		cleanup.setProperties(archiveFolder, minSpace);
		
		try	{
			lock.lock();
			compressAndDumpToFile(tempFolder + File.separator + TMP_FILE);
			// The archive is named after the scheduled fire time, not the actual time, so a
			// delayed firing still gets the name of its slot.
			closeFile(new FileDateFormat().format(context.getScheduledFireTime()));
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
		// nothing to do
	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		// nothing to do
	}

	@Override
	public void configurationUpdate(ObservationType type) {
		if (type == ObservationType.ARCHIVER_PROPERTIES) {
			logger.info("Updating service folder names and clean up properties");
			loadProperties();
		}
	}

	public boolean isRunning() {
		return run;
	}
	
	public void setRunning(boolean running) {
		this.run = running;
	}

	@Override
	public void run() {
		try	{
			String cronString;
			
			// An interval of 1 fires every minute; any other value fires at minutes divisible by
			// five.
			if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
				cronString = "0 0/1 * * * ?";
			} else {
				cronString = "0 0/5 * * * ?";
			}
			
			logger.info("Starting flow compressor/archiver");

			JobDetail job = JobBuilder.newJob(ArchiveCleanup.class).withIdentity("cleanup", "archive").build();            
			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("trigger", "archive")
					.withSchedule(CronScheduleBuilder.cronSchedule(cronString))            
					.forJob("cleanup", "archive")            
					.build();
			
			AggregationScheduler.get().scheduler().scheduleJob(job, trigger);
			
			// The KeyMatcher limits callbacks to the cleanup job, so jobToBeExecuted only ever
			// receives ArchiveCleanup instances.
			AggregationScheduler.get().scheduler().getListenerManager().addJobListener(this, KeyMatcher.keyEquals(JobKey.jobKey("cleanup", "archive")));
			
			while (run) { 
				try {
					// Wait for data
					CFlow flow = input.getFlow();
					
					// Compress data to file; if full, close file and name it after this timestamp
					if ( flow != null ) {
						// Only the append and a possible flush run under the lock; the flow is
						// passed on after release, so a blocked output does not hold up the
						// listener.
						try {
							lock.lock();
							buffer.add(new TinyFlow(flow));
							// The flush empties the list when the 1000th flow arrives, so the list
							// never holds more than 1000 flows between flushes.
							if (buffer.size() == BUFFER_CAPACITY) {
								compressAndDumpToFile(tempFolder + File.separator + TMP_FILE);
							}
						}
						finally {
							lock.unlock();
						}
						
						// Pass object so stream could be used for aggregation
						output.putFlow( flow );
					}
				}
				catch (InterruptedException ie) {
					// An interrupt only restarts the wait; stopping is decided by the run flag
					// alone.
					continue;
				}
			}
		} catch (Exception e) {
			logger.error("Error in flow archiver", e);
		} finally {
			logger.info("Flow archiver stopping");
		}
	}

	/**
	 * Compresses the buffered flows using {@code CompressedBuffer} and dumps the compressed data into a file 
	 * named given in {@code file}.
	 * The same file will be used until it is closed and renamed.
	 * 
	 * @param file Temporary file name.
	 */
	public void compressAndDumpToFile(String file) {
		// An idle interval writes nothing, so no temporary file exists and closeFile just logs
		// that nothing was collected.
		if ( buffer.isEmpty()) {
			return;
		}
		
		try {
			// Append to existing file
			File temp = new File(file);
			ObjectOutputStream oos;
			if (temp.exists()) {
				// A second ObjectOutputStream on an appended file would write another stream
				// header mid-file; writing a reset marker instead keeps the whole file readable as
				// one object stream.
				oos = new ObjectOutputStream(new FileOutputStream(temp, true)) {
					@Override
					protected void writeStreamHeader() throws IOException {
						reset();
					}
				};
			}
			
			// Create new, with the temporary folder when it does not exist yet
			else {
				temp.getAbsoluteFile().getParentFile().mkdirs();
				oos = new ObjectOutputStream(new FileOutputStream(file));
			}
			
			try {
				// Each flush adds one serialized object holding the compressed batch, so a file
				// holds as many objects as there were flushes since it was last closed.
				oos.writeObject(CompressedBuffer.compress(buffer));
				oos.flush();
			}
			finally {
				oos.close();
			}
		}
		catch (Exception e) {
			// On failure the batch is logged and then dropped by the finally below, not kept for
			// the next flush.
			logger.error("Error compressing flow buffer to file - " + e.getMessage(), e);
		} 
		finally {
			// Clear the buffer
			buffer.clear();
		}
	}
	
	/**
	 * Moving the file to storeFolder/filename.nfa means the next flush starts a new temporary
	 * file.
	 */
	private void closeFile(String filename) {
		File file = new File(tempFolder + File.separator + TMP_FILE);
		if ( !file.exists() ) {
			logger.warn("No collected information to archive");
			return;
		}
		
		// The size is only used in the log line; for example, 3145728 bytes prints as 3 MB.
		Double sizeInMb = file.length()*1.0;
		sizeInMb /= MB;
		DecimalFormat df = new DecimalFormat("#.##"); 
		String storeFolder = getStoreFolder(filename);
		logger.debug("Writing archive " + 
				filename + 
				" (" +
				df.format(sizeInMb) +
				" MB) to folder " + storeFolder);
		
		if (storeFolder == null) {
			storeFolder = archiveFolder;
		}
		
		try {
			Files.move(file.toPath(), Paths.get(storeFolder + File.separator + filename + EXTENSION));
		} catch (Exception e) {
			// If the move fails, the temporary file is deleted so its flows are not merged into
			// the next interval's archive.
			file.delete();
			logger.error("Could not rename and close temporary file", e);
		}
	}
	
	// Will return dated sub folder archive/year/month/day/hour of filename
	private String getStoreFolder(String filename) {
		try {
			Calendar time = Calendar.getInstance();
			time.setTime(new FileDateFormat().parse(filename));
			
			StringBuffer buffer = new StringBuffer(archiveFolder);
			buffer.append(File.separator);
			buffer.append(time.get(Calendar.YEAR));
			buffer.append(File.separator);
			buffer.append(time.get(Calendar.MONTH)+1);	// Calendar month starts from 0
			buffer.append(File.separator);
			buffer.append(time.get(Calendar.DATE));
			buffer.append(File.separator);
			// Folder parts are not zero-padded, so hour 7 gives folder 7, not 07.
			buffer.append(time.get(Calendar.HOUR_OF_DAY));
			String storeFolder = buffer.toString();
				
			// Check if folder exists
			File folder = new File(storeFolder);
			if (!folder.exists()) {
				if (!folder.mkdirs()) {
					logger.warn("Could not create storage folder " + storeFolder);
				}
			}
			if (folder.exists()) {
				return storeFolder;
			}
			
			// Falls back to the archive root when the dated folder cannot be created, so the
			// archive is still stored.
			return archiveFolder;
		}
		catch (ParseException e) {
			logger.error("Could not parse " + filename + " to get file time", e);
			return archiveFolder;
		}
	}
	
	/**
	 * Reads the temp folder, archive folder and minimum free space from the database. Trailing
	 * slashes are stripped only when all three are present. On any error, all three fall back to
	 * defaults without writing anything.
	 */
	protected void loadProperties() {
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		
		try {
    		SystemPropertiesManager manager = new SystemPropertiesManagerImpl();
    		manager.setEm(em);

    		tempFolder = manager.getTextProperty("netflow", "SERVICE_TMP_FOLDER");
    		archiveFolder = manager.getTextProperty("netflow", "SERVICE_ARCHIVE_FOLDER");
    		Integer space = manager.getIntegerProperty("netflow", "SERVICE_MIN_FREE_SPACE_MB");
    		// Defaults are stored only for a missing property; a property that was set is kept.
    		if ( (tempFolder != null) && (archiveFolder != null) && (space != null) ) {
    			minSpace = space.intValue();
    			// remove trailing slashes from folder names read from DB
    			while (tempFolder.endsWith("/") || tempFolder.endsWith("\\")) {
    				// For example, a value ending in "tmp//" loses both slashes.
    				tempFolder = tempFolder.substring(0, tempFolder.length()-1);
    			}
    			
    			while (archiveFolder.endsWith("/") || archiveFolder.endsWith("\\")) {
    				archiveFolder = archiveFolder.substring(0, archiveFolder.length()-1);
    			}
    		} else {
    			String configuredTemp = tempFolder;
    			String configuredArchive = archiveFolder;
    			setDefaults();
    			em.getTransaction().begin();
    			if (configuredTemp == null) {
    				manager.setSystemProperty("netflow", "SERVICE_TMP_FOLDER", tempFolder);
    			} else {
    				tempFolder = configuredTemp;
    			}
    			if (configuredArchive == null) {
    				manager.setSystemProperty("netflow", "SERVICE_ARCHIVE_FOLDER", archiveFolder);
    			} else {
    				archiveFolder = configuredArchive;
    			}
    			if (space == null) {
    				manager.setSystemProperty("netflow", "SERVICE_MIN_FREE_SPACE_MB", (int)minSpace);
    			} else {
    				minSpace = space.intValue();
    			}
    			em.getTransaction().commit();
    		}
    		
    		// Converts megabytes to bytes once on every path; the default of 2048 MB becomes
    		// 2147483648 bytes, which needs a long.
    		minSpace = minSpace * MB;	// store in bytes
    	} 
    	catch (Exception e) {
    		// The failure may come after begin, so an open transaction is rolled back before the
    		// defaults are applied.
    		if (em.getTransaction().isActive()) {
    			em.getTransaction().rollback();
    		}
			logger.warn("Unable to get Netflow service properties, using defaults");
			setDefaults();
			minSpace = minSpace * MB;	// store in bytes
    	} 
    	finally {
			em.close();
    	}
	}
	
	private void setDefaults() {
		tempFolder = SystemUtils.getFolderInElreRioHome("flow", DEFAULT_TEMP_FOLDER);
		archiveFolder = SystemUtils.getFolderInElreRioHome("flow", DEFAULT_ARCHIVE_FOLDER);
		minSpace = DEFAULT_MIN_SPACE;
	}
	
	/**
	 * Returns the live list shared by the run loop and the listener, not a copy, and takes no
	 * lock.
	 */
	protected List<TinyFlow> getBuffer() {
		return buffer;
	}
}
