/*
 * Checks that ServiceMapping's known ports follow the mapping tables: once a service with one port
 * is stored and reloaded, that port is known and the next port is not, and the finally block
 * deletes the service and reloads so the shared singleton drops it again.
 */
package rs.zendenix.icmynet.flow.aggregator.mapping;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.zendenix.icmynet.manager.TestRows.insert;
import static rs.zendenix.icmynet.manager.TestRows.run;

import org.junit.jupiter.api.Test;
/**
 * Ports of stored services are known to the aggregation.
 */
class ServiceMappingTest {

    @Test
    void portOfAStoredServiceIsKnown() {
        Object id = insert("INSERT INTO mapping.service (name) VALUES (?) RETURNING id", "Test service");
        run("INSERT INTO mapping.service_port (service_id, port) VALUES (?, ?)", id, 15001);
        try {
            // isKnown answers from what was last loaded, so the reload has to come after the
            // inserts.
            ServiceMapping.get().loadKnownPorts();
            assertTrue(ServiceMapping.get().isKnown(15001L));
            assertFalse(ServiceMapping.get().isKnown(15002L));
        } finally {
            run("DELETE FROM mapping.service WHERE id = ?", id);
            ServiceMapping.get().loadKnownPorts();
        }
    }
}
