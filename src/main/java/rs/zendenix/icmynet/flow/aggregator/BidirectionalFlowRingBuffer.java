/*
 * Holds bidirectional flows in a fixed-size circular array shared by writers and numbered readers,
 * guarded by one lock with two conditions. storeFlow passes non-null flows to putFlow, which waits
 * on notFull while isFull reports no room, then advances head and stores the flow. getFlow waits
 * on notEmpty until the reader's tail differs from head, then advances that tail and returns the
 * slot. Head and each tail point at the last slot written or read, so a tail equal to head means
 * nothing is left to read. Each put and take reports to the shared statistics object.
 */
package rs.zendenix.icmynet.flow.aggregator;

import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.flow.BidirectionalCFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.flow.performance.BidirectionalFlowStatistics;
import rs.zendenix.icmynet.model.netflow.conf.ExporterSampleRatio;

/**
 * Implements ring buffer for bidirectional flow storage and retrieval
 *
 */
public class BidirectionalFlowRingBuffer implements StorageHandler {
    public static final int NUM_OF_AGGREGATORS = 1;

    private static Logger logger = Logger.getLogger(BidirectionalFlowRingBuffer.class);
    private int capacity = 600000;
    private final BidirectionalCFlow[] buffer;
    private int head;
    /**
     * One read position per reader; tails[i] belongs to reader number i + 1.
     */
    private int[] tails;

    private final Lock lock;
    private final Condition notEmpty;
    private final Condition notFull;
    /**
     * Counts constructed buffers, used only in the creation log message.
     */
    private static int instanceId = 1;

    public BidirectionalFlowRingBuffer(int capacity) {
        this.capacity = capacity;
        buffer = new BidirectionalCFlow[this.capacity];
        head = 0;
        tails = new int[NUM_OF_AGGREGATORS];
        for (int j = 0; j < NUM_OF_AGGREGATORS; j++) {
            tails[j] = 0;
        }

        lock = new ReentrantLock(false);
        notEmpty = lock.newCondition();
        notFull = lock.newCondition();

        logger.info("Created BidirectionalFlowRingBuffer no. " + (instanceId++) + " with capacity " + buffer.length);
    }

    /**
     * Instance is thread safe, for each reader tailIndex should be unique
     * Tell me your id and I will give your cflow
     * @param tailIndex reader index
     * @return next flow for the reader; blocks while the buffer is empty
     * @throws InterruptedException
     */
    public BidirectionalCFlow getFlow(int tailIndex) throws InterruptedException {
        if ((tailIndex > NUM_OF_AGGREGATORS) || (tailIndex < 0))
            throw new IllegalArgumentException("Reader index must between 0 and " + NUM_OF_AGGREGATORS);
        // Readers are numbered from 1, so reader 1 uses tails[0].
        int aggregatorIndex = tailIndex - 1;

        try {
            lock.lock();

            BidirectionalCFlow flow = null;

            // A loop rather than an if, since a wakeup can arrive without a new flow being
            // available.
            while (tails[aggregatorIndex] == head) {
                notEmpty.await();
            }

            // The tail marks the slot already consumed, so it moves before the read; with capacity
            // 4, tail 3 wraps to 0 and buffer[0] is returned.
            tails[aggregatorIndex] = (tails[aggregatorIndex] + 1) % buffer.length;
            flow = buffer[tails[aggregatorIndex]];

            // Freeing a slot may let one waiting writer continue.
            notFull.signal();  // to unblock writers

            BidirectionalFlowStatistics.get().removeFlowBidirFlowRingBuffer(aggregatorIndex);

            return flow;

        } finally {
            lock.unlock();
        }
    }

    private void putFlow(BidirectionalCFlow flow) {

        try {
            lock.lock();
            while (isFull()) {
                notFull.await();
            }

            // Head marks the last written slot, so it moves first; slot 0 is first written only
            // when head wraps.
            head = (head + 1) % buffer.length;
            buffer[head] = flow;

            // signalAll so that every reader whose tail equalled head rechecks its condition.
            notEmpty.signalAll();   // to unblock readers

            // The fill level reported is the one seen by reader 1.
            BidirectionalFlowStatistics.get().addFlowBidirFlowRingBuffer(getNumberOfElements(1));

        } catch (InterruptedException e) {
            logger.error(e);
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void storeFlow(CFlow flow) {
        // A flow typed as plain CFlow never reaches the buffer; the overload below is chosen only
        // when the argument's static type is BidirectionalCFlow.
        throw new NotImplementedException();
    }


    public void storeFlow(BidirectionalCFlow flow) {
        if (Objects.nonNull(flow))
            putFlow(flow);
        else
            logger.warn("Argument flow is null");
    }

    @SuppressWarnings("unused")
    private void adjustCounters(BidirectionalCFlow flow, ExporterSampleRatio ratio) {
        // Missing bytes and packets count as zero and a missing flow count as one, before each is
        // multiplied by the integer part of its sample ratio.
        Long bytes = flow.getLong(CFlowType.IN_BYTES.type());
        if (bytes == null)
            bytes = 0L;
        Long packets = flow.getLong(CFlowType.IN_PKTS.type());
        if (packets == null)
            packets = 0L;
        Long flows = flow.getLong(CFlowType.FLOWS.type());
        if (flows == null)
            flows = 1L;

        bytes = bytes * ratio.getBytesRatio().intValue();
        packets = packets * ratio.getPacketsRatio().intValue();
        flows = flows * ratio.getFlowsRatio().intValue();

        flow.putField(new CFlowField(CFlowType.IN_BYTES.type(), longToByteArray(bytes)));
        flow.putField(new CFlowField(CFlowType.IN_PKTS.type(), longToByteArray(packets)));
        flow.putField(new CFlowField(CFlowType.FLOWS.type(), longToByteArray(flows)));
    }

    // Least significant byte is last in array (big endian)
    private byte[] longToByteArray(long value) {
        // Only the low 32 bits survive: 0x01020304 becomes {1, 2, 3, 4}.
        byte[] array = new byte[4];

        for(int i = 3; i > 0; i--) {
            array[i] = (byte) value;
            value >>= 8;
        }
        array[0] = (byte) value;
        return array;
    }

    /**
     * Returns true if the buffer has no space for another flow.
     *  
     * One slot always stays free so that head never catches up with a tail.
     * 
     * @return
     */
    private boolean isFull() {
        for (int tail :
                tails) {
            // Full when head sits just behind any tail, including the wrap case of head at the
            // last index with tail 0, so with capacity 4 at most 3 flows are held.
            if (head + 1 == tail || (tail == 0 && head == buffer.length - 1)) {
                return true;
            }
        }
        return false;
    }

    public long getNumberOfElements(int tailIndex) {
        if ((tailIndex > NUM_OF_AGGREGATORS) || (tailIndex < 0))
            throw new IllegalArgumentException("Reader index must between 0 and " + NUM_OF_AGGREGATORS);
        int aggregatorIndex = tailIndex - 1;

        if ((aggregatorIndex < 0) || (aggregatorIndex >= tails.length)) {
            throw new IndexOutOfBoundsException("Invalid (reader) tailIndex number: " + aggregatorIndex + ". Min is 0 and max is " + (tails.length - 1));
        }
        long numberOfElements = -1;
        // With capacity 4, tail 3 and head 1, the wrapped branch gives 4 - 3 + 1 = 2, namely slots
        // 0 and 1.
        if (head >= tails[aggregatorIndex]) {
            numberOfElements = head - tails[aggregatorIndex];
        }
        else {
            numberOfElements = capacity - tails[aggregatorIndex] + head;
        }
        return numberOfElements;
    }

    public String getCapacity() {
        return Integer.toString(capacity);
    }
}
