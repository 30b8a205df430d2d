package rs.zendenix.icmynet.flow.aggregator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.SamplingRateProvider;
import rs.zendenix.icmynet.flow.aggregator.filtering.FlowFilterProvider;
import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;
import rs.zendenix.icmynet.model.netflow.conf.ExporterSampleRatio;

/**
 * Ring buffer for objects.
 * Implemented with lock
 *
 */
public class RingBuffer implements StorageHandler {

	/**
	 * Number of aggregator threads reading from the buffer.
	 * If we change number of aggregator threads, then we will also need to change buffer.
	 */
	private static final int NUM_OF_AGGREGATORS = 3; 
			
	/**
	 * Capacity of buffer
	 */
	private static int BUFFER_SIZE = 70000; 
	
	/**
	 * Buffer.
	 */
	private final CFlow [] buffer; 
	
	/**
	 * Pointer to the last written element
	 */
	private int head; 
	
	/**
	 * Pointers to the last element read by each aggregator.
	 */
	private int [] tails;
	
	/**
	 * Lock used for buffer mutual exclusion
	 */
	private final Lock lock;
	
	/**
	 * Condition; signaled when buffer is non empty
	 */
	private final Condition notEmpty;
	
	/**
	 * Condition; signaled when buffer is not full
	 */
	private final Condition notFull;
	
	/**
	 * Map of user defined sample ratios.
	 */
	private final AtomicReference<Map<IPAddress, ExporterSampleRatio>> ratios;
	
	/**
	 * Filter set
	 */
	private AtomicReference<FilterActionSet> filters;
	
    /**
     * Basic constructor 
     */
    public RingBuffer() {
        this(BUFFER_SIZE);
    }
    
    /**
     * Constuctor with size parameter. 
     * @param size Number of objects contained in buffer
     */
    public RingBuffer(int size) {
        // One slot always stays empty because head equal to a tail means that reader has nothing
        // left, so at most size - 1 flows are held. Slot 0 is not filled until the head wraps
        // around.
        buffer = new CFlow[size];
        head = 0;
        // Every reader starts with its tail equal to head 0, so each one starts with nothing to
        // read.
        tails = new int[NUM_OF_AGGREGATORS];
        for (int j = 0; j < NUM_OF_AGGREGATORS; j++) {
        	tails[j] = 0;
        }
        lock = new ReentrantLock();
        notEmpty = lock.newCondition();
        notFull = lock.newCondition(); 
        ratios = new AtomicReference<Map<IPAddress, ExporterSampleRatio>>(new HashMap<IPAddress, ExporterSampleRatio>()); 
        filters = new AtomicReference<FilterActionSet>(new FilterActionSet());
    }
    
    /**
     * Get next item for the reader with <b>index</b> (1 to 3). Blocks until an item is available.
     * @throws InterruptedException
     */
    public CFlow getFlow(int index) throws InterruptedException {
    	int aggregatorIndex = index - 1;
        CFlow flow = null;
        if (index > NUM_OF_AGGREGATORS || index < 1)
        	throw new IllegalArgumentException("Reader index must between 1 and " + NUM_OF_AGGREGATORS);
    	lock.lock();
    	try {
	        // Each reader has its own tail and waits only on it, so every reader gets every flow
	        // once.
	        while (tails[aggregatorIndex] == head) {
	        	notEmpty.await();
	        }
	        // Head and tails point at the last slot used, so the tail moves forward before the
	        // slot is read.
	        tails[aggregatorIndex] = (tails[aggregatorIndex] + 1) % buffer.length;
	        flow = buffer[tails[aggregatorIndex]];
	        // Moving this tail may free a slot, but the writer stays blocked while any other
	        // reader still sits one slot past the head.
	        notFull.signal();
        } finally {
            lock.unlock();
        }
        return flow;
    }
    
    /**
     * Puts flow into buffer, waiting while the buffer is full.
     * Method will discard flow if filters indicate so.
     * @param flow <code>CFlow</code> instance
     */
    public void putFlow(CFlow flow) {
    	lock.lock();
		try {
			// The check waits for space before filtering, so even a flow that is later dropped
			// waits while the buffer is full.
			while (isFull()) { //delay until aggregator threads free space
				notFull.await(); 
			}
			//get filtering actions for this flow.
			String outcome = filters.get().getOutcome(flow, FlowFilterProvider.get());
			// Only the outcome "ACCEPT" stores the flow. Any other outcome drops it without a
			// signal.
			if ("ACCEPT".equals(outcome)) {
				ExporterSampleRatio ratio = getSampleRatio(flow);
				if (ratio != null) {
					// Counters are scaled before the flow is stored, so readers only ever see
					// scaled values.
					adjustCounters(flow, ratio);
				}
	            head = (head + 1) % buffer.length;
	            buffer[head] = flow;
	            // All readers are woken because each one must consume this flow.
	            notEmpty.signalAll();
			}
		} catch (InterruptedException e) {
			//executing thread has been interrupted, keep its interrupt status for the caller.
			Thread.currentThread().interrupt();
			return;
		} finally {
			lock.unlock();
		}
    }

	/* (non-Javadoc)
	 * @see rs.zendenix.icmynet.flow.collector.StorageHandler#storeFlow(rs.zendenix.icmynet.flow.collector.flow.CFlow)
	 */
	@Override
	public void storeFlow(CFlow flow) {
		putFlow(flow);
	}

	/**
	 * Sets valid filtering rules for flow filtering. 
	 * @param filters set of filters.
	 */
	public void setFilters(FilterActionSet filters) {
		this.filters.set(filters);
	}
	
	/**
	 * Sets user defined sample ratios. 
	 * @param ratiosList list of ratios
	 */
	public void setSampleRatios(List<ExporterSampleRatio> ratiosList) {
		// A new map is filled and then swapped in, so readers never see a half-built map. If an
		// address appears in several ratios, the last one in the list wins.
		Map<IPAddress, ExporterSampleRatio> tmpRatios = new HashMap<IPAddress, ExporterSampleRatio>();
		for (ExporterSampleRatio ratio : ratiosList) {
			for (IPAddress ipAddress : ratio.getExporterIpAddresses()) {
				tmpRatios.put(ipAddress, ratio);
			}
		}
		ratios.set(tmpRatios);
	}
	
	/**
	 * Clears user defined ratios.
	 */
	public void clearSampleRatios() {
		// An empty map is swapped in, so readers never see the map being emptied.
		ratios.set(new HashMap<IPAddress, ExporterSampleRatio>());
	}
	
	/**
	 * Get ratio to multiply by when calculating amount of traffic. Primarily gets user defined ratio. 
	 * it it is not set, it checks if collected flow is sampled. If skips if traffic is collected unsampled.
	 * @param flow flow to get sample ratio for.
	 * @return adjustment ratio. By default (no sampled traffic) it is null
	 */
	private ExporterSampleRatio getSampleRatio(CFlow flow) {
		//check if there is user defined ratio
		ExporterSampleRatio userDefinedSampleRatio = ratios.get().get(flow.getIpAddress());
		// A user-defined ratio for the exporter address overrides any sampling rate the flow
		// reports.
		if (userDefinedSampleRatio != null) {
			return userDefinedSampleRatio;
		}
		//check if there is sampled traffic 
		SamplingRateProvider srp = new SamplingRateProvider(flow);
		if (srp.isFlowSampled()) {
			ExporterSampleRatio ratio = new ExporterSampleRatio();
			// The sampling rates are cut down to int here.
			ratio.setBytesRatio(srp.getBytesSamplingRate().intValue());
			ratio.setPacketsRatio(srp.getPacketsSamplingRate().intValue());
			ratio.setFlowsRatio(srp.getFlowSamplingRate().intValue());
			return ratio;
		}
		//return null as default
		return null;
	}
	
	/**
	 * Ajusts flow counters by pre-set ratio
	 * @param flow flow to adjust.
	 */
	private void adjustCounters(CFlow flow, ExporterSampleRatio ratio) {
		// A missing byte or packet counter counts as 0, and a missing flow counter counts as 1.
		// For example, 1500 bytes with a bytes ratio of 100 become 150000.
		Long bytes = flow.getLong(CFlowType.IN_BYTES.type());
		if (bytes == null) {
			bytes = 0L;
		}
		Long packets = flow.getLong(CFlowType.IN_PKTS.type());
		if (packets == null) {
			packets = 0L;
		}
		Long flows = flow.getLong(CFlowType.FLOWS.type());
		if (flows == null) {
			flows = 1L;
		}
		bytes *= ratio.getBytesRatio();
		packets *= ratio.getPacketsRatio();
		flows *= ratio.getFlowsRatio();
		// Each counter is written back in 8 bytes, so scaled values of 4 GiB and more are kept.
		flow.putField(new CFlowField(CFlowType.IN_BYTES.type(), longToByteArray(bytes)));
		flow.putField(new CFlowField(CFlowType.IN_PKTS.type(), longToByteArray(packets)));
		flow.putField(new CFlowField(CFlowType.FLOWS.type(), longToByteArray(flows)));		
	}
	
	/**
	 * Converts long to byte array (8 bytes, big endian)
	 * @param l value to convert
	 * @return array of bytes
	 */
	private byte[] longToByteArray(long l) {
		// Example: 0x0102030405 becomes {0, 0, 0, 0x01, 0x02, 0x03, 0x04, 0x05}.
		byte [] array = new byte[8];
		int i;
		for (i = 7; i > 0; i--) {
			array[i] = (byte) l;
			l >>= 8;
		}
		array[0] = (byte) l;
		return array;
	}
	
	/**
	 * Checks if head pointer has reached any of tail pointers.
	 * @return true if buffer is full, and false otherwise.
	 */
	private boolean isFull() {
		for (int tail : tails) {
			// The buffer is full when the head sits one slot behind any tail, including across the
			// wrap. With 70000 slots, head 69999 and tail 0 count as full.
			if (((head + 1 == tail) || ((tail == 0) && (head == buffer.length-1)))) {
				return true;
			}
		}
		return false;
	}
}
