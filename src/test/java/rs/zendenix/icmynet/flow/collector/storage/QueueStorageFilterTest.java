package rs.zendenix.icmynet.flow.collector.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.filter.actions.FilterAction;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;

/**
 * The collector queue keeps the flows the filter stored for service NETFLOW accepts.
 */
class QueueStorageFilterTest {

    @Test
    void storedNetflowFilterRejectsTheExportersFlows() throws Exception {
        QueueStorage storage = new QueueStorage();
        storage.storeFlow(flow(7));
        assertEquals(1, storage.size());

        FilterAction reject = new FilterAction();
        reject.setAction("REJECT");
        reject.setCriterion(new SimpleCriterion("ADDRESS_EQUALS", "EXPORTER", "192.0.2.7"));
        FilterActionSet set = new FilterActionSet("NETFLOW", "ACCEPT");
        set.addAction(reject);
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        em.getTransaction().begin();
        em.persist(set);
        // The set is committed before configurationUpdate so the reload can see it. The finally
        // block removes it even when an assertion fails.
        em.getTransaction().commit();
        try {
            storage.configurationUpdate(ObservationType.FLOW_FILTERING);
            storage.storeFlow(flow(7));
            assertEquals(1, storage.size());
            storage.storeFlow(flow(8));
            assertEquals(2, storage.size());
        } finally {
            em.getTransaction().begin();
            em.remove(set);
            em.getTransaction().commit();
            em.close();
        }
    }

    /**
     * Only the exporter address 192.0.2.exporterHost is set on the flow.
     */
    private static CFlow flow(int exporterHost) {
        CFlow flow = new CFlow();
        flow.setExporterAddress(new byte[] {(byte) 192, 0, 2, (byte) exporterHost});
        return flow;
    }
}
