/*
 * Marks one of a flow's two endpoints: SOURCE or DESTINATION.
 */
package rs.zendenix.icmynet.flow.aggregator.common;

public enum TrafficOrigin {
	SOURCE,
	DESTINATION;
}
