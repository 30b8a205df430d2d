package rs.zendenix.icmynet.flow.collector.storage;

import java.util.LinkedList;

import rs.zendenix.icmynet.flow.collector.flow.CFlow;

/**
 * Two lists used in turn. Producers append to the list in use, while get() hands out the other
 * list for writing and clear() later empties it.
 */
public class Buffer {

    private static final int BUFFER1 = 1;
    private static final int BUFFER2 = 2;
    private static final int BUFFER_CAPACITY = 1000;

    /**
     * Buffers for collected flows
     */
    private LinkedList<CFlow> buffer1;
    private LinkedList<CFlow> buffer2;

    /**
     * Indicates which linked list is in use, and which could be get and returned
     */
    private int inUse = BUFFER1;

    public Buffer() {
        buffer1 = new LinkedList<>();
        buffer2 = new LinkedList<>();
    }

    /**
     * Add flow to the buffer
     *
     * @param flow CFlow
     * @return boolean
     */
    public synchronized boolean put(CFlow flow) {
        if (inUse == BUFFER1) {
            buffer1.add(flow);
            // Returns true only on the add that brings the list to exactly 1000. Adds beyond that
            // keep growing the list and return false.
            if (buffer1.size() == BUFFER_CAPACITY) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            buffer2.add(flow);
            if (buffer2.size() == BUFFER_CAPACITY) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Get flows from the linked list in use and switch further additions to the other one
     *
     * @return linked list
     */
    public synchronized LinkedList<CFlow> get() {
        // Returns the live list, not a copy. Producers stop writing to it until a later get()
        // switches back, so the caller must finish with it and call clear() before then.
        if (inUse == BUFFER1) {
            inUse = BUFFER2;
            return buffer1;
        }
        else {
            inUse = BUFFER1;
            return buffer2;
        }
    }

    /**
     * Removes all of the elements from the linked list that has been taken out
     */
    public synchronized void clear() {
        // Clears the list not in use, which is the one last handed out by get().
        if (inUse == BUFFER1) {
            buffer2.clear();
        }
        else {
            buffer1.clear();
        }
    }

    /**
     * Checks if the buffer in use is empty
     *
     * @return boolean
     */
    public synchronized boolean isEmpty() {
        if (inUse == BUFFER1) {
            return buffer1.isEmpty();
        }
        else {
            return buffer2.isEmpty();
        }
    }
}
