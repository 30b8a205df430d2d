/*
 * Runs the DevicePersistance Quartz job for the local exporter address on the shared
 * AggregationScheduler and reads back the device it stores. persist builds a job and a trigger
 * keyed by the address and an interface number, registers a listener matched to that job key,
 * waits on a latch, and then loads the device through DeviceManagerImpl. The two tests differ only
 * in the stored SNMP policy: one whose community the local agent answers, giving the full
 * interface list, and one it does not answer, leaving a single interface named after the number.
 * After each test the scheduler is shut down and the device and policy rows are deleted.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.TestRows;
import rs.zendenix.icmynet.manager.device.DeviceManagerImpl;
import rs.zendenix.icmynet.manager.device.NativeSqlLoader;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.device.Subdevice;

/**
 * A new exporter, scheduled for persistence as ExporterCounter schedules it, is stored as a device:
 * discovered over SNMP (the snmpd that .ci/run starts on 127.0.0.1:20161, see
 * src/test/resources/snmpd.conf) when a stored policy fits, or with the flow interface only when
 * none does.
 */
class DevicePersistanceTest {

    /**
     * The job receives this address as its data, and the lookup and the cleanup both find the
     * stored device by it.
     */
    private static final String EXPORTER = "127.0.0.1";

    @AfterEach
    void cleanUp() throws Exception {
        AggregationScheduler.get().shutdown();
        // Rows are deleted by address and by policy name rather than by id, since the tests never
        // learn the ids the job stores.
        TestRows.run("DELETE FROM device.device WHERE ip_address = ?", EXPORTER);
        TestRows.run("DELETE FROM device.snmp_policy WHERE name = ?", "discovery test");
    }

    /**
     * Stores the one policy the discovery can pick, under the name the cleanup deletes, at the
     * agent's port with version 2c and zero retries.
     */
    private static void storePolicy(String community, int timeout) {
        TestRows.run("INSERT INTO device.snmp_policy (name, version, community, port, timeout, retries)"
                + " VALUES (?, '2c', ?, 20161, ?, 0)", "discovery test", community, timeout);
    }

    /** Schedules the job as ExporterCounter.persistDevice does and waits for it. */
    private static Device persist(int number) throws Exception {
        // The job and trigger names include the number, so each test's job has its own key, and
        // the number becomes the interface index when discovery does not supply the interfaces.
        JobDetail persist = JobBuilder.newJob(DevicePersistance.class)
                .withIdentity("device_" + EXPORTER + "_" + number, "persist")
                .usingJobData("address", EXPORTER)
                .usingJobData("number", number)
                .build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("device_trigger_" + EXPORTER + "_" + number, "persist")
                .startNow()
                .forJob("device_" + EXPORTER + "_" + number, "persist")
                .build();
        // The listener is added before scheduling so that it cannot miss a job that starts at
        // once, and the KeyMatcher limits it to this job.
        CountDownLatch done = new CountDownLatch(1);
        AggregationScheduler.get().scheduler().getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "persisted";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                // jobWasExecuted is called even when the job threw, so the latch shows only that
                // the job ended; the assertions check what it stored.
                done.countDown();
            }
        }, KeyMatcher.keyEquals(persist.getKey()));
        AggregationScheduler.get().scheduler().scheduleJob(persist, trigger);
        // await returns false after 60 s without a count-down, and the test then fails with the
        // message.
        assertTrue(done.await(60, TimeUnit.SECONDS), "persistence job did not run");

        // A new EntityManager reads what the job wrote rather than an entity already cached in
        // another session.
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            DeviceManagerImpl devices = new DeviceManagerImpl();
            devices.setEm(em);
            devices.setUseNativeSql(true);
            // The tests check the result for null before they use it.
            return devices.findDeviceByAddress(IPAddressFactory.createAddress(EXPORTER), NativeSqlLoader.DeviceLoadType.BASIC);
        } finally {
            em.close();
        }
    }

    /**
     * Maps each subdevice index to its name, a form that compares directly with the maps the tests
     * build; a repeated index would keep only the last name.
     */
    private static Map<String, String> names(Device device) {
        Map<String, String> names = new TreeMap<>();
        for (Subdevice s : device.getSubdevices()) {
            names.put(s.getIndex(), s.getName());
        }
        return names;
    }

    @Test
    void newExporterIsDiscoveredWithTheAgentsInterfaces() throws Exception {
        storePolicy("flowtest", 2000);
        // The agent reports the machine's network interfaces under their kernel indexes.
        Map<String, String> interfaces = new TreeMap<>();
        // Each entry under /sys/class/net holds an ifindex file with the kernel index, so the
        // trimmed index and the link name make the expected index-to-name map; this needs a Linux
        // host with the agent running on the same machine.
        try (Stream<Path> links = Files.list(Paths.get("/sys/class/net"))) {
            // Casting the method reference lets the stream be walked in a for-each loop while
            // try-with-resources still closes it.
            for (Path link : (Iterable<Path>) links::iterator) {
                interfaces.put(Files.readString(link.resolve("ifindex")).trim(), link.getFileName().toString());
            }
        }

        Device device = persist(1);

        assertNotNull(device, "exporter not stored");
        assertTrue(device.isDeviceTypeExporter());
        // Here the name comes from the agent's answer, not from the address as it does in the
        // no-policy case.
        assertEquals("flow-test-agent", device.getName());
        // The policy prints its name, version and port.
        assertEquals("discovery test (SNMP v2c, port 20161)", device.getPrimaryPolicy().toString());
        assertEquals(interfaces, names(device));
        // persist(1) passed interface number 1, the loopback's index on Linux, so that subdevice
        // should be marked as the flow interface and hold the exporter address with its exporter
        // mark set.
        Subdevice loopback = device.getSubdevices().stream().filter(s -> "1".equals(s.getIndex())).findFirst().get();
        assertTrue(loopback.getNetflowInterface());
        assertEquals(EXPORTER, loopback.getIpAddresses().get(0).getAddress().toString());
        assertNotNull(loopback.getIpAddresses().get(0).getExporterMarked());
    }

    @Test
    void exporterNoPolicyFitsKeepsOnlyTheFlowInterface() throws Exception {
        storePolicy("not-the-community", 300);

        // Number 7 becomes both the index and the name of the only interface.
        Device device = persist(7);

        assertNotNull(device, "exporter not stored");
        // Without a discovery the device name is built from the address.
        assertEquals("Exporter_" + EXPORTER, device.getName());
        assertEquals(Map.of("7", "Interface_7"), names(device));
    }
}
