/*
 * Buffers collected flows in one bounded FIFO buffer shared by producer and consumer threads, with
 * one fair lock and its notEmpty condition guarding all access. storeFlow applies the ACCEPT
 * filter set loaded from the database, then the per-exporter FlowLimiter, before queueing.
 * storeFilteredFlow skips the filter and applies only the limiter. getFlow and getFilteredFlow
 * block until an element is present and take the oldest one from the same buffer. A FLOW_FILTERING
 * configuration update reloads the filter set under the same lock, so no flow is judged while the
 * set is being replaced.
 */
package rs.zendenix.icmynet.flow.collector.storage;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.commons.collections.buffer.BoundedFifoBuffer;
import org.apache.log4j.Logger;

import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.common.SamplingRateProvider;
import rs.zendenix.icmynet.flow.aggregator.filtering.FlowFilterProvider;
import rs.zendenix.icmynet.flow.collector.FlowLimiter;
import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.flow.performance.NetFlowStatistics;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.filter.FilterActionManagerImpl;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

public class QueueStorage implements StorageHandler, ConfigurationObserver {

	/**
	 * Limits set through setFlowPerMinuteLimit are scaled by this value: 5 when the aggregation
	 * interval is 5, otherwise 1.
	 */
	private static final long COLLECTION_PERIOD = AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5 ? 5 : 1;
	private static final int MAX_SIZE = 10000000;
	private static Logger logger = Logger.getLogger(QueueStorage.class);
	private Lock lock;
	private Condition notEmpty;
	/**
	 * Holds at most MAX_SIZE (10,000,000) flows, and addToQueue checks this before adding, because
	 * BoundedFifoBuffer throws on add when full.
	 */
	private BoundedFifoBuffer queue = new BoundedFifoBuffer(MAX_SIZE);
	private FlowLimiter limiter;
	private FilterActionSet filterActionSet;

	public QueueStorage() {
		// The fair lock grants access to waiting threads roughly in arrival order, so a steady
		// stream of producers cannot starve the consumers.
		lock = new ReentrantLock(true);
		notEmpty = lock.newCondition();
		limiter = new FlowLimiter();
		loadFilters();
	}

	private void loadFilters() {
		try {
			// Holding the lock for the whole database read blocks storeFlow until the new filter
			// set is in place.
			lock.lock();
			EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
			try {
				FilterActionManagerImpl manager = new FilterActionManagerImpl(em);
				filterActionSet = manager.findByServiceName("NETFLOW", "ACCEPT");
			} catch (Exception e) {
				// Falling back to an empty set keeps filterActionSet non-null, so storeFlow can
				// still call getOutcome on it.
				filterActionSet = new FilterActionSet();
				logger.error("Error while loading netflow filters from database, no filtering will be done", e);
			} finally {
				em.close();
			}

		} finally {
			lock.unlock();
		}
		logger.info("Loaded QueueStoraga filters");
	}

	@Override
	public void configurationUpdate(ObservationType type) {
		if (type == ObservationType.FLOW_FILTERING) {
			logger.info("Filter configuration changed, updating from database...");
			loadFilters();
		}
	}

	public long size() {

		lock.lock();

		try {
			return queue.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Skips the ACCEPT filter. The flow was counted as stored when storeFlow took it into the first
	 * queue, so only a refusal by the limiter is counted here, as missed; a sampled flow counts as
	 * its flow sampling rate.
	 */
	public void storeFilteredFlow(CFlow flow) {
		lock.lock();

		try {
			SamplingRateProvider srp = new SamplingRateProvider(flow);
			
			if (!limiter.atLimit(flow.getIpAddress())) {
				// When getDiscardElreRioTraffic returns true, a flow within the limit is neither
				// queued nor counted.
				if (!ServiceController.get().getDiscardElreRioTraffic()) {
					addToQueue(flow, "FlowStitcher");
				}
			} else {
				if (srp.isFlowSampled()) {
					limiter.incMissed(srp.getFlowSamplingRate().longValue());
				} else {
					limiter.incMissed();
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public void storeFlow(CFlow flow) {
		lock.lock();

		try {
			// Only an outcome of exactly "ACCEPT" is queued. Any other outcome, including null,
			// only increments the filtered count.
			if ("ACCEPT".equals(filterActionSet.getOutcome(flow, FlowFilterProvider.get()))) {
				SamplingRateProvider srp = new SamplingRateProvider(flow);
				if (!limiter.atLimit(flow.getIpAddress())) {
					addToQueue(flow, "Elrerio");
		
					// Counts are weighted by sampling: a flow sampled at 1 in 100 adds 100 to
					// stored or missed. incStored also runs when addToQueue dropped the flow
					// because the buffer was full, so that flow counts both as stored and as
					// dropped.
					if (srp.isFlowSampled()) {
						limiter.incStored(srp.getFlowSamplingRate().longValue());
					} else {
						limiter.incStored();
					}
				} else {
					if (srp.isFlowSampled()) {
						limiter.incMissed(srp.getFlowSamplingRate().longValue());
					} else {
						limiter.incMissed();
					}
				}
			} else {
				NetFlowStatistics.get().incrementFiltered();
			}
		} finally {
			lock.unlock();
		}
	
		
	}
	/**
	 * Must be called with the lock held, because it reads the buffer and signals notEmpty. signal
	 * wakes only one waiting consumer, which matches the single element added.
	 */
	private void addToQueue(CFlow flow, String name) {
		if (queue.size() < MAX_SIZE) {
			queue.add(flow);
			notEmpty.signal();
		} else {
			logger.info("Full QueueStorage " + name + " " + queue.size());
			NetFlowStatistics.get().incrementFlowDropped();
		}
	}

	public CFlow getFlow() throws InterruptedException {
		lock.lock();

		try {

			// The wait is a loop, not an if, because await can return spuriously, or another
			// consumer can take the element first.
			while (queue.isEmpty()) {
				notEmpty.await();
			}

			CFlow flow = (CFlow) queue.remove();
			return flow;
		} finally {
			lock.unlock();
		}
	}
	
	public CFlow getFilteredFlow() throws InterruptedException {

		lock.lock();

		try {

			while (queue.isEmpty()) {
				notEmpty.await();
			}

			CFlow flow = (CFlow) queue.remove();
			
			SamplingRateProvider srp = new SamplingRateProvider(flow);
			// Counts the taken flow with its sampling rate as the weight, matching how storeFlow
			// counts stored flows. getFlow keeps no such count.
			if (srp.isFlowSampled()) {
				NetFlowStatistics.get().incrementFlowTaken(srp.getFlowSamplingRate());
			} else {
				NetFlowStatistics.get().incrementFlowTaken();
			}

			return flow;
		} finally {
			lock.unlock();
		}
	}
	
	public void setExporterLimit(int exporterLimit) {
		lock.lock();
		try {
			limiter.setExporterLimit(exporterLimit);
		} finally {
			lock.unlock();
		}
	}

	public void setFlowPerMinuteLimit(Long flowsPerMinute) {
		if (flowsPerMinute != null && flowsPerMinute >= 0) {
			// Example: 1000 flows per minute with an interval of 5 becomes a limit of 5000. A null
			// or negative value reaches the limiter unchanged.
			flowsPerMinute = flowsPerMinute * COLLECTION_PERIOD;
		}
		lock.lock();
		try {
			limiter.setFlowLimit(flowsPerMinute);
		} finally {
			lock.unlock();
		}
	}

	public long getNumberOfElements() {

		long storageSize = -1L;
		try {
			lock.lock();
			storageSize = queue.size();
		}

		finally {
			lock.unlock();
		}

		return storageSize;
	}
}
