package rs.zendenix.icmynet.flow.aggregator.pattern.criteria;

import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.pattern.criteria.element.ExporterCriteriaElement;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;
import rs.zendenix.icmynet.model.netflow.structure.PatternCriteriaType;

/**
* Netflow exporter based filter criteria.
* This criteria element can be used to only accept traffic coming from specific Netflow exporter, 
* with specific interfaces to input or output network elements. Source and destination exporter interfaces
* can be used to include or exclude direction of traffic. This criteria can be used to filter flows coming
* from specific WAN interface of Netflow exporter.
*/
public class ExporterCriteria implements Criteria {
	private List<ExporterCriteriaElement> elements = null;
	private boolean negate = false;
	private long checksum;
	
	/**
	 * Constructor, initializes members.
	 */
	public ExporterCriteria() {
		elements = new ArrayList<ExporterCriteriaElement>();
	}
	
	/**
	 * Constructor, initializes ExporterCriteria with proper value.
	 * @param value Criteria string in the form:
	 * a;b-c;d-e
	 *  or with negation
	 *  !a;c;d
	 * a is exporter IP address or % (any), b-c and d-e are in and out interface lists or ranges,
	 * % meaning any interface. Several such elements can be separated by '#'.
	 */
	public ExporterCriteria(String value) {
		this();
		initialize(value);
	}
	
	/**
	 * Initializes ExporterCriteria with proper value.
	 * @param value Criteria string in the form:
	 * a;b-c;d-e
	 *  or with negation
	 *  !a;c;d
	 * a is exporter IP address or % (any), b-c and d-e are in and out interface lists or ranges,
	 * % meaning any interface. Several such elements can be separated by '#'.
	 */
	@Override
	public void initialize(String value) throws IllegalArgumentException {
		// The checksum comes from the unmodified value, spaces included.
		checksum = value.hashCode();
		
		String holder = new String (value);
		holder = holder.replace(" ", "");
		
		// A leading "!" negates the whole criteria, across all '#'-separated elements.
		if (holder.startsWith("!")) {
			this.negate = true;
			holder = holder.substring(1);
		}
		
		String [] list = holder.split("#");
		for (String one : list) {
			ExporterCriteriaElement element = new ExporterCriteriaElement();
			
			// Each element is "exporter;in;out". Parts 1 and 2 are indexed directly, so all three
			// must be present, with % for any.
			String [] sublist = one.split(";");
			if (!sublist[0].equals("%")) {
				// The address may be a single host or a block; fitsElement accepts either equality
				// or containment.
				IPAddress address = IPAddressFactory.createAddress(sublist[0]);
				element.setExporter(address);
			}
			
			if (!sublist[1].equals("%")) {
				String [] subList = sublist[1].split(",");
				for (String inif : subList)
					try {
						// Inclusive ranges are expanded one value at a time: "3-5" adds interfaces
						// 3, 4 and 5.
						if (inif.contains("-")) {
							String [] range = inif.split("-");
							long start = Long.parseLong(range[0]);
							long end = Long.parseLong(range[1]);
							for (long val=start;val<=end;val++)
								element.addInInterface(val);						
						} else	
							element.addInInterface(Long.parseLong(inif));
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("Unable to parse a number in ExporterCriteria " + value);
					}					
			}
			if (!sublist[2].equals("%")) {
				String [] subList = sublist[2].split(",");
				for (String outif : subList)
					try {
						if (outif.contains("-")) {
							String [] range = outif.split("-");
							long start = Long.parseLong(range[0]);
							long end = Long.parseLong(range[1]);
							for (long val=start;val<=end;val++)
								element.addOutInterface(val);						
						} else						
							element.addOutInterface(Long.parseLong(outif));
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("Unable to parse a number in ExporterCriteria " + value);
					}						
			}						
			
			elements.add(element);
		}
	}
	
	/**
	 * Returns flag stating whether flow accepted by criteria element.
	 * @param flow CFlow object to be filtered
	 * @return List of traffic directions or null if flow not accepted
	 */	
	@Override
	public List<TrafficDirection> accepts(CFlow flow) {		
		IPAddress exporter = flow.getIpAddress();
		
		Long holder = flow.getLong(CFlowType.INPUT_SNMP.type());
		// Missing SNMP interface fields are matched as interface 0.
		long in = (holder==null)? 0 : holder;
		holder = flow.getLong(CFlowType.OUTPUT_SNMP.type());
		long out = (holder==null)? 0 : holder;
		
		// This holds only if initialize was never called; every flow is then rejected.
		if (elements.isEmpty()) return null;
		
		// The first element yielding a direction decides, and negation inverts that result.
		for (ExporterCriteriaElement element : elements) {
			List<TrafficDirection> directions = fitsElement(exporter, in, out, element);
	        if (directions.size()>0) {
	        	if (negate) return null;
	        	return directions;
	        }
		}
        
    	// Under negation, a flow that matched no element is accepted for both directions.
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
		return PatternCriteriaType.EXPORTER.ordinal();
	}

	/**
	 * Returns unique value of this element.
	 * @return Checksum.
	 */	
	@Override
	public long getChecksum() {
		return checksum;
	}
	
	/**
	 * Check if exporter and input/output SNMP field fits into criteria element.
	 * @param exporter IP address of exporter from flow.
	 * @param in Input interface number.
	 * @param out Output interface number.
	 * @param element Criteria element to be matched.
	 * @return List of TrafficDirection this flow should be accepted for or empty.
	 */	
	private List<TrafficDirection> fitsElement(IPAddress exporter, long in, long out, ExporterCriteriaElement element) {
		List<TrafficDirection> directions = new ArrayList<TrafficDirection>();
		
		// With an exporter set, the flow's exporter must equal it or lie within it; otherwise the
		// element yields nothing. The Object cast makes this call resolve to equals(Object) rather
		// than any narrower overload.
		if (element.getExporter()!=null
				&&
			(!((Object) element.getExporter()).equals(exporter)
				&&
			!element.getExporter().contains(exporter)))
			return directions;
		
		// The branches are checked in this order. With no interface lists, both directions are
		// accepted. With only an out list, a matching output interface gives OUT. With only an in
		// list, a matching input interface gives IN. With both lists, both interfaces must match
		// and both directions are given.
		if (element.noInInterfaces() && element.noOutInterfaces()) {
			directions.add(TrafficDirection.IN);
			directions.add(TrafficDirection.OUT);			
		} else 
		if (element.noInInterfaces() && element.isOutInterface(out)) {
			directions.add(TrafficDirection.OUT);
		} else 
		if (element.noOutInterfaces() && element.isInInterface(in)) {
			directions.add(TrafficDirection.IN);
		} else
		if (element.isInInterface(in) && element.isOutInterface(out)) {
			directions.add(TrafficDirection.IN);
			directions.add(TrafficDirection.OUT);
		}
		
		return directions;
	}		
}
