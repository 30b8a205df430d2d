package rs.zendenix.icmynet.flow.dataremoval;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.dataremoval.ElasticDatabaseRawCleanerJob;
import rs.zendenix.icmynet.flow.quartz.QuartzSchedulerFactory;

/**
 * The scheduler of the data-removal jobs, a Quartz instance of its own. Built by the first get(),
 * it runs the clean-up of raw-data indices (ElasticDatabaseRawCleanerJob) daily at 01:30:30, half
 * an hour after the aggregator's clean-up of the netflow indices. get() after shutdown() builds a
 * new one.
 */
public final class DataRemovalScheduler {

    private static final Logger logger = LogManager.getLogger(DataRemovalScheduler.class);

    static final String JOB_GROUP_NAME = "data_removal";
    static final String CLEANUP_ELASTIC_RAW_JOB_NAME = "cleanup_elastic_raw";
    /** Quartz cron, seconds first. */
    static final String CLEANUP_ELASTIC_RAW_CRON = "30 30 1 ? * * *";

    private static DataRemovalScheduler instance;

    private final Scheduler scheduler;

    private DataRemovalScheduler() throws SchedulerException {
        scheduler = QuartzSchedulerFactory.start("DataRemovalScheduler", 2);
        JobDetail job = JobBuilder.newJob(ElasticDatabaseRawCleanerJob.class)
                .withIdentity(CLEANUP_ELASTIC_RAW_JOB_NAME, JOB_GROUP_NAME).build();
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(CLEANUP_ELASTIC_RAW_JOB_NAME + "_trigger", JOB_GROUP_NAME)
                .withSchedule(CronScheduleBuilder.cronSchedule(CLEANUP_ELASTIC_RAW_CRON))
                .forJob(CLEANUP_ELASTIC_RAW_JOB_NAME, JOB_GROUP_NAME).build();
        try {
            scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException e) {
            scheduler.shutdown();
            throw e;
        }
    }

    /**
     * @throws IllegalStateException when Quartz cannot build the scheduler
     */
    public static synchronized DataRemovalScheduler get() {
        try {
            if (instance == null || instance.scheduler.isShutdown()) {
                instance = new DataRemovalScheduler();
            }
        } catch (SchedulerException e) {
            logger.error("Could not start the data removal scheduler", e);
            throw new IllegalStateException(e);
        }
        return instance;
    }

    /**
     * Stops the scheduler without waiting for running jobs.
     */
    public void shutdown() throws SchedulerException {
        synchronized (DataRemovalScheduler.class) {
            scheduler.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
