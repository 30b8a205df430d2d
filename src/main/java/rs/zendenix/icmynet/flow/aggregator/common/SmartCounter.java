/*
 * Contract for counters that take flows with a direction. They report an alarm scope type and id,
 * an alarm object type, the related SingleCounters for a scope, a source IP, and whether traffic
 * was written. SAMPLE_DURATION is a shared constant of 5.
 */
package rs.zendenix.icmynet.flow.aggregator.common;

import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

public interface SmartCounter {
	
	final short SAMPLE_DURATION = 5;
	
	public void count(CFlow flow, TrafficDirection direction);
	
	public NetflowAlarmScopeType getScopeType();
	
	public String getScopeId();
	
	public NetflowAlarmObjectType getObjectType();
	
	public List<SingleCounter> getRelatedCounters(String scope);
	
	public IPAddress getSourceIP();
	
	public boolean didWriteTraffic();
	
}
