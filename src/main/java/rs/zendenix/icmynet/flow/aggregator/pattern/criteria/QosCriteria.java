package rs.zendenix.icmynet.flow.aggregator.pattern.criteria;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.model.netflow.structure.PatternCriteriaType;

/**
* Netflow QoS specific criteria, used to accept/reject only selected list of TOS/DSCP/EXP/IPP.
*/
public class QosCriteria implements Criteria {
	private List<Integer> tosValues = null;
	private boolean negate = false;
	private long checksum = 0;
	
	/**
	 * Constructor, initializes members.
	 */
	public QosCriteria() {
		tosValues = new ArrayList<Integer>();
	}
	
	/**
	 * Constructor, initializes QosCriteria with proper value.
	 * @param value Criteria strings, looks like one of:
	 * a,b,c-d;b,c,e
	 * !a,b;b
	 * 
	 * where either a is range, or b.
	 */
	public QosCriteria(String value) {
		this();
		initialize(value);
	}
	
	/**
	 * Initializes QosCriteria with proper value.
	 * @param value Criteria strings, looks like one of:
	 * a,b,c-d;b,c,e
	 * !a,b;b
	 * 
	 * where either a is range, or b.
	 */
	@Override
	public void initialize(String value) throws IllegalArgumentException {
		// The checksum comes from the raw value, before spaces are stripped.
		checksum = value.hashCode();
		
		String holder = new String (value);
		holder = holder.replace(" ", "");
		
		// A leading "!" inverts the match for the whole list.
		if (holder.startsWith("!")) {
			this.negate = true;
			holder = holder.substring(1);
		}
		
		// ';' and ',' both just separate values into one flat list, so "0,8;16" and "0;8;16" give
		// the same set. Ranges are inclusive: "8-10" adds 8, 9 and 10.
		String [] list = holder.split(";");
		for (String one : list) {
			String [] subList = one.split(",");
			for (String element : subList) 
				try {
					if (element.contains("-")) {
						String [] range = element.split("-");
						int start = Integer.parseInt(range[0]);
						int end = Integer.parseInt(range[1]);						
						for (int val=start;val<=end;val++)
							tosValues.add(val);
					} else
						tosValues.add(Integer.parseInt(element));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Unable to parse a number in QosCriteria " + value);
				}
		}
	}
	
	/**
	 * Returns flag stating whether flow  accepted by criteria element.
	 * @param flow CFlow object to be filtered
	 * @return List of traffic directions or null if flow not accepted
	 */	
	@Override
	public List<TrafficDirection> accepts(CFlow flow) {
		// Only the SRC_TOS field is consulted. A flow without it is rejected even under negation.
		Integer tos = flow.getInt(CFlowType.SRC_TOS.type());
		if (tos==null) return null;
		
		List<TrafficDirection> directions = new ArrayList<TrafficDirection>();
		directions.add(TrafficDirection.IN);
		directions.add(TrafficDirection.OUT);
		
		// contains compares boxed Integers by value, so duplicates from overlapping ranges do not
		// change the result.
		if (tosValues.contains(tos)) {
			if (negate)
				return null;
			else
				return directions;
		} else {
			// When negated and the value is not listed, the flow is accepted for both directions.
			if (negate)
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
		return PatternCriteriaType.QOS.ordinal();
	}
	
	/**
	 * Returns unique value of this element.
	 * @return Checksum.
	 */	
	@Override
	public long getChecksum() {
		return checksum;
	}
}
