package rs.zendenix.icmynet.flow.aggregator.pattern.criteria;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.pattern.criteria.element.AsCriteriaElement;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.model.netflow.structure.PatternCriteriaType;

/**
* Netflow Autonomous System (AS) based filter criteria.
* This criteria element can be used to only accept traffic originating from, or going to some Autonomous 
* System or set of Autonomous Systems. AS from source flow field can include or exclude set of AS from
* destination flow field and vice versa. If any of the source or destination AS is not defined or such flow
* field doesn't exist in flow, rest of defined source/destination AS is used for matching.
* For example only traffic from AS 123 to AS 456 is wanted to be accepted, it would be defined this way:
* flow {
*	... other elements ...
*   # 123; 456 #
* }
*/
public class AsCriteria implements Criteria {
	private List<AsCriteriaElement> elements = null;
	private boolean negate = false;
	private long checksum = 0;
	
	/**
	 * Constructor, initializes members.
	 */
	public AsCriteria() {
		elements = new ArrayList<AsCriteriaElement>();
	}
	
	/**
	 * Constructor, initializes AsCriteria with proper value.
	 * @param value Criteria strings, looks like one of:
	 * a,b,c-d;b,c,d-e
	 * !a; b,c
	 * a;b
	 * 
	 * where one of variables is a range (if '-' character found).
	 */
	public AsCriteria(String value) {
		this();
		initialize(value);
	}
	
	/**
	 * Initializes AsCriteria with proper value.
	 * @param value Criteria strings, looks like one of:
	 * a,b,c-d;b,c,d-e
	 * !a; b,c
	 * a;b
	 * 
	 * where one of variables is a range (if '-' character found).
	 */
	@Override
	public void initialize(String value) throws IllegalArgumentException {
		// The checksum comes from the unmodified value, spaces included.
		checksum = value.hashCode();
		
		String holder = new String (value);
		holder = holder.replace(" ", "");
		
		String [] core = holder.split("#");
		
		// A leading "!" on the first element negates the whole criteria, not just that element.
		if (core[0].startsWith("!")) {
			this.negate = true;
			core[0] = core[0].substring(1);
		}
		
		// Every '#'-separated part becomes one element of the form "src;dst". Both sides must be
		// present, with % meaning any.
		for (String one : core) {
			AsCriteriaElement element = new AsCriteriaElement();
			
			String [] list = one.split(";");
			if (list.length!=2)
				throw new IllegalArgumentException("Malformed AsCriteria " + value + ", missing list");
			
			if (!list[0].equals("%")) {
				String [] subList = list[0].split(",");
				for (String as : subList)
					try {
						// Ranges are inclusive and expanded value by value, so "10-12" adds 10, 11
						// and 12. A start above the end adds nothing. A negative number is read as
						// a range with an empty start and fails parsing.
						if (as.contains("-")) {
							String [] range = as.split("-");
							long start = Long.parseLong(range[0]);
							long end = Long.parseLong(range[1]);
							for (long val=start;val<=end;val++)
								element.addSource(val);
						} else
							element.addSource(Long.parseLong(as));
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("Unable to parse a number in AsCriteria " + value);
					}
			}
			
			if (!list[1].equals("%")) {
				String [] subList = list[1].split(",");
				for (String as : subList)
					try {
						if (as.contains("-")) {
							String [] range = as.split("-");
							long start = Long.parseLong(range[0]);
							long end = Long.parseLong(range[1]);
							for (long val=start;val<=end;val++)
								element.addDestination(val);
						} else
							element.addDestination(Long.parseLong(as));
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("Unable to parse a number in AsCriteria " + value);
					}			
			}
			
			this.elements.add(element);
		}
	}
	
	/**
	 * Returns flag stating whether flow accepted by criteria element.
	 * @param flow CFlow object to be filtered
	 * @return List of traffic directions or null if flow not accepted
	 */	
	@Override
	public List<TrafficDirection> accepts(CFlow flow) {
		Long holder = flow.getLong(CFlowType.SRC_AS.type());
		// A missing AS field is matched as AS 0.
		long src = (holder==null)? 0 : holder;	
		holder = flow.getLong(CFlowType.DST_AS.type());
		long dst = (holder==null)? 0 : holder;		
		
		// This holds only when initialize was never called, since initialize always adds at least
		// one element or throws.
		if (elements.isEmpty()) return null;
		
		// The first element producing any direction decides; later elements are not consulted.
		for (AsCriteriaElement element : elements) {
			List<TrafficDirection> directions = fitsElement(src, dst, element);
	        if (directions.size()>0) {
	        	if (negate) return null;
	        	return directions;
	        }
		}
        
    	// Under negation, a flow that matched no element is accepted in both directions.
    	if (negate) {
    		List<TrafficDirection> directions = new ArrayList<TrafficDirection>();
    		directions.add(TrafficDirection.IN);
    		directions.add(TrafficDirection.OUT);
    		return directions;
    	}
    	
    	return null;
	}

	/**
	 * Used as index for storing chained filters, less value means higher priority.
	 * @return Lookup index.
	 */	
	@Override
	public int getPriority() {
		return PatternCriteriaType.AS.ordinal();
	}

	/**
	 * Returns unique value of this element.
	 * @return Checksum.
	 */	
	@Override
	public long getChecksum() {
		return checksum;
	}

	//
	// private stuff
	//
	
	/**
	 * Checks whether pair of source and destination AS's fit into element definition.
	 * @param src Source AS value.
	 * @param dst Destination AS value.
	 * @param element Criteria element to be matched.
	 * @return List of traffic directions this field should be accepted for or empty.
	 */	
	private List<TrafficDirection> fitsElement(long src, long dst, AsCriteriaElement element) {
		List<TrafficDirection> directions = new ArrayList<TrafficDirection>();
		
		// Branch order matters. An element with no source list checks only the destination and
		// yields OUT. One with no destination list checks only the source and yields IN. Only an
		// element with both lists needs both to match, and then yields both directions.
		if (element.hasNoSource() && element.isInDestination(dst)) {
			directions.add(TrafficDirection.OUT);
		} else
		if (element.hasNoDestination() && element.isInSource(src)) {
			directions.add(TrafficDirection.IN);
		} else
		if (element.isInSource(src) && element.isInDestination(dst)) {
			directions.add(TrafficDirection.IN);
			directions.add(TrafficDirection.OUT);			
		}
		
		return directions;
	}
}
