package rs.zendenix.icmynet.flow.aggregator.pattern.criteria;

import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;

/**
* Generic interface for different criterias used by filtering engine.
* Criteria element is used to filter input flow, deciding whether flow
* should be excluded or included by criteria chain.
* Different criteria elements are implemented and included in this package. 
*/
public interface Criteria {
	/**
	 * Initialization using listed value.
	 * @param value Value to be used to initialize implementation of this object.
	 * @throws IllegalArgumentException if value is malformated or unable to define CriteriaElement 
	 * fully
	 */		
	public void initialize(String value) throws IllegalArgumentException;
	
	/**
	 * Returns flag stating whether flow accepted by criteria element.
	 * @param flow CFlow object to be filtered
	 * @return List of traffic directions or null if flow not accepted
	 */	
	public List<TrafficDirection> accepts(CFlow flow);
	
	/**
	 * Used as index for storing chained filters, less value means higher priority.
	 * @return Lookup index.
	 */	
	public int getPriority();
	
	/**
	 * Returns unique value of this element.
	 * @return Checksum.
	 */	
	public long getChecksum();
}
