/*
 * Pairs unidirectional flow records from the same exporter into bidirectional flows and hands
 * finished flows to raw storage and an entropy ring buffer. The worker loop in run takes filtered
 * flows from a queue and optionally copies each to a second queue. It parks each unpaired flow in
 * a three-key map (exporter address, source endpoint, destination endpoint) until the opposite
 * direction arrives or a timer evicts it as stale. The map and the filter list are shared between
 * the worker thread, the timer thread and getMultiKeyMapSize, and are guarded by one lock. Callers
 * construct the object, which loads filters, then call startFlowStitcher once and stopFlowStitcher
 * to end both the loop and the timer.
 */
package rs.zendenix.icmynet.flow.stitcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.elastic.ElasticRawDataConnectionProvider;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.BidirectionalFlowRingBuffer;
import rs.zendenix.icmynet.flow.aggregator.filtering.FlowFilterProvider;
import rs.zendenix.icmynet.flow.aggregator.mapping.ServiceMapping;
import rs.zendenix.icmynet.flow.collector.flow.BidirectionalCFlow;
import rs.zendenix.icmynet.flow.collector.flow.BidirectionalFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.flow.collector.storage.BidirectionalFlowQueueStorage;
import rs.zendenix.icmynet.flow.collector.storage.QueueStorage;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationUpdateException;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.flow.performance.BidirectionalFlowStatistics;
import rs.zendenix.icmynet.manager.filter.TrafficPartitioningClassesManager;
import rs.zendenix.icmynet.model.filter.actions.FilterAction;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;

public class FlowStitcher extends Thread implements ConfigurationObserver {

    private static Logger logger = LogManager.getLogger(FlowStitcher.class);

    /**
     * Source queue that the worker loop reads filtered unidirectional flows from.
     */
    protected QueueStorage storage;
    /**
     * Optional second queue; when non-null, every flow read from the source is stored here before
     * any other check.
     */
    protected QueueStorage storageElreRio;
    protected BidirectionalFlowQueueStorage bidirectionalFlowStorage;
    protected BidirectionalFlowRingBuffer buffer;
    /**
     * Guards flowsMultiKeyMap and is taken while filterActionList is assigned; the timer task and
     * getMultiKeyMapSize take it too, so map reads and evictions never overlap pairing.
     */
    private Lock lock;
    /**
     * Checked at the top of each loop iteration, so clearing it ends the worker only after the
     * current iteration finishes.
     */
    private boolean run = false;
    private MultiKeyMap flowsMultiKeyMap;
    private Timer timer;
    /**
     * Ordered traffic classes; the order decides which class tags a flow, because getFlowTags
     * stops at the first ACCEPT.
     */
    private List<FilterActionSet> filterActionList;


    public FlowStitcher(QueueStorage queueStorage, BidirectionalFlowRingBuffer buffer,
            BidirectionalFlowQueueStorage bidirectionalFlowQueueStorage, QueueStorage queueStorageElreRio) {

        this.storage = queueStorage;
        this.storageElreRio = queueStorageElreRio;
        this.bidirectionalFlowStorage = bidirectionalFlowQueueStorage;
        this.buffer = buffer;
        this.lock = new ReentrantLock();
        this.flowsMultiKeyMap = new MultiKeyMap();

        // Filters are loaded before the thread can start, so getFlowTags always has a list to
        // read.
        loadFilters();
    }

    private void loadFilters() {
        System.out.println("FlowStitcher loading filters");
        lock.lock();
        try {
            try {
                filterActionList = TrafficPartitioningClassesManager.get().getTrafficClasses();
            } catch (Exception e) {
                // Falling back to an empty list makes getFlowTags tag every flow as "Others"
                // rather than failing.
                filterActionList = new ArrayList<>();
                logger.error("Error while loading entropy aggregator filters from file, no filtering will be done", e);
            }

            System.out.println("FlowStitcher: loaded " + filterActionList.size() + " filterSets");
            for (FilterActionSet filterActionSet : filterActionList) {
                System.out.println("Loaded FilterActionSet " + filterActionSet.getServiceName() + " "
                        + filterActionSet.getDefaultAction());

                for (FilterAction action : filterActionSet.getActions()) {
                    System.out.println("\t\t" + action.getName() + " " + action.getDescription());
                }
            }
        } finally {
            lock.unlock();
        }
    }


    public synchronized void startFlowStitcher() {
        run = true;
        // Thread.start may only be called once per instance, so a second call throws
        // IllegalThreadStateException after run is set to true.
        super.start();

        // The eviction timer is useful only when pairing runs; when multi-key processing is
        // discarded, flows never enter the map.
        if (!ServiceController.get().getDiscardMultiKeyMapProcessing()) {
            startTimer();
        }
    }


    public synchronized void stopFlowStitcher() {
        run = false;

        // Cancels eviction immediately, while the worker loop stops only at its next check of run.
        stopTimer();
    }


    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        logger.info("Starting flow stitcher with priority " + getPriority() + "/" + Thread.MAX_PRIORITY);
        boolean elasticAvailable = ElasticRawDataConnectionProvider.ping();
        long lastPingTime = System.currentTimeMillis();
        // Counts consecutive failed pings taken at least 30 seconds apart. Ten failures span
        // roughly 10 x 30 s, which is about five minutes, before a warning is logged and the count
        // restarts.
        byte checkCount = 0;

        try {
            while (run) {
                try {
                    CFlow flow = storage.getFilteredFlow();
                    if (storageElreRio != null) {
                        // The copy to the second queue happens before the availability and null
                        // checks, so it receives flows even while they are discarded here.
                        storageElreRio.storeFilteredFlow(flow);
                    }

                    // ping ES every 30 seconds.
                    if ((System.currentTimeMillis() - lastPingTime) > 30000) {
                        elasticAvailable = ElasticRawDataConnectionProvider.ping();
                        lastPingTime = System.currentTimeMillis();

                        if (!elasticAvailable) {
                            checkCount++;

                            if (checkCount == 10) {

                                logger.warn("Elasticsearch for Raw Data could not be reached for more than 5 minutes");
                                checkCount = 0;
                            }
                        } else {
                            checkCount = 0;
                        }
                    }

                    if (!elasticAvailable) {
                        // if no ES connection, all flows are discarded
                        continue;
                    }

                    // A null flow is only rejected after the copy to the second queue and the ping
                    // check.
                    if (ServiceController.get().getDiscardMultiKeyMapProcessing() || !Objects.nonNull(flow)) {
                        continue;
                    }

                    try {
                        long currentTime = System.currentTimeMillis();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(currentTime);
                        // The epoch here is the minute of the hour (0 to 59); for example, a flow
                        // handled at 14:37 gets 37. The timer path instead uses getEpochNumber.
                        int epochNumber = calendar.get(Calendar.MINUTE);

                        BidirectionalCFlow newUnidirectionalFlow = new BidirectionalCFlow(flow);
                        boolean skipPairing = flow.getLong(CFlowType.SAMPLING_INTERVAL.type()) != null;
                        if (skipPairing) {
                            // flows carrying a sampling interval are not paired, finalize them directly
                            finalizeBidirectionalFlow(currentTime, epochNumber, newUnidirectionalFlow);
                            continue;
                        }

                        String key1, key2;
                        // The exporter is part of every key, so flows from different exporters
                        // never pair with each other.
                        String epoterIp = newUnidirectionalFlow.getInitiatorExpoterAddressAsString();
                        // IPv4 addresses are used when present; otherwise the IPv6 fields build
                        // the keys in the same "address:port" form.
                        if (newUnidirectionalFlow.nonNullSourceIPv4Address()) {
                            key1 =
                                    newUnidirectionalFlow.getSourceIPv4AddressAsString() + ":" +
                                            newUnidirectionalFlow.getSourcePortAsInteger();

                            key2 =
                                    newUnidirectionalFlow.getDestinationIPv4AddressAsString() + ":" +
                                            newUnidirectionalFlow.getDestinationPortAsInteger();
                        } else {

                            key1 =
                                    newUnidirectionalFlow.getSourceIPv6AddressAsString() + ":" +
                                            newUnidirectionalFlow.getSourcePortAsInteger();

                            key2 =
                                    newUnidirectionalFlow.getDestinationIPv6AddressAsString() + ":" +
                                            newUnidirectionalFlow.getDestinationPortAsInteger();
                        }

                        // Locking inside the try means the finally block releases it on every
                        // path, including exceptions thrown while pairing.
                        lock.lock();
                        // flow stored for the opposite direction
                        BidirectionalCFlow firstFlowProcessed =
                                (BidirectionalCFlow) flowsMultiKeyMap.get(epoterIp, key2, key1);
                        // flow stored for the same direction
                        BidirectionalCFlow secondFlowProcessed =
                                (BidirectionalCFlow) flowsMultiKeyMap.get(epoterIp, key1, key2);

                        BidirectionalCFlow firstFlow = null;
                        BidirectionalCFlow newFlow = null;

                        // The new flow is dropped as well: newFlow and firstFlow stay null, so
                        // none of the branches below act on it.
                        if (Objects.nonNull(firstFlowProcessed) && Objects.nonNull(secondFlowProcessed)) {
                            // both directions are already stored, drop both entries
                            flowsMultiKeyMap.remove(epoterIp, key1, key2);
                            BidirectionalFlowStatistics.get().discardFlowMultiKeyMap();
                            flowsMultiKeyMap.remove(epoterIp, key2, key1);
                            BidirectionalFlowStatistics.get().discardFlowMultiKeyMap();
                        } else {
                            if (Objects.nonNull(firstFlowProcessed)) {
                                // the opposite direction is waiting, pair the new flow with it
                                firstFlow = firstFlowProcessed;
                                newFlow = newUnidirectionalFlow;
                            } else {
                                // With no opposite entry, firstFlow stays null and the new flow is
                                // later either appended to a same-direction entry or parked as a
                                // new one.
                                newFlow = newUnidirectionalFlow;
                            }

                        }

                        // An opposite entry that is already paired takes further same-direction
                        // packets as extra responding flows, but only when they come from the
                        // exporter that reported its responder.
                        if (Objects.nonNull(newFlow) && Objects.nonNull(firstFlow) && firstFlow.isBidirectional()) {

                            if (firstFlow.getRespondingFlowExpoterAddressAsString().equals(epoterIp)) {
                                firstFlow.addRespondingFlow(newFlow);
                            }

                        } else {

                            // Reaching here with a same-direction entry implies no opposite entry
                            // exists, because having both leaves newFlow null. The new flow then
                            // extends the stored initiator when the exporter matches.
                            if (Objects.nonNull(newFlow) && Objects.nonNull(secondFlowProcessed)) {
                                if (secondFlowProcessed.getInitiatorExpoterAddressAsString().equals(epoterIp)) {
                                    secondFlowProcessed.addInitiatingFlow(newFlow);
                                }

                            } else if (Objects.nonNull(newFlow) && Objects.nonNull(firstFlow) &&
                                    !firstFlow.isBidirectional()) {

                                // decide which of the two flows is the initiator

                                Long dstPortCouple = firstFlow.getDestinationPort().getValueAsLong();
                                // The initiator is chosen in order: a known service port on one
                                // side, then the lower of two known ports, then the earlier start
                                // time, then the lower destination port.
                                Long dstPortNew = newFlow.getDestinationPort().getValueAsLong();

                                if (ServiceMapping.get().isKnown(dstPortCouple) &&
                                        ServiceMapping.get().isKnown(dstPortNew)) {

                                    // Both ports are known services, so the lower port is taken as
                                    // the server side. For example, a stored flow to 443 and a new
                                    // flow to 8080 keep the stored flow as initiator.
                                    if (dstPortCouple <= dstPortNew) {
                                        firstFlow.setRespondingFlow(newFlow,
                                                BidirectionalFlow.PairingCondition.KNOWN_BOTH_FIRST);

                                        // With zero allowed idle periods a pair is not kept for
                                        // more packets; it leaves the map and is finalized at
                                        // once.
                                        if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                            flowsMultiKeyMap.remove(epoterIp, key2, key1);
                                            BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                            finalizeBidirectionalFlow(currentTime, epochNumber, firstFlow);
                                        }
                                    } else {
                                        // When the new flow becomes the initiator, the pair is
                                        // re-keyed under the new flow's direction. Later packets
                                        // in the opposite direction then find it through the
                                        // firstFlowProcessed lookup.
                                        newFlow.setRespondingFlow(firstFlow,
                                                BidirectionalFlow.PairingCondition.KNOWN_BOTH_SECOND);

                                        flowsMultiKeyMap.remove(epoterIp, key2, key1);
                                        flowsMultiKeyMap.put(epoterIp, key1, key2, newFlow);

                                        if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                            flowsMultiKeyMap.remove(epoterIp, key1, key2);
                                            BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                            finalizeBidirectionalFlow(currentTime, epochNumber, newFlow);
                                        }
                                    }
                                } else if (ServiceMapping.get().isKnown(dstPortCouple)) {
                                    // Only the stored flow targets a known service port, so the
                                    // stored flow is treated as the initiator.
                                    firstFlow.setRespondingFlow(newFlow, BidirectionalFlow.PairingCondition.KNOWN2);

                                    if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                        flowsMultiKeyMap.remove(epoterIp, key2, key1);
                                        BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                        finalizeBidirectionalFlow(currentTime, epochNumber, firstFlow);
                                    }

                                } else if (ServiceMapping.get().isKnown(dstPortNew)) {

                                    // Only the new flow targets a known service, so it becomes the
                                    // initiator and replaces the stored entry under its own key.
                                    newFlow.setRespondingFlow(firstFlow, BidirectionalFlow.PairingCondition.KNOWN1);

                                    flowsMultiKeyMap.remove(epoterIp, key2, key1);
                                    flowsMultiKeyMap.put(epoterIp, key1, key2, newFlow);

                                    if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                        flowsMultiKeyMap.remove(epoterIp, key1, key2);
                                        BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                        finalizeBidirectionalFlow(currentTime, epochNumber, newFlow);
                                    }
                                } else if (firstFlow.getStartField().getValueAsLong() <
                                        newFlow.getStartField().getValueAsLong()) {

                                    // Neither port is known, so the flow that started earlier is
                                    // treated as the initiator.
                                    firstFlow.setRespondingFlow(newFlow, BidirectionalFlow.PairingCondition.TIME1);

                                    if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                        flowsMultiKeyMap.remove(epoterIp, key2, key1);
                                        BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                        finalizeBidirectionalFlow(currentTime, epochNumber, firstFlow);
                                    }

                                } else if (firstFlow.getStartField().getValueAsLong() >
                                        newFlow.getStartField().getValueAsLong()) {

                                    newFlow.setRespondingFlow(firstFlow, BidirectionalFlow.PairingCondition.TIME2);

                                    flowsMultiKeyMap.remove(epoterIp, key2, key1);
                                    flowsMultiKeyMap.put(epoterIp, key1, key2, newFlow);

                                    if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                        flowsMultiKeyMap.remove(epoterIp, key1, key2);
                                        BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                        finalizeBidirectionalFlow(currentTime, epochNumber, newFlow);
                                    }

                                } else if (dstPortCouple <= dstPortNew) {

                                    // Start times are equal, so the lower destination port
                                    // decides; a tie in ports keeps the stored flow as initiator.
                                    firstFlow.setRespondingFlow(newFlow, BidirectionalFlow.PairingCondition.VALUE1);

                                    if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                        flowsMultiKeyMap.remove(epoterIp, key2, key1);
                                        BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                        finalizeBidirectionalFlow(currentTime, epochNumber, firstFlow);
                                    }

                                } else if (dstPortCouple > dstPortNew) {
                                    newFlow.setRespondingFlow(firstFlow, BidirectionalFlow.PairingCondition.VALUE2);

                                    flowsMultiKeyMap.remove(epoterIp, key2, key1);
                                    flowsMultiKeyMap.put(epoterIp, key1, key2, newFlow);

                                    if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                        flowsMultiKeyMap.remove(epoterIp, key1, key2);
                                        BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                        finalizeBidirectionalFlow(currentTime, epochNumber, newFlow);
                                    }
                                } else {

                                    System.out.println("Marko kaze da je nemoguce");
                                    newFlow.setRespondingFlow(firstFlow, BidirectionalFlow.PairingCondition.TIME5);

                                    flowsMultiKeyMap.remove(epoterIp, key2, key1);
                                    flowsMultiKeyMap.put(epoterIp, key1, key2, newFlow);

                                    if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                        flowsMultiKeyMap.remove(epoterIp, key1, key2);
                                        BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                        finalizeBidirectionalFlow(currentTime, epochNumber, newFlow);
                                    }
                                }
                            } else if (Objects.nonNull(newFlow) && Objects.isNull(firstFlow)) {
                                // The first flow seen for this endpoint pair is parked until its
                                // reverse direction arrives or the timer evicts it. Statistics
                                // receive the map size after the insert.
                                flowsMultiKeyMap.put(epoterIp, key1, key2, newFlow);

                                BidirectionalFlowStatistics.get().addFlowMultiKeyMap(flowsMultiKeyMap.size());

                                if (ServiceController.get().getAllowedIdlePeriods() == 0) {
                                    // With zero allowed idle periods, even an unpaired flow is
                                    // finalized immediately as a one-directional flow.
                                    flowsMultiKeyMap.remove(epoterIp, key1, key2);
                                    BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();
                                    finalizeBidirectionalFlow(currentTime, epochNumber, newFlow);
                                }
                            }
                        }

                    } finally {
                        // The lock is not held when the sampled-flow path continues early, and
                        // unlocking a ReentrantLock this thread does not own would throw
                        // IllegalMonitorStateException.
                        if (((ReentrantLock) lock).isHeldByCurrentThread()) {
                            lock.unlock();
                        }
                    }

                } catch (InterruptedException e) {
                    logger.info(this.getClass().getSimpleName() + " interrupted.");
                    // An interrupt ends the loop for good, while every other exception is logged
                    // and the loop goes on to the next flow.
                    this.run = false;
                } catch (NullPointerException e) {
                    // Null pointer exceptions are expected often enough to be logged only at debug
                    // level.
                    logger.debug("Null point exception while handling packet - " + e.getMessage(), e);
                } catch (Exception e) {
                    logger.error("Uncaught exception while handling packet - " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            logger.error("Flow stitcher stopped", e);
        } finally {
            logger.info("Flow archiver stopping");
        }

    }


    /**
     * Ignores configuration changes, so filters stay as they were loaded in the constructor.
     */
    @Override
    public void configurationUpdate(ObservationType type) throws ConfigurationUpdateException {
    }

    /**
     * Called by the worker loop and by the timer task, under the lock except on the sampled-flow
     * path in run. A flow whose finalizeFlow throws is counted as discarded but is still passed on
     * to storage and the buffer.
     */
    private void finalizeBidirectionalFlow(long currentTime, int epochNumber, BidirectionalCFlow flow) {

        // Tags are computed before finalization, so filters see the flow as it was paired.
        List<String> flowTags = getFlowTags(flow);
        try {
            flow.finalizeFlow(epochNumber, currentTime, flowTags);
        } catch (Exception e) {
            // a flow that fails to finalize is counted as discarded
            BidirectionalFlowStatistics.get().discardFlowMultiKeyMap();
        }

        if (!ServiceController.get().getDiscardRawTraffic()) {
            bidirectionalFlowStorage.storeFlow(flow);
        }

        if (!ServiceController.get().getDiscardEntropyCalculation()) {
            // The ring buffer is optional; a null buffer skips entropy input without affecting raw
            // storage.
            if (buffer != null) {
                buffer.storeFlow(flow);
            }
        }
    }

    /**
     * Always returns exactly one tag: the service name of the first filter set whose outcome is
     * "ACCEPT", or "Others" when none matches or the list is empty.
     */
    private List<String> getFlowTags(BidirectionalCFlow flow) {
        List<String> flowTags = new ArrayList<>();
        for (FilterActionSet filterActionSet : filterActionList) {
            if ("ACCEPT".equals(filterActionSet.getOutcome(flow, FlowFilterProvider.get()))) {
                flowTags.add(filterActionSet.getServiceName());
                return flowTags;
            }
        }

        if (flowTags.isEmpty()) {
            flowTags.add("Others");
        }
        return flowTags;
    }

    /**
     * Runs eviction on a fixed-delay schedule, with the first run one check period after start and
     * each later run one check period after the previous one ends. The timer uses its own thread,
     * so it competes with the worker for the same lock.
     */
    private void startTimer() {
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {

            @Override
            public void run() {
                long currentTimeMillis = System.currentTimeMillis();
                int epochNumber = getEpochNumber(currentTimeMillis);

                try {
                    lock.lock();

                    // Removing through the map iterator keeps the iteration valid while stale
                    // entries are dropped.
                    MapIterator it = flowsMultiKeyMap.mapIterator();
                    while (it.hasNext()) {
                        it.next();

                        BidirectionalCFlow value = (BidirectionalCFlow)it.getValue();
                        if (isTooOld(value.getTimeCreatedMillis(), value.getTimeModifiedMillis(),
                                currentTimeMillis)) {
                            it.remove();

                            BidirectionalFlowStatistics.get().removeFlowMultiKeyMap();

                            // Evicted flows are finalized whether or not they were ever paired.
                            finalizeBidirectionalFlow(currentTimeMillis, epochNumber, value);
                        }

                    }
                } finally {
                    lock.unlock();
                }
            }


            // With allowed idle periods above zero, a flow is evicted after one idle period
            // without updates, or once its age exceeds that many idle periods. For example, with
            // an idle period of 10000 ms and 3 allowed periods, a flow created 35000 ms ago gives
            // 3.5 > 3 and is evicted even if it was updated 2000 ms ago.
            boolean isTooOld(double flowCreatedMillis, double flowModifiedMillis, long currentTimeMillis) {
                if (ServiceController.get().getAllowedIdlePeriods() > 0) {
                    return currentTimeMillis - flowModifiedMillis > ServiceController.get().getIdlePeriod() ||
                            (1.0 * (currentTimeMillis - flowCreatedMillis) / ServiceController.get().getIdlePeriod()) >
                                    ServiceController.get().getAllowedIdlePeriods();
                }
                // With zero allowed periods, only age since creation counts; the run loop has
                // already finalized such flows, so this catches any that remain.
                return currentTimeMillis - flowCreatedMillis > ServiceController.get().getIdlePeriod();
            }

        }, ServiceController.get().getCheckPeriod(), ServiceController.get().getCheckPeriod());
    }

    private void stopTimer() {
        // No timer runs when multi-key map processing is discarded.
        if (this.timer != null) {
            this.timer.cancel();
        }
        // Clearing the reference means a stop without a running timer does nothing, and a later
        // startTimer builds a new Timer.
        this.timer = null;
    }

    private int getEpochNumber(long currentTimeMillis) {
        // Maps wall-clock time to a rolling epoch index. For example, at 1500000 ms with 60000 ms
        // epochs and 10 epochs, 1500000 / 60000 = 25 and 25 % 10 = 5.
        return (int)(currentTimeMillis / ServiceController.get().getEpochDurationMillis() %
                ServiceController.get().getNumberOfEpochs());
    }

    public int getMultiKeyMapSize() {
        try {
            // The size is read under the lock so it does not interleave with pairing or eviction.
            lock.lock();
            return flowsMultiKeyMap.size();
        } finally {
            lock.unlock();
        }
    }
}
