package rs.zendenix.icmynet.flow.quartz;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Builds and starts a Quartz scheduler with its own instance name, in-memory job store and
 * thread pool. Quartz keeps one scheduler per instance name, so each of the program's schedulers
 * must have a name of its own.
 */
public final class QuartzSchedulerFactory {

    private QuartzSchedulerFactory() {
    }

    public static Scheduler start(String instanceName, int threadCount) throws SchedulerException {
        Properties properties = new Properties();
        properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, instanceName);
        properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
        properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
        properties.setProperty("org.quartz.threadPool.threadCount", Integer.toString(threadCount));
        properties.setProperty("org.quartz.threadPool.threadNamePrefix", instanceName);
        Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
        scheduler.start();
        return scheduler;
    }
}
