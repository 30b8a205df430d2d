/*
 * Aggregates flows per end user. processFlow finds or creates the user's UserMappingCounter and
 * feeds it each flow, with the direction seen from the user's side. getCounters hands back every
 * counter gathered so far and then empties the map, so each call closes one collection interval.
 * One fair lock guards the shared map on both paths.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.usermapping.EndUser;

public class UserMappingCounterHandler {

    /**
     * Keyed by EndUser, so lookups rely on EndUser's equals and hashCode; it holds one entry per
     * user seen since the last getCounters call.
     */
    private Map<EndUser, UserMappingCounter> userCounters = new HashMap<>();
    /**
     * A fair ReentrantLock grants the lock in arrival order, so a getCounters call is not held off
     * indefinitely by a stream of processFlow calls.
     */
    private Lock lock = new ReentrantLock(true);

    public UserMappingCounterHandler() {
        initCounters();
    }

    public void processFlow(CFlow flow, EndUser endUser, TrafficOrigin origin) {
        lock.lock();
        try {
            // The first flow for a user after a drain creates a fresh counter set keyed by the
            // user's id, so counts start again from zero each interval.
            UserMappingCounter userCounter = userCounters.get(endUser);
            if (userCounter == null) {
                userCounter = new UserMappingCounter(endUser.getUserId());
                userCounters.put(endUser, userCounter);
            }
            userCounter.count(flow, directionFromUsersPointOfView(origin));
        } finally {
            lock.unlock();
        }
    }

    /**
     * A user who is the flow's source is sending, so SOURCE maps to OUT; any other origin, null
     * included, maps to IN.
     */
    private TrafficDirection directionFromUsersPointOfView(final TrafficOrigin origin) {
        return origin == TrafficOrigin.SOURCE ? TrafficDirection.OUT : TrafficDirection.IN;
    }

    private void initCounters() {
        lock.lock();
        try {
            userCounters.clear();
        } finally {
            lock.unlock();
        }
    }

    public List<SmartCounter> getCounters() {
        try {
            lock.lock();
            // The capacity is only a starting size; each user actually contributes one total
            // counter plus one per tracked type.
            List<SmartCounter> toRet = new ArrayList<>(userCounters.size() * 2);
            for (UserMappingCounter userCounter : userCounters.values()) {
                toRet.addAll(userCounter.getAllCounters());
            }
            // Runs while this thread already holds the lock; ReentrantLock lets the same thread
            // take it again, so the clear happens in the same locked section as the copy.
            initCounters();
            return toRet;
        } finally {
            lock.unlock();
        }
    }
}
