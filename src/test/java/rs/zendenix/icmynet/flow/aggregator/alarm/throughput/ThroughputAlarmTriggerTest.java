package rs.zendenix.icmynet.flow.aggregator.alarm.throughput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterHostCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.login.User;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;
import rs.zendenix.icmynet.utility.server.BytesUtil;

/**
 * ThroughputAlarmTrigger over a stored throughput alarm (PostgreSQL of the settings) and the host
 * counter of an exporter.
 */
class ThroughputAlarmTriggerTest {

    private static final String ALARM = "h7 throughput test alarm";

    private NetflowAlarm alarm;

    @BeforeEach
    void storeAlarm() {
        User user = new User();
        user.setEmail("ops@example.org");
        alarm = new NetflowAlarm();
        alarm.setKind(NetflowAlarm.Kind.THROUGHPUT);
        alarm.setName(ALARM);
        alarm.setMessage("source sends too much");
        alarm.setLevel("WARNING");
        // bits per second sent by a host; 1000 is passed at either aggregation interval (60 or 300 s)
        alarm.setCriterion(new SimpleCriterion(">", "BITS_SRC", "1000"));
        alarm.setScopeType(NetflowAlarmScopeType.EXPORTER);
        alarm.setObjectType(NetflowAlarmObjectType.HOST);
        alarm.getUsers().add(user);
        inTransaction(em -> {
            em.persist(user);
            em.persist(alarm.getCriterion());
            em.persist(alarm);
        });
    }

    @AfterEach
    void removeAlarm() {
        inTransaction(em -> {
            em.createQuery("DELETE FROM Event e WHERE e.activatorDescription = :name").setParameter("name", ALARM)
                    .executeUpdate();
            NetflowAlarm stored = em.find(NetflowAlarm.class, alarm.getId());
            em.remove(stored);
            em.remove(stored.getCriterion());
            stored.getUsers().forEach(em::remove);
        });
    }

    @Test
    void opensAnEventAboveTheThresholdAndClosesItWhenTheCounterFallsBack() {
        Date first = new Date(1700000000000L);
        ThroughputAlarmTrigger trigger = new ThroughputAlarmTrigger(counters(600000), first);
        trigger.checkForTriggeredAlarms();

        Map<Event, List<User>> started = trigger.getNewActiveAlarms();
        assertEquals(1, started.size());
        Event event = started.keySet().iterator().next();
        assertEquals("EXPORTER(7)-HOST(192.0.2.1)", event.getSourceDescription());
        assertEquals("ops@example.org", started.get(event).get(0).getEmail());
        Event stored = storedEvent();
        assertEquals(first, stored.getStartTime());
        assertNull(stored.getEndTime());
        assertEquals("netflow", stored.getModule().getTag());
        assertTrue(stored.getTriggeringValues().startsWith("BITS_SRC = "));

        // still above: the event goes on, nothing new to mail
        trigger = new ThroughputAlarmTrigger(counters(600000), new Date(first.getTime() + 60000));
        trigger.checkForTriggeredAlarms();
        assertTrue(trigger.getNewActiveAlarms().isEmpty());
        assertTrue(trigger.getNewInactiveAlarms().isEmpty());

        Date last = new Date(first.getTime() + 120000);
        trigger = new ThroughputAlarmTrigger(counters(60), last);
        trigger.checkForTriggeredAlarms();
        assertTrue(trigger.getNewActiveAlarms().isEmpty());
        assertEquals(1, trigger.getNewInactiveAlarms().size());
        assertEquals(last, storedEvent().getEndTime());
    }

    /* the host counter of exporter 7 after one flow of the given bytes from 192.0.2.1 to 192.0.2.2 */
    private static List<SmartCounter> counters(long bytes) {
        CFlow flow = new CFlow();
        flow.putField(new CFlowField(CFlowType.IN_BYTES.type(), BytesUtil.longToBytes(bytes)));
        flow.putField(new CFlowField(CFlowType.IPV4_SRC_ADDR.type(), new byte[] { (byte) 192, 0, 2, 1 }));
        flow.putField(new CFlowField(CFlowType.IPV4_DST_ADDR.type(), new byte[] { (byte) 192, 0, 2, 2 }));
        ExporterHostCounter counter = new ExporterHostCounter(IPAddressFactory.createAddress("10.0.0.1"), 7L);
        counter.count(flow, TrafficDirection.OUT);
        List<SmartCounter> counters = new ArrayList<>();
        counters.add(counter);
        return counters;
    }

    private static Event storedEvent() {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            return em.createQuery("SELECT e FROM Event e WHERE e.activatorDescription = :name", Event.class)
                    .setParameter("name", ALARM).getSingleResult();
        } finally {
            em.close();
        }
    }

    private static void inTransaction(java.util.function.Consumer<EntityManager> work) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            em.getTransaction().begin();
            work.accept(em);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }
}
