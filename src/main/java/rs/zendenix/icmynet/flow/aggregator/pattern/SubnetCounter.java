/*
 * Counts traffic for one address block inside a pattern, forming a tree of nested subnets.
 * accepts() tests whether the flow's destination address (inbound) or source address (outbound)
 * fits into this block. process() counts the flow here and then descends only into the first child
 * that accepts it, so each flow is counted at most once per tree level. getCounters() returns what
 * was counted across the subtree and resets every node. calculateChecksums() combines the address
 * hash with the children's stored checksums.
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

public class SubnetCounter {
	
	private long patternId;
	
	private long subnetId;
	
	private IPAddress address;
	
	private List<SubnetCounter> subnets;
	
	private List<SmartCounter> counters;
	
	private Lock lock;
	
	private long addressHash;
	
	private long childrenHash;
	
	/**
	 * address must be non-null before accepts or calculateChecksums run, since both use it without
	 * a check.
	 */
	public SubnetCounter(long patternId, long subnetId, IPAddress address) {
		this.patternId = patternId;
		this.subnetId = subnetId;
		this.address = address;
		subnets = new ArrayList<>();
		lock = new ReentrantLock();
		initCounters();
	}
	
	public long getPatternId() {
		return patternId;
	}
	
	public void setPatternId(long pId) {
		patternId = pId;
	}
	
	public long getId() {
		return subnetId;
	}
	
	public IPAddress getAddress() {
		return address;
	}
	
	/**
	 * Replacing the address changes matching and, after the next calculateChecksums, the address
	 * hash. It leaves the existing counters as they are.
	 */
	public void setAddress(IPAddress address) {
		this.address = address;
	}
	
	public void addSubnet(SubnetCounter subnet) {
		subnets.add(subnet);
	}
	
	public List<SubnetCounter> getSubnets() {
		return subnets;
	}
	
	/**
	 * removeAll matches by equals, which this class does not override, so only the very same
	 * instances are removed.
	 */
	public void removeSubnets(List<SubnetCounter> forRemoval) {
		subnets.removeAll(forRemoval);
	}
	
	/**
	 * The address hash is assigned directly rather than XORed, since there is only one address.
	 * Children must be computed first, deepest level upward, because their stored checksums are
	 * read. For example, children with checksums 5 and 3 give a childrenHash of 6.
	 */
	public void calculateChecksums() {
		addressHash = address.toString().hashCode();
		childrenHash = 0;
		for (SubnetCounter child : subnets) {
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
	 * The old counters are copied before initCounters clears this same list in place, so the
	 * caller receives what was counted since the last call. Child subnets are then harvested and
	 * reset recursively.
	 */
	public List<SmartCounter> getCounters() {
		ArrayList<SmartCounter> list = new ArrayList<SmartCounter>(counters);
		initCounters();
		for (SubnetCounter subnet : subnets) {
			list.addAll(subnet.getCounters());
		}
		return list;
	}
	
	/**
	 * Inbound flows are matched on the destination address and every other direction on the
	 * source, with IPv4 tried before IPv6. The flow is expected to carry one of these fields,
	 * because field is read without a null check.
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
		return flowAddress.fitsInto(address);
	}
	
	/**
	 * Child subnets are reached only from here, so a child counts a flow only when this subnet
	 * accepted it first.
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

		// The break stops at the first accepting child, so when children overlap, list order
		// decides which one counts the flow. A flow that fits no child is counted only at this
		// level.
		for (SubnetCounter subnet : subnets) {
			if (subnet.accepts(flow, direction)) {
				subnet.process(flow, direction);
				break;
			}
		}
	}
	
	/**
	 * Configured under SUBNET for this subnet id. The subnet id goes in the second constructor
	 * argument and the set id is null, mirroring SetCounter.
	 */
	private void initCounters() {
		lock.lock();
		try {
			if (counters == null) {
				counters = new ArrayList<SmartCounter>();
			} else {
				counters.clear();
			}

			counters.add(new PatternSubnetTotalCounter(patternId, subnetId, null));
			if (Configuration.get().track(CounterType.PROTOCOL, ConfigurationType.SUBNET, subnetId)) {
				counters.add(new PatternSubnetProtocolCounter(patternId, subnetId, null, Configuration.get().whatToKeep(CounterType.PROTOCOL, ConfigurationType.SUBNET, subnetId)));
			}
			if (Configuration.get().track(CounterType.QOS, ConfigurationType.SUBNET, subnetId)) {
				counters.add(new PatternSubnetQosCounter(patternId, subnetId, null, Configuration.get().whatToKeep(CounterType.QOS, ConfigurationType.SUBNET, subnetId)));
			}
			if (Configuration.get().track(CounterType.AS, ConfigurationType.SUBNET, subnetId)) {
				counters.add(new PatternSubnetAsCounter(patternId, subnetId, null, Configuration.get().whatToKeep(CounterType.AS, ConfigurationType.SUBNET, subnetId)));
			}
			if (Configuration.get().track(CounterType.HOST, ConfigurationType.SUBNET, subnetId)) {
				counters.add(new PatternSubnetHostCounter(patternId, subnetId, null, Configuration.get().whatToKeep(CounterType.HOST, ConfigurationType.SUBNET, subnetId)));
			}
			if (Configuration.get().track(CounterType.SERVICE, ConfigurationType.SUBNET, subnetId)) {
				counters.add(new PatternSubnetServiceCounter(patternId, subnetId, null, Configuration.get().whatToKeep(CounterType.SERVICE, ConfigurationType.SUBNET, subnetId)));
			}
			if (Configuration.get().track(CounterType.CONVERSATION, ConfigurationType.SUBNET, subnetId)) {
				counters.add(new PatternSubnetConversationCounter(patternId, subnetId, null, Configuration.get().whatToKeep(CounterType.CONVERSATION, ConfigurationType.SUBNET, subnetId)));
			}
		} finally {
			lock.unlock();
		}
	}

}
