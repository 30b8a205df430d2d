/*
 * Queues BidirectionalCFlow records in a bounded FIFO buffer between threads calling storeFlow and
 * threads blocked in getFlow. Every method that reads or changes the buffer or the FlowLimiter
 * does so under one fair ReentrantLock, and each successful add signals notEmpty to wake one
 * waiting consumer. When the buffer is full, the flow goes to ChronicleQueueRawData instead and is
 * counted as discarded, so storeFlow does not wait for space.
 */
package rs.zendenix.icmynet.flow.collector.storage;

import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.buffer.BoundedFifoBuffer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.collector.FlowLimiter;
import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.flow.BidirectionalCFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.ChronicleQueueRawData;
import rs.zendenix.icmynet.flow.performance.BidirectionalFlowStatistics;

public class BidirectionalFlowQueueStorage implements StorageHandler {

    private static Logger logger = LogManager.getLogger(BidirectionalFlowQueueStorage.class);

    /**
     * Multiplies the per-minute limit in setFlowPerMinuteLimit, so 1000 flows per minute becomes a
     * limit of 5000.
     */
    private static final long COLLECTION_PERIOD = 5L;

    private Lock lock;
    private Condition notEmpty;
    private BoundedFifoBuffer queue;
    private FlowLimiter limiter;

    /**
     * The constructor always replaces this default.
     */
    private int capacity = 60000;

    public BidirectionalFlowQueueStorage(int capacity) {
        this.capacity = capacity;
        queue = new BoundedFifoBuffer(this.capacity);
        // A fair lock goes to the longest-waiting thread, so producers and consumers take turns in
        // arrival order.
        lock = new ReentrantLock(true);
        notEmpty = lock.newCondition();
        limiter = new FlowLimiter();
    }

    /**
     * Return queue capacity
     *
     * @return int
     */
    public int getCapacity() {
        return this.capacity;
    }

    /**
     * Return queue current size (number of flows)
     *
     * @return long
     */
    public long size() {
        try {
            lock.lock();
            return queue.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void storeFlow(CFlow flow) {

        // Null or any other CFlow subtype is rejected with an exception instead of being queued.
        if (Objects.isNull(flow) || !(flow instanceof BidirectionalCFlow)) {
            throw new RuntimeException("Type is not BidirectionalCFlow");
        }

        store((BidirectionalCFlow)flow);
    }

    private void store(BidirectionalCFlow flow) {
        try {
            lock.lock();
            addToQueue(flow);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Add received flow to the queue.
     *
     * @param flow CFlow
     */
    private void addToQueue(BidirectionalCFlow flow) {
        // Size is checked first because BoundedFifoBuffer throws BufferOverflowException when
        // full.
        if (this.queue.size() < capacity) {
            this.queue.add(flow);
            notEmpty.signal();

            BidirectionalFlowStatistics.get().addFlowRawData(this.queue.size());
        }
        else {
            // The overflow count is read before discardFlowRawData runs for this flow, and a line
            // is logged only when it ends in 9999, such as 9999 or 19999.
            if(Long.parseLong(BidirectionalFlowStatistics.get().getBrojTokovaKojiNisuUsliUPunRawDataQS()) % 10_000L == 9999L) {
                logger.info("FLOWS REDIRECTED TO CHRONICLE QUEUE DUE TO NO SPACE LEFT IN QUEUE, NUM: " + BidirectionalFlowStatistics.get().getBrojTokovaKojiNisuUsliUPunRawDataQS());
            }
            ChronicleQueueRawData.getInstance().writeBidirectionalCFlow(flow);
            BidirectionalFlowStatistics.get().discardFlowRawData();
        }
    }

    /**
     * Extracts ONE flow from the queue
     *
     * @return collected flow
     * @throws InterruptedException
     */
    public BidirectionalCFlow getFlow() throws InterruptedException {
        try {
            lock.lock();

            // Emptiness is re-checked after each wake-up, since await can return spuriously or
            // another consumer may take the flow first; await releases the lock while waiting.
            while (this.queue.isEmpty()) {
                notEmpty.await();
            }

            BidirectionalCFlow flow = (BidirectionalCFlow) this.queue.remove();

            BidirectionalFlowStatistics.get().removeFlowRawData();

            return flow;
        } finally {
            lock.unlock();
        }
    }


    public void setExporterLimit(int exporterLimit) {
        try {
            lock.lock();
            limiter.setExporterLimit(exporterLimit);
        } finally {
            lock.unlock();
        }
    }

    public void setFlowPerMinuteLimit(Long flowsPerMinute) {
        // Null or negative values reach the limiter unscaled.
        if (flowsPerMinute != null && flowsPerMinute >= 0L) {
            flowsPerMinute = flowsPerMinute * COLLECTION_PERIOD;
        }

        try {
            lock.lock();
            limiter.setFlowLimit(flowsPerMinute);
        } finally {
            lock.unlock();
        }
    }


    public long getNumberOfElements()
    {
        long storageSize = -1;
        try {
            lock.lock();
            storageSize = queue.size();
        } finally {
            lock.unlock();
        }
        return storageSize;
    }
}
