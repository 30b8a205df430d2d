package rs.zendenix.icmynet.flow.aggregator.pattern.criteria;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.structure.PatternCriteriaType;

/**
* Netflow IPV4/6 address specific criteria element that filters on next hop address value.
*/
public class NextHopCriteria implements Criteria {
	private List<IPAddress> elements = null;
	private boolean negate = false;
	private long checksum = 0;
	
	/**
	 * Constructor, initializes members.
	 */
	public NextHopCriteria() {
		elements = new ArrayList<IPAddress>();
	}
	
	/**
	 * Constructor, initializes NextHopCriteria with proper value.
	 * @param value Criteria strings, looks like one of:
	 * !a;b;c;d
	 * a;b;c;d
	 * 
	 * where a,b,c,d can be IPAddressBlock values
	 */
	public NextHopCriteria(String value) {
		this();
		initialize(value);
	}
	
	/**
	 * Initializes NextHopCriteria with proper value.
	 * @param value Criteria strings, looks like one of:
	 * !a;b;c;d
	 * a;b;c;d
	 * 
	 * where a,b,c,d can be IPAddressBlock values
	 */
	@Override
	public void initialize(String value) throws IllegalArgumentException {
		// The checksum comes from the raw value, before spaces are stripped.
		checksum = value.hashCode();
		
		String holder = new String (value);
		holder = holder.replace(" ", "");
		
		// A leading "!" inverts the result for every listed address.
		if (holder.startsWith("!")) {
			this.negate = true;
			holder = holder.substring(1);
		}
		
		// There is no "%" handling here; every entry goes to the address factory.
		String [] list = holder.split(";");
		for (String val : list) 
			elements.add(IPAddressFactory.createAddress(val));
	}
	
	/**
	 * Returns flag stating whether flow accepted by criteria element.
	 * @param flow CFlow object to be filtered
	 * @return List of traffic directions or null if flow not accepted
	 */	
	@Override
	public List<TrafficDirection> accepts(CFlow flow) {
		IPAddress nextHop = flow.getNextHop();
		// A flow without a next hop is rejected even under negation.
		if (nextHop==null) return null;
		
		for (IPAddress element : elements)
			if (element.contains(nextHop)) {
				if (negate)
					return null;
				List<TrafficDirection> direction = new ArrayList<TrafficDirection>();
				direction.add(TrafficDirection.IN);
				direction.add(TrafficDirection.OUT);
				return direction;
			}
		
		// When negated and no entry matched, the flow is accepted for both directions.
		if (negate) {
			List<TrafficDirection> direction = new ArrayList<TrafficDirection>();
			direction.add(TrafficDirection.IN);
			direction.add(TrafficDirection.OUT);
			return direction;
		}
		
		return null;
	}

	/**
	 * Used as index for storing chained filters, less value means higher priority.
	 * @return Lookup index.
	 */	
	@Override
	public int getPriority() {
		return PatternCriteriaType.NEXT_HOP.ordinal();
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
