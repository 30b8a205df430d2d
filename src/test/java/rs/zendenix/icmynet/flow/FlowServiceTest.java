package rs.zendenix.icmynet.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.GroupMatcher;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;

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
    private static final String[] STORED = { "SOCKET_PORT", "SOCKET_TIMEOUT", "S_FLOW_SOCKET_PORT",
            "S_FLOW_SOCKET_TIMEOUT", "END_USER_COLLECTION_PORT", "END_USER_COLLECTION_PORT_TIMEOUT",
            "SERVICE_TMP_FOLDER", "SERVICE_ARCHIVE_FOLDER", "SERVICE_MIN_FREE_SPACE_MB" };

    @TempDir
    Path home;

    @Test
    void startsEveryPartAndStopsEveryThread() throws Exception {
        System.setProperty("flow.home", home.toString());
        System.setProperty("flow.collector.address", "127.0.0.1");
        store(home);
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        FlowService.start();
        try {
            for (int port : new int[] { NETFLOW_PORT, SFLOW_PORT, SYSLOG_PORT }) {
                assertTrue(awaitBound(port), "UDP port " + port + " is not bound");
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
            FlowService.stop();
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
        assertFalse(isBound(NETFLOW_PORT), "NetFlow port still bound");
    }

    @AfterEach
    void removeStoredProperties() {
        System.clearProperty("flow.home");
        System.clearProperty("flow.collector.address");
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            em.getTransaction().begin();
            for (String name : STORED) {
                em.createNativeQuery("DELETE FROM framework.system_property WHERE tag = 'netflow' AND name = ?1")
                        .setParameter(1, name).executeUpdate();
            }
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    private static void store(Path home) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            SystemPropertiesManager manager = new SystemPropertiesManagerImpl();
            manager.setEm(em);
            em.getTransaction().begin();
            manager.setSystemProperty("netflow", "SOCKET_PORT", NETFLOW_PORT);
            manager.setSystemProperty("netflow", "S_FLOW_SOCKET_PORT", SFLOW_PORT);
            manager.setSystemProperty("netflow", "END_USER_COLLECTION_PORT", SYSLOG_PORT);
            manager.setSystemProperty("netflow", "SOCKET_TIMEOUT", 1);
            manager.setSystemProperty("netflow", "S_FLOW_SOCKET_TIMEOUT", 1);
            manager.setSystemProperty("netflow", "END_USER_COLLECTION_PORT_TIMEOUT", 1);
            manager.setSystemProperty("netflow", "SERVICE_TMP_FOLDER", home.resolve("temp").toString());
            manager.setSystemProperty("netflow", "SERVICE_ARCHIVE_FOLDER", home.resolve("archive").toString());
            manager.setSystemProperty("netflow", "SERVICE_MIN_FREE_SPACE_MB", 1);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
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

    /** True once the port is bound, waiting up to 30 s for the collector's thread. */
    private static boolean awaitBound(int port) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            if (isBound(port)) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    /** Whether a UDP socket of this machine is bound to the port (from the kernel's socket table). */
    private static boolean isBound(int port) {
        String hexPort = String.format(":%04X ", port);
        try {
            for (String table : new String[] { "/proc/net/udp", "/proc/net/udp6" }) {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] columns = line.trim().split("\\s+");
                    if (columns.length > 1 && (columns[1] + " ").endsWith(hexPort)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
