package rs.zendenix.icmynet.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Starts the service the way FlowService's main does, against the database and Elasticsearch of
 * the settings, with the collectors on ports of the test's own (stored as the "netflow" system
 * properties) and the program's home in a temporary folder; then stops it as the shutdown hook
 * does and waits until every thread the start began has ended.
 */
class FlowServiceTest {

    private static final int NETFLOW_PORT = 21055;
    private static final int SFLOW_PORT = 21343;
    private static final int SYSLOG_PORT = 21514;

    @TempDir
    Path home;

    @Test
    void startsEveryPartAndStopsEveryThread() throws Exception {
        ServiceRun run = new ServiceRun(home, NETFLOW_PORT, SFLOW_PORT, SYSLOG_PORT);
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        try {
            run.start();
            for (int port : new int[] { NETFLOW_PORT, SFLOW_PORT, SYSLOG_PORT }) {
                assertTrue(ServiceRun.await(30, () -> ServiceRun.isBound(port)), "UDP port " + port + " is not bound");
            }
            Set<String> jobs = scheduledJobs();
            for (String job : new String[] { "AggregationScheduler/aggregation.writer",
                    "AggregationScheduler/aggregation.aggregator_elastic", "AggregationScheduler/archive.cleanup",
                    "AggregationScheduler/bidirectional_flows-aggregation.bidirectional_flows-writer",
                    "UtilityQuartzScheduler/color_cache_cleanup.color_cache_cleaner",
                    "DataRemovalScheduler/data_removal.cleanup_elastic_raw" }) {
                assertTrue(jobs.contains(job), job + " is not scheduled: " + jobs);
            }
        } finally {
            run.stop();
        }

        List<String> running = new ArrayList<>();
        for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; Thread.sleep(500)) {
            running.clear();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.isAlive() && !thread.isDaemon() && !before.contains(thread)) {
                    running.add(thread.getName());
                }
            }
            if (running.isEmpty()) {
                break;
            }
        }
        assertEquals(List.of(), running, "threads left running after stopService");
        assertFalse(ServiceRun.isBound(NETFLOW_PORT), "NetFlow port still bound");
    }

    /** The jobs of every Quartz scheduler of the JVM, as "scheduler/group.name". */
    private static Set<String> scheduledJobs() throws Exception {
        Set<String> jobs = new TreeSet<>();
        for (Scheduler scheduler : SchedulerRepository.getInstance().lookupAll()) {
            for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
                jobs.add(scheduler.getSchedulerName() + "/" + key);
            }
        }
        return jobs;
    }
}
