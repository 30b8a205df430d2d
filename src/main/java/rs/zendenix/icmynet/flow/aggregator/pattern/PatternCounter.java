/*
 * Holds one traffic pattern's counting tree. accepts() checks a flow against the pattern's
 * criteria and returns the directions it matches. process() then feeds the flow to the pattern's
 * own counters, to the first subnet that contains its address, and to every set that contains it.
 * getCounters() collects the counters of the pattern, its subnets and its sets, and resets each
 * level to fresh counters as it goes. calculateChecksums() folds the criteria, subnets and sets
 * into XOR hashes, reading the checksums the children have already stored.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rs.zendenix.icmynet.flow.aggregator.common.Configuration;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetAsCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetHostCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetQosCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetTotalCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.criteria.Criteria;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.conf.ConfigurationType;
import rs.zendenix.icmynet.model.netflow.conf.CounterType;

public class PatternCounter {
	
	private long id;
	
	private List<Criteria> criteria;
	
	private List<SubnetCounter> subnets;
	
	private List<SetCounter> sets;
	
	private List<SmartCounter> counters;
	
	/**
	 * Fair lock that guards the counters list, so a reset in initCounters never swaps the list in
	 * the middle of a process loop over it.
	 */
	private Lock lock;
	
	/**
	 * The three hashes stay 0 until calculateChecksums runs, so getChecksum called before then
	 * returns 0.
	 */
	private long criteriaHash;
	
	private long subnetHash;
	
	private long setHash;
	
	public PatternCounter(long id) {
		this.id = id;
		criteria = new ArrayList<>();
		subnets = new ArrayList<>();
		sets = new ArrayList<>();
		lock = new ReentrantLock(true);
		initCounters();
	}
	
	public long getId() {
		return id;
	}
	
	public void setCriteria(List<Criteria> criteria) {
		this.criteria = criteria;
	}
	
	public void addCriteria(Criteria criteria) {
		if (criteria != null) {
			this.criteria.add(criteria);
		}
	}
	
	/**
	 * Sorts by ascending priority. This decides which criterion's directions accepts returns,
	 * since accepts keeps the first non-null result.
	 */
	public void sortCriteriaByPriority() {
		Collections.sort(criteria, new Comparator<Criteria>() {

			@Override
			public int compare(Criteria o1, Criteria o2) {
				Integer p1 = o1.getPriority();
				Integer p2 = o2.getPriority();
				return p1.compareTo(p2);
			}
		});
	}
	
	public void setSubnets(List<SubnetCounter> subnets) {
		this.subnets = subnets;
	}
	
	public void addSubnet(SubnetCounter subnet) {
		if (subnet != null) {
			subnets.add(subnet);
		}
	}
	
	public List<SubnetCounter> getSubnets() {
		return subnets;
	}
	
	/**
	 * removeAll matches by equals, which SubnetCounter does not override, so only the very same
	 * instances are removed.
	 */
	public void removeSubnets(List<SubnetCounter> forRemoval) {
		subnets.removeAll(forRemoval);
	}
	
	public void setSets(List<SetCounter> sets) {
		this.sets = sets;
	}
	
	public void addSet(SetCounter set) {
		if (set != null) {
			this.sets.add(set);
		}
	}
	
	public List<SetCounter> getSets() {
		return sets;
	}
	
	/**
	 * As with subnets, SetCounter has no equals override, so only identical instances are removed.
	 */
	public void removeSets(List<SetCounter> forRemoval) {
		sets.removeAll(forRemoval);
	}
	
	/**
	 * XOR makes each hash independent of list order, and two entries with equal checksums cancel
	 * to 0. Children must have run their own calculateChecksums first, because their stored values
	 * are read here.
	 */
	public void calculateChecksums() {
		criteriaHash = 0;
		subnetHash = 0;
		setHash = 0;
		// The cast to long comes before the shift, so the priority lands in the upper 32 bits. For
		// example, priority 3 contributes 0x300000000 on top of the criterion checksum.
		for (Criteria criteria : this.criteria) {
			// The priority is the criterion type's ordinal, mixed in as ConfigurationCriteria does.
			criteriaHash ^= criteria.getChecksum() ^ ((long) criteria.getPriority() << 32);
		}
		for (SubnetCounter subnet : subnets) {
			subnetHash ^= subnet.getChecksum();
		}
		for (SetCounter set : sets) {
			setHash ^= set.getChecksum();
		}
	}
	
	public long getChecksum() {
		return criteriaHash ^ subnetHash ^ setHash;
	}
	
	public long getCriteriaChecksum() {
		return criteriaHash;
	}
	
	public long getSubnetChecksum() {
		return subnetHash;
	}
	
	public long getSetChecksum() {
		return setHash;
	}
	
	/**
	 * The copy must be taken before initCounters, because initCounters clears this same list in
	 * place and refills it with new counter objects. The copy keeps the old objects, so each call
	 * returns what was counted since the previous call. After that come the counters of every
	 * subnet and set, each of which resets itself in the same way.
	 */
	public List<SmartCounter> getCounters() {
		ArrayList<SmartCounter> list = new ArrayList<SmartCounter>(counters);
		initCounters();
		for (SubnetCounter subnet : subnets) {
			list.addAll(subnet.getCounters());
		}
		for (SetCounter set : sets) {
			list.addAll(set.getCounters());
		}
		return list;
	}
	
	/**
	 * With no criteria, both directions are accepted. Otherwise every criterion must return a
	 * non-null list, and a single null rejects the flow with null. The result is the list from the
	 * first criterion; later lists only have to be non-null.
	 */
	public List<TrafficDirection> accepts(CFlow flow) {
		List<TrafficDirection> first = null;
		if (criteria.isEmpty()) {
			first = new ArrayList<>();
			first.add(TrafficDirection.IN);
			first.add(TrafficDirection.OUT);
			return first;
		}
		
		for (Criteria criteria : this.criteria) {
			List<TrafficDirection> directions = criteria.accepts(flow);
			if (directions != null && first == null) {
				first = directions;
			} else if (directions == null) {
				return null;
			}
		}
		return first;
	}
	
	/**
	 * Only this pattern's counters are counted under the lock. Subnets and sets lock their own
	 * counters as they are reached.
	 */
	public void process(CFlow flow, TrafficDirection direction) {
		lock.lock();
		try {
			for (SmartCounter counter : counters) {
				counter.count(flow, direction);
			}
		} finally {
			lock.unlock();
		}
		// The break means only the first subnet in list order that contains the flow's address is
		// counted, so when subnets overlap, their order decides which one counts the flow.
		for (SubnetCounter subnet : subnets) {
			if (subnet.accepts(flow, direction)) {
				subnet.process(flow, direction);
				break;
			}
		}
		// No break here: every set that accepts the flow counts it, even when sets overlap.
		for (SetCounter set : sets) {
			if (set.accepts(flow, direction)) {
				set.process(flow, direction);
			}
		}
	}
	
	/**
	 * Always adds the total counter, then one counter per type the configuration tracks for this
	 * pattern id. The null subnet and set ids mark these as pattern-level counters. The
	 * configuration is queried again on each reset.
	 */
	private void initCounters() {
		lock.lock();
		try {
			if (counters == null) {
				counters = new ArrayList<SmartCounter>();
			} else {
				counters.clear();
			}
			counters.add(new PatternSubnetTotalCounter(id, null, null));
			if (Configuration.get().track(CounterType.PROTOCOL, ConfigurationType.PATTERN, id)) {
				counters.add(new PatternSubnetProtocolCounter(id, null, null, Configuration.get().whatToKeep(CounterType.PROTOCOL, ConfigurationType.PATTERN, id)));
			}
			if (Configuration.get().track(CounterType.QOS, ConfigurationType.PATTERN, id)) {
				counters.add(new PatternSubnetQosCounter(id, null, null, Configuration.get().whatToKeep(CounterType.QOS, ConfigurationType.PATTERN, id)));
			}
			if (Configuration.get().track(CounterType.AS, ConfigurationType.PATTERN, id)) {
				counters.add(new PatternSubnetAsCounter(id, null, null, Configuration.get().whatToKeep(CounterType.AS, ConfigurationType.PATTERN, id)));
			}
			if (Configuration.get().track(CounterType.HOST, ConfigurationType.PATTERN, id)) {
				counters.add(new PatternSubnetHostCounter(id, null, null, Configuration.get().whatToKeep(CounterType.HOST, ConfigurationType.PATTERN, id)));
			}
			if (Configuration.get().track(CounterType.SERVICE, ConfigurationType.PATTERN, id)) {
				counters.add(new PatternSubnetServiceCounter(id, null, null, Configuration.get().whatToKeep(CounterType.SERVICE, ConfigurationType.PATTERN, id)));
			}
			if (Configuration.get().track(CounterType.CONVERSATION, ConfigurationType.PATTERN, id)) {
				counters.add(new PatternSubnetConversationCounter(id, null, null, Configuration.get().whatToKeep(CounterType.CONVERSATION, ConfigurationType.PATTERN, id)));
			}
		} finally {
			lock.unlock();
		}
	}

}
