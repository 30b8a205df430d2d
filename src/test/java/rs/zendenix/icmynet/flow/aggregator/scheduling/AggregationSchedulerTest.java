package rs.zendenix.icmynet.flow.aggregator.scheduling;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

import rs.zendenix.icmynet.flow.quartz.UtilityQuartzScheduler;

/**
 * The service can start again after it was stopped: the aggregation and utility schedulers
 * come back started after the stop path shut them down, and they are two Quartz instances.
 */
class AggregationSchedulerTest {

    @Test
    void schedulersComeBackAfterShutdown() throws Exception {
        Scheduler first = AggregationScheduler.get().scheduler();
        AggregationScheduler.get().shutdown();
        UtilityQuartzScheduler.get().scheduler().shutdown();

        Scheduler again = AggregationScheduler.get().scheduler();
        Scheduler utility = UtilityQuartzScheduler.get().scheduler();
        assertTrue(first.isShutdown());
        assertTrue(again.isStarted() && !again.isShutdown());
        assertTrue(utility.isStarted() && !utility.isShutdown());
        assertNotSame(again, utility);

        AggregationScheduler.get().shutdown();
        utility.shutdown();
    }
}
