package rs.zendenix.icmynet.flow.aggregator.alarm.throughput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.alarm.AlarmTestData;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterHostCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.manager.TestRows;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;
import rs.zendenix.icmynet.utility.server.BytesUtil;

/**
 * ThroughputAlarmTrigger over a stored throughput alarm and the host counter of an exporter.
 */
class ThroughputAlarmTriggerTest {

    // bits per second sent by a host; 1000 is passed at either aggregation interval (60 or 300 s)
    private final String alarm = AlarmTestData.storeAlarm(NetflowAlarm.Kind.THROUGHPUT, "h7 throughput alarm",
            "BITS_SRC", "1000", NetflowAlarmScopeType.EXPORTER, null,
            NetflowAlarmObjectType.HOST, null, "ops@example.org");

    /**
     * JUnit builds a new test instance per test method, so the alarm field stores a fresh alarm
     * for each test; this removes it afterwards along with its criterion, its user and its events.
     */
    @AfterEach
    void removeAlarm() {
        AlarmTestData.remove(alarm);
    }

    @Test
    void opensAnEventAboveTheThresholdAndClosesItWhenTheCounterFallsBack() {
        Date first = new Date(1700000000000L);
        // 600000 bytes make 4800000 bits, which is 80000 bits per second over 60 s and 16000 over
        // 300 s, above 1000 either way.
        ThroughputAlarmTrigger trigger = check(600000, first);
        assertEquals(1, trigger.getNewActiveAlarms().size());
        Event event = trigger.getNewActiveAlarms().keySet().iterator().next();
        assertEquals("EXPORTER(7)-HOST(192.0.2.1)", event.getSourceDescription());
        assertEquals("ops@example.org", trigger.getNewActiveAlarms().get(event).get(0).getEmail());
        Event stored = AlarmTestData.storedEvent(alarm);
        // The stored event starts at the check time and has no end time while it is active.
        assertEquals(first, stored.getStartTime());
        assertNull(stored.getEndTime());
        // The module column is read with SQL because the test's Event accessors do not cover it.
        assertEquals("netflow", TestRows.insert("SELECT module FROM event_alarm_action.event WHERE activator_description = ?", alarm));
        assertTrue(stored.getTriggeringValues().startsWith("BITS_SRC = "));

        Date last = new Date(first.getTime() + 60000);
        // 60 bytes make 480 bits, which is 8 bits per second over 60 s and 1.6 over 300 s, below
        // 1000, so the event opened by the first check is expected to close at last.
        trigger = check(60, last);
        assertTrue(trigger.getNewActiveAlarms().isEmpty());
        assertEquals(1, trigger.getNewInactiveAlarms().size());
        assertEquals(last, AlarmTestData.storedEvent(alarm).getEndTime());
    }

    /* checks the host counter of exporter 7 after one flow of the given bytes from 192.0.2.1 to 192.0.2.2 */
    private static ThroughputAlarmTrigger check(long bytes, Date time) {
        CFlow flow = new CFlow();
        // Only the byte count and the two IPv4 addresses are set on the flow; the bytes are
        // encoded with BytesUtil.longToBytes.
        flow.putField(new CFlowField(CFlowType.IN_BYTES.type(), BytesUtil.longToBytes(bytes)));
        flow.putField(new CFlowField(CFlowType.IPV4_SRC_ADDR.type(), new byte[] { (byte) 192, 0, 2, 1 }));
        flow.putField(new CFlowField(CFlowType.IPV4_DST_ADDR.type(), new byte[] { (byte) 192, 0, 2, 2 }));
        ExporterHostCounter counter = new ExporterHostCounter(IPAddressFactory.createAddress("10.0.0.1"), 7L);
        // The flow is counted once as OUT traffic of the exporter at 10.0.0.1.
        counter.count(flow, TrafficDirection.OUT);
        List<SmartCounter> counters = new ArrayList<>();
        counters.add(counter);
        ThroughputAlarmTrigger trigger = new ThroughputAlarmTrigger(counters, time);
        // The caller reads the new active and inactive alarm maps from the trigger after this
        // call.
        trigger.checkForTriggeredAlarms();
        return trigger;
    }
}
