package rs.zendenix.icmynet.flow.quartz;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * The scheduler of small housekeeping jobs (e.g. the color cache cleaner), a Quartz instance of
 * its own. Once its scheduler has been shut down, get() builds a new one.
 */
public final class UtilityQuartzScheduler {

    private static final Logger logger = LogManager.getLogger(UtilityQuartzScheduler.class);

    private static UtilityQuartzScheduler instance;

    private final Scheduler scheduler;

    private UtilityQuartzScheduler() throws SchedulerException {
        scheduler = QuartzSchedulerFactory.start("UtilityQuartzScheduler", 2);
    }

    /**
     * @throws IllegalStateException when Quartz cannot build the scheduler
     */
    public static synchronized UtilityQuartzScheduler get() {
        try {
            if (instance == null || instance.scheduler.isShutdown()) {
                instance = new UtilityQuartzScheduler();
            }
        } catch (SchedulerException e) {
            logger.error("Could not start the utility scheduler", e);
            throw new IllegalStateException(e);
        }
        return instance;
    }

    public Scheduler scheduler() {
        return scheduler;
    }
}
