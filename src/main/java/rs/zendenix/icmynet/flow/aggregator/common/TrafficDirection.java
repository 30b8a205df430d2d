/*
 * Direction in which a flow is counted, passed to SmartCounter.count.
 */
package rs.zendenix.icmynet.flow.aggregator.common;

public enum TrafficDirection {
	IN,
	OUT;
}
