/*
 * Common view of any counter: a string key plus the Volume objects holding its totals.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic.elements;

import java.util.List;

public interface SingleCounter 
{
	public List<Volume> getVolumes();
	
	public String getIdentifier();
}
