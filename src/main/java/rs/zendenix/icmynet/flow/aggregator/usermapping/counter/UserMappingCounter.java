/*
 * Holds one user's full set of counters and passes each flow to all of them in list order. The set
 * is fixed at construction: the total counter comes first, then one counter per CounterType that
 * UserMappingScope.getCounter builds from the configuration.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping.counter;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.conf.CounterType;

public class UserMappingCounter {

    /**
     * Sets the initial capacity to the total counter plus the six types that getCounter can build.
     */
    private static final int MAX_COUNTERS_PER_USER = 7;
    private List<UserMappingScope> counters = new ArrayList<>(MAX_COUNTERS_PER_USER);

    public UserMappingCounter(Long userId) {
        counters.add(new UserMappingTotalCounter(userId));

        for (CounterType type : CounterType.values()) {
            UserMappingScope counter = UserMappingScope.getCounter(type, userId);
            // A null result means the type is not tracked for this user, or it is CHILDREN, so
            // nothing is added.
            if (counter != null) {
                counters.add(counter);
            }
        }
    }

    public void count(CFlow flow, TrafficDirection direction) {
        for (UserMappingScope counter : counters) {
            counter.count(flow, direction);
        }
    }

    /**
     * Returns the list field itself; the handler copies its elements into its own result.
     */
    public List<? extends SmartCounter> getAllCounters() {
        return counters;
    }
}
