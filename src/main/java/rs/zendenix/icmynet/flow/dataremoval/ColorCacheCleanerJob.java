/*
 * Clears entries from the shared Colors cache, either on demand (by key regex, or all users,
 * exporters or interfaces) or every 45 minutes as a Quartz job that drops entries inactive for 30
 * minutes. A single static mutex serialises all of these operations, and getMutexLock exposes it
 * so other code can hold the cache still. scheduleJob registers the repeating trigger and must be
 * called once for the periodic cleanup to run.
 */
package rs.zendenix.icmynet.flow.dataremoval;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import rs.zendenix.icmynet.flow.quartz.UtilityQuartzScheduler;
import rs.zendenix.icmynet.utility.Colors;

public class ColorCacheCleanerJob implements Job {
	private static Logger logger = LogManager.getLogger(ColorCacheCleanerJob.class);
	/**
	 * 30 minutes in milliseconds (1,800,000), passed to clearCacheForInactiveEntries.
	 */
	public static final long INACTIVE_INTERVAL = 1000L * 60 * 30;
	/**
	 * Minutes between periodic runs, cast to int for repeatMinutelyForever.
	 */
	public static final long WAIT_INTERVAL = 45;
	public static final String JOB_GROUP_NAME = "color_cache_cleanup";
	public static final String JOB_NAME = "color_cache_cleaner";
	/**
	 * Static, so every instance and every static clean method share the one lock.
	 */
	private static ReentrantLock mutex = new ReentrantLock();
	
	public static ReentrantLock getMutexLock() {
		return mutex;
	}
	
	public static void cleanWithRegex(final String regExp, final String keyForLogging) {

		mutex.lock();
		
		try {
		logger.info("Cleaning color cache for entry " + keyForLogging);
    	
    	Map<String, ? extends Object> nodeCacheList = Colors.getInstance().getColorCacheMap();
    	
    	// find matches anywhere in the key, so the pattern "abc" also removes the key "xabcx".
    	// Anchor the pattern with ^ and $ to match whole keys only.
    	final Pattern pattern = Pattern.compile(regExp);
    	
    	// Collect matching keys first, then remove them from the cache
		ArrayList<String> toRemove = new ArrayList<String>();
		// Matching keys are gathered first and removed afterwards, because removing from the map
		// during forEach can fail on maps that reject modification during iteration.
		nodeCacheList.forEach((String nodeKey, Object viewList) -> {
    		
			Matcher matcher = pattern.matcher(nodeKey);
    		
    		if (matcher.find()) {
    			toRemove.add(nodeKey);
    		}
    	});
		for(String nodeKey: toRemove){
			nodeCacheList.remove(nodeKey);
		}
		} finally {
    	
    	mutex.unlock();
		}
	}
	
	public static void cleanAllUsers() {
		mutex.lock();

		logger.info("Cleaning color cache for all users");

		Colors.getInstance().clearAllUsers();
		mutex.unlock();
	}
	
	public static void cleanAllExporters() {
		mutex.lock();

		logger.info("Cleaning color cache for all exporters");

		Colors.getInstance().clearAllExporters();
		mutex.unlock();
	}
	
	public static void cleanAllInterfaces() {
		mutex.lock();

		logger.info("Cleaning color cache for all interfaces");

		Colors.getInstance().clearAllInterfaces();
		mutex.unlock();
	}
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		mutex.lock();
		logger.info("Cleaning color cache for inactivity for more than 30 minutes");
		Colors.getInstance().clearCacheForInactiveEntries(INACTIVE_INTERVAL);
		mutex.unlock();
	}

	public void scheduleJob() {
		logger.info("Starting color cache cleaning on " + WAIT_INTERVAL + " minutes");
		Calendar calendar1 = Calendar.getInstance();
		Date startDate = new Date();
		calendar1.setTime(startDate);
		// The start time is rounded up to the next quarter hour plus 30 seconds. For example,
		// 10:07 gives 10:15:30, and 10:50 sets the minute to 0 and the hour to 11, giving
		// 11:00:30.
		calendar1.set(Calendar.SECOND, 30);
		calendar1.set(Calendar.MILLISECOND, 0);
		Calendar calendar2 = Calendar.getInstance();
		Date currentTime = new Date();
		calendar2.setTime(currentTime);
		if(calendar2.get(Calendar.MINUTE) < 15) {
			calendar1.set(Calendar.MINUTE, 15);
		} else if(calendar2.get(Calendar.MINUTE) < 30) {
			calendar1.set(Calendar.MINUTE, 30);
		} else if(calendar2.get(Calendar.MINUTE) < 45) {
			calendar1.set(Calendar.MINUTE,  45);
		} else {
			calendar1.set(Calendar.MINUTE, 0);
			calendar1.set(Calendar.HOUR, calendar1.get(Calendar.HOUR) + 1);
		}
		startDate = calendar1.getTime();

		JobDetail job = JobBuilder.newJob(ColorCacheCleanerJob.class)
				.withIdentity(JOB_NAME, JOB_GROUP_NAME).build();

		// The job and trigger share fixed names, so a second call finds the job already
		// registered. Quartz then throws a SchedulerException, which is only logged below.
		Trigger jobTrigger = TriggerBuilder.newTrigger().withIdentity(JOB_NAME + "_trigger", JOB_GROUP_NAME)
				.startAt(startDate).withSchedule(SimpleScheduleBuilder.repeatMinutelyForever((int) WAIT_INTERVAL))
				.forJob(JOB_NAME, JOB_GROUP_NAME).build();
		try {
			UtilityQuartzScheduler.get().scheduler().scheduleJob(job, jobTrigger);
		} catch (SchedulerException e) {
			logger.error("Could not schedule color cache cleaning job", e);
		}

	}

}
