/*
 * Holds process-wide event counters for flow handling, each an AtomicLong on one lazily created
 * shared instance. Code that handles flows calls the increment methods, and a reporter calls the
 * getAndReset methods, which read and zero a counter in one atomic step, so each counted event
 * falls into exactly one reported interval.
 */
package rs.zendenix.icmynet.flow.performance;

import java.util.concurrent.atomic.AtomicLong;

public class NetFlowStatistics {
	
	/**
	 * Holder idiom: the instance is created when get is first called.
	 */
	private static class Loader {
		static NetFlowStatistics INSTANCE = new NetFlowStatistics();
	}
	
	public static NetFlowStatistics get() {
		return Loader.INSTANCE;
	}
	
	private NetFlowStatistics() {}
	
	private AtomicLong receiverDiscard = new AtomicLong();
	private AtomicLong collectorReceived = new AtomicLong();
	private AtomicLong flowDropped = new AtomicLong();
	private AtomicLong flowTaken = new AtomicLong();
	private AtomicLong limiterStored = new AtomicLong();
	private AtomicLong limiterMissed = new AtomicLong();
	private AtomicLong flowFiltered = new AtomicLong();
	
	
	public long incrementReceiverDiscard() {
		return receiverDiscard.incrementAndGet();
	}
	
	public long incrementCollectorReceived() {
		return collectorReceived.incrementAndGet();
	}
	
	public long incrementFlowDropped() {
		return flowDropped.incrementAndGet();
	}
	
	public long incrementFlowTaken() {
		return flowTaken.incrementAndGet();
	}
	
	/**
	 * delta is unboxed, so a null argument throws NullPointerException.
	 */
	public long incrementFlowTaken(final Long delta) {
		return flowTaken.addAndGet(delta);
	}
	
	public long incrementLimiterStored() {
		return limiterStored.incrementAndGet();
	}
	
	public long incrementLimiterStored(long delta) {
		return limiterStored.addAndGet(delta);
	}
	
	public long incrementLimiterMissed() {
		return limiterMissed.incrementAndGet();
	}
	
	public long incrementLimiterMissed(long delta) {
		return limiterMissed.addAndGet(delta);
	}
	
	public long incrementFiltered() {
		return flowFiltered.incrementAndGet();
	}

	public long getAndResetReceiverDiscard() {
		return receiverDiscard.getAndSet(0);
	}
	
	public long getAndResetCollectorReceived() {
		return collectorReceived.getAndSet(0);
	}
	
	public long getAndResetFlowDropped() {
		return flowDropped.getAndSet(0);
	}
	
	public long getAndResetFlowTaken() {
		return flowTaken.getAndSet(0);
	}
	
	public long getAndResetLimiterStored() {
		return limiterStored.getAndSet(0);
	}
	
	public long getAndResetLimiterMissed() {
		return limiterMissed.getAndSet(0);
	}
	
	public long getAndResetFiltered() {
		return flowFiltered.getAndSet(0);
	}
	
	/**
	 * Reads limiterStored without zeroing it, so the next getAndResetLimiterStored still reports
	 * the full interval.
	 */
	public long getLimiterStored() {
		return limiterStored.get();
	}
}
