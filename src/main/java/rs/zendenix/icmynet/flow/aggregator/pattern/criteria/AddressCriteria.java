package rs.zendenix.icmynet.flow.aggregator.pattern.criteria;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.model.netflow.structure.PatternCriteriaType;

/**
* Netflow address specific criteria element that filters on source and/or destination address value.
* Address criteria can specify which addresses can and can not be in source or destination address for
* any flow to be accepted. It can also specify whether match is bidirectional, if address appears as
* destination address it will be matched to source block and other way around. In such case flow
* matches this criteria for both inbound and outbound traffic.
* No addresses for source or destination means that any address will fit.
*/
public class AddressCriteria implements Criteria {
	private List<IPAddress> src_include = null;
	private List<IPAddress> src_exclude = null;
	private List<IPAddress> dst_include = null;
	private List<IPAddress> dst_exclude = null;
	private boolean bidirectional = true;
	private long checksum = 0;
	
	/**
	 * Constructor, initializes members.
	 */
	public AddressCriteria() {
		src_include = new ArrayList<IPAddress>();
		src_exclude = new ArrayList<IPAddress>();
		dst_include = new ArrayList<IPAddress>();
		dst_exclude = new ArrayList<IPAddress>();
	}
	
	/**
	 * Constructor, initializes AddressCriteria with proper value.
	 * @param value Criteria strings that can look like:
	 * xxx# yyy# u
	 * xxx# yyy# b
	 * 1.1.1.1/24#% # b
	 * xxx can be % (any), 1.1.1.1/24, !1.1.1.1/24;2.2.2.2/24
	 * yyy can be % (any), 1.1.1.1/24
	 * bidirection flag is b (bidirectional) or u (unidirectional)
	 */
	public AddressCriteria(String value) {
		this();
		initialize(value);
	}

	/**
	 * Initializes AddressCriteria with proper value.
	 * @param value Criteria strings that can look like:
	 * xxx# yyy# u
	 * xxx# yyy# b
	 * xx;yy# yy;xx#b
	 * 1.1.1.1/24#% # b
	 * xxx can be % (any), 1.1.1.1/24, !1.1.1.1/24;2.2.2.2/24
	 * yyy can be % (any), 1.1.1.1/24
	 * bidirection flag is b (bidirectional) or u (unidirectional)
	 */	
	@Override
	public void initialize(String value) throws IllegalArgumentException {
		// The checksum is taken from the raw string before spaces are removed. So "a#b#u" and "a#
		// b# u" parse the same but get different checksums.
		checksum = value.hashCode();
		
		String holder = new String (value);
		holder = holder.replace(" ", "");

		// Exactly three parts are required: source, destination and direction. Split drops
		// trailing empty parts, so "a#b#" fails here too.
		String [] core = holder.split("#");
		if (core.length!=3)
			throw new IllegalArgumentException("Malformed AddressCriteria value " + value);

		// A "%" leaves both lists empty, which addressFits treats as any address.
		if (!core[0].equals("%")) {
			String [] list = core[0].split(";");
			for (String cidr : list)
				if (cidr.startsWith("!")) {
					this.src_exclude.add(IPAddressFactory.createAddress(cidr.substring(1)));					
				} else {
					this.src_include.add(IPAddressFactory.createAddress(cidr));
				}
		}
		
		if (!core[1].equals("%")) {
			String [] list = core[1].split(";");
			for (String cidr : list)
				if (cidr.startsWith("!")) {
					this.dst_exclude.add(IPAddressFactory.createAddress(cidr.substring(1)));
				} else {
					this.dst_include.add(IPAddressFactory.createAddress(cidr));
				}			
		}
		
		// The direction letter is case-insensitive. Anything other than b or u is rejected.
		if (core[2].equalsIgnoreCase("b"))
			bidirectional = true;
		else if (core[2].equalsIgnoreCase("u"))
			bidirectional = false;
		else
			throw new IllegalArgumentException("AddressCriteria " + value + " missing direction");
	}
	
	/**
	 * Returns flag stating whether flow  accepted by criteria element.
	 * @param flow CFlow object to be filtered
	 * @return List of traffic directions or null if flow not accepted
	 */	
	@Override
	public List<TrafficDirection> accepts(CFlow flow) {
		// The IPv4 field is tried first. A flow with neither an IPv4 nor an IPv6 source, or
		// destination, is never accepted.
		byte [] otherHolder = flow.get(CFlowType.IPV4_SRC_ADDR.type());
		if (otherHolder==null) otherHolder = flow.get(CFlowType.IPV6_SRC_ADDR.type());
		if (otherHolder==null) return null;
		IPAddress src = IPAddressFactory.createAddress(otherHolder);

		otherHolder = flow.get(CFlowType.IPV4_DST_ADDR.type());
		if (otherHolder==null) otherHolder = flow.get(CFlowType.IPV6_DST_ADDR.type());
		if (otherHolder==null) return null;
		IPAddress dst = IPAddressFactory.createAddress(otherHolder);
	
		List<TrafficDirection> directions = new ArrayList<TrafficDirection>();
        // This is the reverse match: the flow's destination is tested against the source lists,
        // and its source against the destination lists. It yields IN only when the criteria is
        // bidirectional.
        if (addressFits(dst, src_include, src_exclude)
        		&&
        	addressFits(src, dst_include, dst_exclude)) {
        	if (bidirectional)
        		directions.add(TrafficDirection.IN);		
        }
        
        // A direct match yields OUT regardless of the bidirectional flag, so both IN and OUT can
        // be returned.
        if (addressFits(src, src_include, src_exclude)
        		&&
        	addressFits(dst, dst_include, dst_exclude)) {
    		directions.add(TrafficDirection.OUT);		
        }
        
        // Null, not an empty list, signals rejection to callers.
        if (directions.size()==0)
        	return null;
        
        return directions;
	}

	/**
	 * Used as index for storing chained filters, less value means higher priority.
	 * @return Lookup index.
	 */	
	@Override
	public int getPriority() {
		// Priority follows the declaration order of PatternCriteriaType, so reordering that enum
		// changes filter order.
		return PatternCriteriaType.ADDRESS.ordinal();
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
	//private methods
	//

	/**
	 * Checks if given address fits into inclusion list and not included in exclusion list.
	 * @param address Address to be checked. 
	 * @param included List of addresses that can but don't have to contain specified address 
	 * or zero length.
	 * @param excluded List of addresses that can't contain specified address.
	 * @return Flag stating whether an address fits.
	 */	
	
	private boolean addressFits(IPAddress address,
								List<IPAddress> included,
								List<IPAddress> excluded) {
        
		boolean fits = false;
		
        // An empty include list admits every address. Exclusion is applied afterwards, so an
        // address in both lists is rejected.
        if (included!=null && included.size()>0) {
	        for (IPAddress one : included)
	        	if (address.fitsInto(one)) {
	        		fits = true;
	        		break;
	        	}
        } else
			fits = true;
        
        if (!fits) return false;
        
        for (IPAddress other : excluded)
        	if (address.fitsInto(other))
        		return false;
        
        return true;
	}

}
