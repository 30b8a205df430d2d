package rs.zendenix.icmynet.flow.aggregator.scheduling;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import rs.zendenix.icmynet.flow.quartz.QuartzSchedulerFactory;

/**
 * The scheduler of the aggregation jobs (writers, alarms, e-mail, performance, archive and
 * clean-up jobs), a Quartz instance of its own. get() after shutdown() builds a new one, so the
 * service can be started again after it was stopped.
 */
public final class AggregationScheduler {

    private static final Logger logger = LogManager.getLogger(AggregationScheduler.class);

    private static AggregationScheduler instance;

    private final Scheduler scheduler;

    private AggregationScheduler() throws SchedulerException {
        scheduler = QuartzSchedulerFactory.start("AggregationScheduler", 20);
    }

    /**
     * @throws IllegalStateException when Quartz cannot build the scheduler
     */
    public static synchronized AggregationScheduler get() {
        try {
            if (instance == null || instance.scheduler.isShutdown()) {
                instance = new AggregationScheduler();
            }
        } catch (SchedulerException e) {
            logger.error("Could not start the aggregation scheduler", e);
            throw new IllegalStateException(e);
        }
        return instance;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    /**
     * Stops the scheduler without waiting for running jobs; their triggers fire no more.
     */
    public void shutdown() throws SchedulerException {
        synchronized (AggregationScheduler.class) {
            scheduler.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
