/*
 * Checks that the counter configuration loaded from the database decides, per counter type,
 * whether a device's counters are tracked and how many entries they keep. The test writes an
 * exporter with one interface address, that exporter's own configuration and a type default for
 * exporters through plain SQL, reloads the Configuration singleton, then asks it about the stored
 * exporter and about a device that was never stored. Configuration is shared, so the finally block
 * deletes the rows and reloads it, and later tests see the state without them.
 */
package rs.zendenix.icmynet.flow.aggregator.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.zendenix.icmynet.manager.TestRows.insert;
import static rs.zendenix.icmynet.manager.TestRows.run;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.device.DeviceManager;
import rs.zendenix.icmynet.manager.device.DeviceManagerImpl;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.conf.CounterType;

/**
 * The counter configuration stored for an exporter, found as the exporter counters find their
 * device: by the address of one of its interfaces.
 */
class ConfigurationTest {

    @Test
    void storedExporterConfigurationAndTypeDefaultAreApplied() {
        // The type, subdevice and configuration rows all point to this device id, so the device is
        // inserted first; the cleanup deletes only this row and the default configuration.
        Object deviceId = insert("INSERT INTO device.device (name, ip_address) VALUES (?, ?) RETURNING id", "exporter", "192.0.2.60");
        run("INSERT INTO device.device_type (device_id, type) VALUES (?, ?)", deviceId, "EXPORTER");
        Object subdeviceId = insert("INSERT INTO device.subdevice (device_id, if_index) VALUES (?, ?) RETURNING id", deviceId, "3");
        run("INSERT INTO device.subdevice_address (subdevice_id, address) VALUES (?, ?)", subdeviceId, "198.51.100.61");
        Object cfgId = insert("INSERT INTO netflow.counter_configuration (configuration_type, device_id) VALUES (?, ?) RETURNING id", "EXPORTER", deviceId);
        // A positional insert: the four values fill the value table's columns in their table
        // order, making PROTOCOL tracked with 25 to keep, while the HOST row below sets only three
        // named columns.
        run("INSERT INTO netflow.counter_configuration_value VALUES (?, ?, ?, ?)", cfgId, "PROTOCOL", true, 25);
        run("INSERT INTO netflow.counter_configuration_value (configuration_id, counter_type, tracked) VALUES (?, ?, ?)", cfgId, "HOST", false);
        // The type default tracks HOST while the exporter's own row turns HOST off, so the
        // assertions can tell which of the two wins.
        Object defaultId = insert("INSERT INTO netflow.default_counter_configuration (configuration_type) VALUES (?) RETURNING id", "EXPORTER");
        run("INSERT INTO netflow.default_counter_configuration_value (configuration_id, counter_type, tracked) VALUES (?, ?, ?)", defaultId, "HOST", true);
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            // load has to run after the inserts, because the assertions read what it loaded and
            // not the tables themselves.
            Configuration.get().load();
            DeviceManager manager = new DeviceManagerImpl();
            manager.setEm(em);
            manager.setUseNativeSql(true);
            // The exporter is looked up through its interface address, not the device's own
            // address, the way the exporter counters find their device.
            Device exporter = manager.findDevicesExporterBySubdeviceAddress(IPAddressFactory.createAddress("198.51.100.61")).get(0);
            // Clearing detaches the loaded exporter, so the checks below use the object as it was
            // returned rather than one still managed by the session.
            em.clear();
            // A device that was never stored has no configuration of its own, so its answers show
            // the fallbacks.
            Device unknown = new Device();
            unknown.setIpAddress(IPAddressFactory.createAddress("198.51.100.62"));

            assertTrue(Configuration.get().track(CounterType.PROTOCOL, exporter));
            assertEquals(25, Configuration.get().whatToKeep(CounterType.PROTOCOL, exporter));
            assertFalse(Configuration.get().track(CounterType.HOST, exporter));
            // AS appears neither in the exporter's rows nor in the default, and it comes out
            // untracked.
            assertFalse(Configuration.get().track(CounterType.AS, exporter));
            // For the unknown device the default's HOST row applies, while PROTOCOL, which the
            // default lacks, is not tracked.
            assertTrue(Configuration.get().track(CounterType.HOST, unknown));
            assertFalse(Configuration.get().track(CounterType.PROTOCOL, unknown));
            // 10 is the number to keep that the configuration answers when no stored row gives
            // one.
            assertEquals(10, Configuration.get().whatToKeep(CounterType.HOST, unknown));
        } finally {
            em.close();
            run("DELETE FROM device.device WHERE id = ?", deviceId);
            run("DELETE FROM netflow.default_counter_configuration WHERE id = ?", defaultId);
            // Reloading after the deletes returns the shared singleton to the database's current
            // state for other tests.
            Configuration.get().load();
        }
    }
}
