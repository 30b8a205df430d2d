/*
 * Counts traffic for a group of addresses inside a pattern, with nested child sets below it.
 * accepts() tests whether the flow's destination address (inbound) or source address (outbound)
 * falls into any of the set's addresses. process() counts the flow here and then passes it to
 * every child set that also accepts it, so overlapping children each count the flow. getCounters()
 * returns what was counted across the subtree and resets every node. The checksums XOR together
 * the address hashes and the children's checksums.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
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
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.model.netflow.conf.ConfigurationType;
import rs.zendenix.icmynet.model.netflow.conf.CounterType;

public class SetCounter {
	
	private long patternId;
	
	private long setId;
	
	private List<IPAddress> addresses;
	
	private List<SetCounter> sets;
	
	private List<SmartCounter> counters;
	
	/**
	 * Non-fair lock that keeps initCounters from clearing the counters list while process is
	 * iterating over it.
	 */
	private Lock lock;
	
	private long addressHash;
	
	private long childrenHash;
	
	public SetCounter(long patternId, long setId) {
		this.patternId = patternId;
		this.setId = setId;
		addresses = new ArrayList<>();
		sets = new ArrayList<>();
		lock = new ReentrantLock();
		initCounters();
	}
	
	public long getPatternId() {
		return patternId;
	}
	
	/**
	 * Counters are built with the pattern id of the moment they are created. Changing it here
	 * affects only the counters made at the next reset in getCounters.
	 */
	public void setPatternId(long pId) {
		patternId = pId;
	}
	
	public long getId() {
		return setId;
	}
	
	public List<IPAddress> getAddresses() {
		return addresses;
	}
	
	public void addAddress(IPAddress address) {
		this.addresses.add(address);
	}
	
	public void setAddresses(List<IPAddress> addresses) {
		this.addresses = addresses;
	}
	
	public void addSet(SetCounter set) {
		sets.add(set);
	}
	
	public List<SetCounter> getSets() {
		return sets;
	}
	
	/**
	 * removeAll matches by equals, which this class does not override, so only the very same
	 * instances are removed.
	 */
	public void removeSets(List<SetCounter> forRemoval) {
		sets.removeAll(forRemoval);
	}
	
	/**
	 * Each address's int hashCode is widened to long with sign extension, so a negative hash also
	 * sets the upper 32 bits. Children must have computed their checksums first, because their
	 * stored values are read here. A set with no addresses and no children gives 0.
	 */
	public void calculateChecksums() {
		addressHash = 0;
		childrenHash = 0;
		for (IPAddress address : addresses) {
			addressHash ^= address.toString().hashCode();
		}
		for (SetCounter child : sets) {
			childrenHash ^= child.getChecksum();
		}
	}
	
	public long getChecksum() {
		return addressHash ^ childrenHash;
	}
	
	public long getAddressChecksum() {
		return addressHash;
	}
	
	public long getChildrenChecksum() {
		return childrenHash;
	}
	
	/**
	 * The copy is taken before initCounters clears and refills this same list, so the caller gets
	 * the old counters and this set starts counting afresh. Child sets are then harvested
	 * recursively in the same way.
	 */
	public List<SmartCounter> getCounters() {
		ArrayList<SmartCounter> list = new ArrayList<SmartCounter>(counters);
		initCounters();
		for (SetCounter set : sets) {
			list.addAll(set.getCounters());
		}
		return list;
	}
	
	/**
	 * Inbound flows are matched on the destination address and every other direction on the
	 * source, with the IPv4 field tried before the IPv6 one. The flow is expected to carry one of
	 * them, because field is used without a null check. An empty address list accepts nothing.
	 */
	public boolean accepts(CFlow flow, TrafficDirection direction) {
		CFlowField field;
		if (direction == TrafficDirection.IN) {
			field = flow.getField(CFlowType.IPV4_DST_ADDR.type());
			if (field == null) {
				field = flow.getField(CFlowType.IPV6_DST_ADDR.type());
			}
		} else {
			field = flow.getField(CFlowType.IPV4_SRC_ADDR.type());
			if (field == null) {
				field = flow.getField(CFlowType.IPV6_SRC_ADDR.type());
			}
		}
		IPAddress flowAddress = IPAddressFactory.createAddress(field.getValue());
		for (IPAddress address : addresses) {
			if (flowAddress.fitsInto(address)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Child sets are reached only through this method, so a child counts a flow only when its
	 * parent accepted it as well.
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

		for (SetCounter set : sets) {
			if (set.accepts(flow, direction)) {
				set.process(flow, direction);
			}
		}
	}
	
	/**
	 * Same layout as the pattern-level counters, but configured under SUBNET_SET for this set id.
	 * The set id goes in the third constructor argument and the subnet id is null.
	 */
	private void initCounters() {
		lock.lock();
		try {
			if (counters == null) {
				counters = new ArrayList<SmartCounter>();
			} else {
				counters.clear();
			}

			counters.add(new PatternSubnetTotalCounter(patternId, null, setId));
			if (Configuration.get().track(CounterType.PROTOCOL, ConfigurationType.SUBNET_SET, setId)) {
				counters.add(new PatternSubnetProtocolCounter(patternId, null, setId, Configuration.get().whatToKeep(CounterType.PROTOCOL, ConfigurationType.SUBNET_SET, setId)));
			}
			if (Configuration.get().track(CounterType.QOS, ConfigurationType.SUBNET_SET, setId)) {
				counters.add(new PatternSubnetQosCounter(patternId, null, setId, Configuration.get().whatToKeep(CounterType.QOS, ConfigurationType.SUBNET_SET, setId)));
			}
			if (Configuration.get().track(CounterType.AS, ConfigurationType.SUBNET_SET, setId)) {
				counters.add(new PatternSubnetAsCounter(patternId, null, setId, Configuration.get().whatToKeep(CounterType.AS, ConfigurationType.SUBNET_SET, setId)));
			}
			if (Configuration.get().track(CounterType.HOST, ConfigurationType.SUBNET_SET, setId)) {
				counters.add(new PatternSubnetHostCounter(patternId, null, setId, Configuration.get().whatToKeep(CounterType.HOST, ConfigurationType.SUBNET_SET, setId)));
			}
			if (Configuration.get().track(CounterType.SERVICE, ConfigurationType.SUBNET_SET, setId)) {
				counters.add(new PatternSubnetServiceCounter(patternId, null, setId, Configuration.get().whatToKeep(CounterType.SERVICE, ConfigurationType.SUBNET_SET, setId)));
			}
			if (Configuration.get().track(CounterType.CONVERSATION, ConfigurationType.SUBNET_SET, setId)) {
				counters.add(new PatternSubnetConversationCounter(patternId, null, setId, Configuration.get().whatToKeep(CounterType.CONVERSATION, ConfigurationType.SUBNET_SET, setId)));
			}
		} finally {
			lock.unlock();
		}
	}

}
