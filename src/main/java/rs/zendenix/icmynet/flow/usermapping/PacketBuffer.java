/*
 * Bounded, thread-safe hand-off queue between threads that store packets and threads that block
 * until one is available. One ReentrantLock guards the FIFO and both counters. storePacket signals
 * the notEmpty condition that getPacket waits on. When the queue is full, an incoming packet is
 * dropped and counted rather than blocking its producer.
 */
package rs.zendenix.icmynet.flow.usermapping;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.buffer.BoundedFifoBuffer;

public class PacketBuffer {
    private static final int MAX_SIZE = 5000;
    private long dropped = 0;
    private long taken = 0;
    private Lock lock;
    private Condition notEmpty;
    private BoundedFifoBuffer queue = new BoundedFifoBuffer(MAX_SIZE);

    public PacketBuffer() {
        this.lock = new ReentrantLock();
        this.notEmpty = lock.newCondition();
    }

    /**
     * Gets data about internal performance, packet counters, since last invocation.
     * This method effectively resets the packet counters.
     * @return taken and droppped packet count
     */
    public long[] getPerformanceData() {
        lock.lock();
        try {
            long[] data = new long[2];
            data[0] = taken;
            data[1] = dropped;
            // Both counters are read and zeroed under the same lock, so a store or take that lands
            // between the read and the reset is never lost from the totals.
            dropped = taken = 0;
            return data;
        } finally {
            lock.unlock();
        }
    }

    public long getDropped() {
        return dropped;
    }

    public long getTaken() {
        return taken;
    }

    public long size() {
        lock.lock();
        try {
            return queue.size();
        } finally {
            lock.unlock();
        }
    }

    public void resetCounters() {
        lock.lock();
        try {
            taken = dropped = 0;
        } finally {
            lock.unlock();
        }
    }

    public void storePacket(Object packet){
        lock.lock();
        try {
            // Once 5000 packets are queued, the incoming packet is discarded: the 5001st store
            // only raises dropped.
            if (queue.size() < MAX_SIZE) {
                queue.add(packet);
                notEmpty.signal();
            } else {
                dropped++;
            }
        } finally {
            lock.unlock();
        }
    }

    public Object getPacket() throws InterruptedException {
        lock.lock();
        try {
            while (queue.size() == 0) notEmpty.await();
            taken++;
            return queue.remove();
        } finally {
            lock.unlock();
        }
    }
}
