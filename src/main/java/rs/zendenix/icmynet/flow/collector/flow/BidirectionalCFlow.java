/*
 * Holds one flow record together with the records paired with it. The wrapped record is kept as
 * the first initiating flow, more initiating records can be appended, and addRespondingFlow copies
 * another instance's initiating records into the responding list. Accessors read addresses, ports
 * and times from the wrapped record, falling back across alternative field types. finalizeFlow
 * stores the epoch and tags, then setMyCSVrepresentation aggregates both lists into the RawDataCSV
 * and a String row, and only after that are both lists cleared. Each instance takes a sequential
 * number from a class-wide counter shared by all threads.
 */
package rs.zendenix.icmynet.flow.collector.flow;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.elastic.ElasticEntropyIndicesConstants;
import rs.zendenix.icmynet.flow.ServiceController;

/**
 * Instances of this class represent Collector's Flows after the flow pairing (direction recognition) stage
 * Serves as a base class for the upcoming analysis and export to CSV.<br>
 * Structure of the instance is defined via ordered list of the instances of {@link CFlow} class that participate in bidirectional flow. 
 */
public class BidirectionalCFlow extends CFlow implements BidirectionalFlow {

	/**
	 * Next number to hand out, starting at 1; it is shared by every instance and only changed
	 * inside the class-level lock in the constructor.
	 */
	private static int instanceCounter = 1;
	private static Logger logger = Logger.getLogger(BidirectionalCFlow.class);
	
	/**
	 * Stays at this default until setRespondingFlow records the result of pairing; it is copied
	 * into the CSV data at finalization.
	 */
	BidirectionalFlow.PairingCondition pairingCondition = BidirectionalFlow.PairingCondition.UNIDIREKCIONI;
	int instanceNo;
	/**
	 * Index 0 is always this instance itself, added by the constructor, so the wrapped record's
	 * own counters take part in every sum over this list.
	 */
	List<CFlow> initiatingFlows = new ArrayList<CFlow>();
	/**
	 * Filled only through addRespondingFlow, which appends the initiating records of the partner
	 * flow, so its order follows the order in which partners were added.
	 */
	List<CFlow> respondingFlows = new ArrayList<CFlow>();
	
	public BidirectionalFlow.PairingCondition getPairingCondition() {
		return this.pairingCondition;
	}

	/**
	 * Wall-clock creation time; it is final, while the modified time moves forward on each add
	 * call.
	 */
	private final double timeCreatedMillis = System.currentTimeMillis();
	private double timeModifiedMillis = System.currentTimeMillis();
	private List<String> flowTags;
	/**
	 * Long.MIN_VALUE marks "not finalized yet"; finalizeFlow overwrites this and epochTime.
	 */
	private long epochId = Long.MIN_VALUE;
	private long epochTime = Long.MIN_VALUE;
	/**
	 * Stays null until finalizeFlow builds the row.
	 */
	private String[] myCSVrepresentation = null;
	private RawDataCSV flowCSV;
	
	public int getInstanceNo() {
		return instanceNo;
	}
	
	public double getTimeCreatedMillis() {
		return timeCreatedMillis;
	}

	public double getTimeModifiedMillis() {
		return timeModifiedMillis;
	}

	public long getEpochId(){
		return this.epochId;
	}
	
	/**
	 * Tags assigned to the flow when it was finalized.
	 */
	public List<String> getFlowTags(){
		return this.flowTags;		
	}
	
	public long getEpochTime(){
		return this.epochTime;
	}
	
	public RawDataCSV getFlowCSV(){
		return this.flowCSV;
	}
	
	public void setFlowCSV(RawDataCSV flowCSV){
		this.flowCSV = flowCSV;
	}
	
	
	public BidirectionalCFlow(CFlow originalFlow){
		// The superclass builds this instance from the given record, so all field lookups through
		// super.getField read that record's data.
		super(originalFlow);
		// The lock on the class object makes the read and increment one step, so two flows built
		// at once on different threads cannot get the same number.
		synchronized (BidirectionalCFlow.class) {
			this.instanceNo = instanceCounter++;
		}
		// The two field initializers call currentTimeMillis separately and can differ by a
		// millisecond; this makes both times start equal.
		this.timeModifiedMillis = this.timeCreatedMillis;
		// Registering itself as the first initiating flow is what lets another instance's
		// addRespondingFlow pick this record up and lets the byte, packet and flow sums include
		// it.
		this.initiatingFlows.add(this);
		this.flowCSV = new RawDataCSV();
	}

	public CFlow getInitiatingFlow(int index){
		// An index at or past the list size gives null instead of an exception; after finalizeFlow
		// the list is empty, so every such index gives null.
		return index<this.initiatingFlows.size() ? initiatingFlows.get(index)  : null;
	}
	
	public CFlow getRespondingFlow(int index){
		return index<this.respondingFlows.size() ? respondingFlows.get(index)  : null;
	}
	
	/**
	 * Display human readable IP address of the exporter that introduced initial flow of the bidirectional flow.
	 */
	public String getInitiatorExpoterAddressAsString(){
		byte[] value = this.getExporterAddress();
		// A missing exporter address gives null rather than an exception.
		if(Objects.isNull(value))
			return null;
		try {
			// getByAddress accepts only 4 or 16 bytes; any other length raises
			// UnknownHostException, which is turned into null below.
			InetAddress address = InetAddress.getByAddress(value);
			return address.getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}
	
	/**
	 * Display human readable IP address of the exporter that introduced pairing flow of the bidirectional flow.
	 */
	public String getRespondingFlowExpoterAddressAsString(){
		// Only the first responding record is consulted; an empty list or a null first entry gives
		// null.
		byte[] value = !respondingFlows.isEmpty() && Objects.nonNull(respondingFlows.get(0)) ?
				respondingFlows.get(0).getExporterAddress() : null;
		if(Objects.isNull(value))
			return null;
		try {
			InetAddress address = InetAddress.getByAddress(value);
			return address.getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public boolean nonNullSourceIPv4Address() {
		CFlowField addressField =  super.getField(CFlowType.IPV4_SRC_ADDR.type());
		byte[] value = Objects.nonNull(addressField) ? addressField.getValue() : null;
		// True only for a present field whose value is exactly 4 bytes; a 16-byte IPv6 value gives
		// false.
		return !Objects.isNull(value) && value.length == 4;
	}
	
	/**
	 * Value as a byte array.
	 */
	public CFlowField getSourceIPv4Address() {
		return super.getField(CFlowType.IPV4_SRC_ADDR.type());
	}
	
	/**
	 * Display human readable [byte][byte][byte][byte] style IP address for initial pairing flow.
	 * Only the length of the address is checked.
	 */
	public String getSourceIPv4AddressAsString(){
		CFlowField addressField = this.getSourceIPv4Address();
		byte [] value = Objects.nonNull(addressField) ? addressField.getValue() : null;
		if(!Objects.isNull(value) && value.length == 4){ 
			int temp =  value[0]&0xff;
			StringBuilder address = new StringBuilder();
			address.append(temp);
			for(int i = 1;i < 4; ++i){
				temp = value[i]&0xff;
				address.append('.').append(temp);
			}
			return address.toString();
		}
		else
			return null;
	}
	
	public CFlowField getSourcePort() {
		return super.getField(CFlowType.L4_SRC_PORT.type());
	}
	
	public Integer getSourcePortAsInteger(){
		CFlowField sourcePort = this.getSourcePort();
		// Null when the field is absent, so callers must not unbox the result blindly.
		return Objects.nonNull(sourcePort) ? (Integer)sourcePort.getValueAsInteger() : null;
	}
	/**
	 * Value as a byte array.
	 */
	public CFlowField getDestinationIPv4Address() {
		return super.getField(CFlowType.IPV4_DST_ADDR.type());
	}
	
	/**
	 * Display human readable [byte][byte][byte][byte] style IP address for responding pairing flow.
	 * Only the length of the address is checked.
	 */
	public String getDestinationIPv4AddressAsString(){
		CFlowField addressField = this.getDestinationIPv4Address();
		byte [] value = Objects.nonNull(addressField) ? addressField.getValue() : null;
		if(!Objects.isNull(value) && value.length == 4){ 
			int temp =  value[0]&0xff;
			StringBuilder address = new StringBuilder();
			address.append(temp);
			for(int i = 1;i < 4; ++i){
				temp = value[i]&0xff;
				address.append('.').append(temp);
			}
			return address.toString();
		}
		else
			return null;
	}
	
	public CFlowField getDestinationPort() {
		return super.getField(CFlowType.L4_DST_PORT.type());
	}
	
	public Integer getDestinationPortAsInteger(){
		CFlowField destinationPort =  this.getDestinationPort();
		return Objects.nonNull(destinationPort) ? (Integer)destinationPort.getValueAsInteger() : null;
	}
	
	/**
	 * Fills up the {@link BidirectionalCFlow#flowCSV} with the values of the paired flows.
	 * Clears the collections of initiating and responding flows in order to allow garbage collection.
	 */
	public void finalizeFlow(long epochId, long epochTime, List<String> flowTags){
		// Epoch, time and tags are stored before the row is built; the row itself reads only the
		// flow lists and fields.
		this.epochId = epochId;
		this.epochTime = epochTime;
		this.flowTags = flowTags;
		// Must come before clearAllCollections because it reads both flow lists, including the
		// last initiating and responding records. It expects at least one initiating record, which
		// the constructor provides until the lists are cleared.
		setMyCSVrepresentation();
		// After this, getInitiatingFlowsNum and getRespondingFlowsNum return 0 and isBidirectional
		// returns false, so these reflect the pairing only before finalization.
		this.clearAllCollections();
		logger.debug("Finlized to: " + Arrays.toString(myCSVrepresentation));
	}
	
	/**
	 * Clears the collections of initiating and responding flows.
	 */
	private void clearAllCollections(){
		this.initiatingFlows.clear();
		this.respondingFlows.clear();
	}
	
	/**
	 * Value as a byte array.
	 */
	public CFlowField getSourceIPv6Address() {
		return super.getField(CFlowType.IPV6_SRC_ADDR.type());
	}
	
	/**
	 * Provides unified textual representation of IPv6 address.
	 */
	public String getSourceIPv6AddressAsString() {
		CFlowField addressField = this.getSourceIPv6Address();
		// Unlike the IPv4 variants, a missing field yields fixed placeholder text instead of null.
		if(Objects.nonNull(addressField))
			return IPAddressFactory.createAddress(addressField.getValue()).toString();
		else
			return "IPv6 address is null";			
	}
	/**
	 * Value as a byte array.
	 */
	public CFlowField getDestinationIPv6Address() {
		return super.getField(CFlowType.IPV6_DST_ADDR.type());
	}
	
	/**
	 * Provides unified textual representation of IPv6 address.
	 */
	public String getDestinationIPv6AddressAsString(){
		CFlowField addressField = this.getDestinationIPv6Address();
		if(Objects.nonNull(addressField))
			return IPAddressFactory.createAddress(addressField.getValue()).toString();
		else
			return "IPv6 address is null";			
	}
	
	/**
	 * Sets up the responding flow/pair and updates the time modified.
	 * @param cFlow actual pairing flow
	 * @param pairingCondition resulting pairing condition for the 2 flows received
	 */
	public void setRespondingFlow(CFlow cFlow, BidirectionalFlow.PairingCondition pairingCondition) {
		// A null condition is stored as UNKNOWN, so the field never becomes null through this
		// path.
		this.pairingCondition = (Objects.nonNull(pairingCondition) ? pairingCondition : PairingCondition.UNKNOWN);
		this.addRespondingFlow(cFlow);
	}

	public void addRespondingFlow(CFlow cFlow) {
		// Pairing counts as a modification, so the modified time moves forward even if the partner
		// contributes no records.
		this.timeModifiedMillis = System.currentTimeMillis();
		// The argument must be a BidirectionalCFlow or the cast throws ClassCastException; plain
		// CFlow records cannot be passed here.
		BidirectionalCFlow bFlow = (BidirectionalCFlow)cFlow;
		// The partner's initiating records are copied, not the partner itself. A partner that
		// already absorbed two extra initiating records adds three entries here, while a partner
		// that was already finalized has an empty list and adds nothing.
		for(int i = 0; i < bFlow.getInitiatingFlowsNum(); ++i){
			this.respondingFlows.add(bFlow.getInitiatingFlow(i));
		}
				
	}	
	
	
	public void addInitiatingFlow(CFlow cFlow) {
		this.timeModifiedMillis = System.currentTimeMillis();
		this.initiatingFlows.add(cFlow);
	}

	public CFlowField getStartField() {
		// FLOW_START_MILLIS wins when present; FIRST_SWITCHED is returned as stored, without the
		// relative-time offset that setMyCSVrepresentation adds.
		CFlowField field =  getField(CFlowType.FLOW_START_MILLIS.type());
		if(field == null)
			field =  getField(CFlowType.FIRST_SWITCHED.type());
		return field;
	}

	public CFlowField getEndField() {
		// Tried in order FLOW_END_MILLIS, LAST_SWITCHED, then NF_F_EVENT_TIME_MSEC; null when none
		// is present.
		CFlowField field =  getField(CFlowType.FLOW_END_MILLIS.type());
		if(field == null)
			field =  getField(CFlowType.LAST_SWITCHED.type());
		if(field == null)
			field =  getField(CFlowType.NF_F_EVENT_TIME_MSEC.type());
		return field;
	}	
	/**
	 * Number or initiating flows for bidirectional flow
	 */
	public Integer getInitiatingFlowsNum() {
		if(Objects.nonNull(initiatingFlows))
			return initiatingFlows.size();
		else
			return 0;
	}

	/**
	 * Number or responding flows for bidirectional flow
	 */
	public Integer getRespondingFlowsNum() {
		if(Objects.nonNull(respondingFlows))
			return respondingFlows.size();
		else
			return 0;
	}


	/**
	 * @return true if response flow has at least one pairing flow, false otherwise
	 */
	public boolean isBidirectional() {
		return Objects.nonNull(respondingFlows) && !respondingFlows.isEmpty();
	}
	
	@Override
	public String toString() {
		// getStartField and getEndField are each called twice here; "NULL" stands in when the
		// field is missing.
		String startField = Objects.isNull(this.getStartField()) ? "NULL"
				: this.getStartField().getValueAsLong().toString();
		String endField = Objects.isNull(this.getEndField()) ? "NULL"
				: this.getEndField().getValueAsLong().toString();
		// The partner shown is the first responding record; without one, all pair parts print as
		// "NULL".
		CFlow myPair = !respondingFlows.isEmpty() && Objects.nonNull(respondingFlows.get(0)) ? 
				respondingFlows.get(0) : null;
				
		// The partner's start follows the same FLOW_START_MILLIS then FIRST_SWITCHED order as
		// getStartField, reading raw values through getLong.
		String myPairStart = Objects.isNull(myPair) ? "NULL"
				: "" + ((Objects.nonNull(myPair.getLong(CFlowType.FLOW_START_MILLIS.type())) ?
						myPair.getLong(CFlowType.FLOW_START_MILLIS.type()) :
							(Objects.nonNull(myPair.getLong(CFlowType.FIRST_SWITCHED.type())) ?
									myPair.getLong(CFlowType.FIRST_SWITCHED.type()) :
										"NULL")));
		String myPairEnd = Objects.isNull(myPair) ? "NULL"
				: "" + ((Objects.nonNull(myPair.getLong(CFlowType.FLOW_END_MILLIS.type())) ?
						myPair.getLong(CFlowType.FLOW_END_MILLIS.type()) :
							(Objects.nonNull(myPair.getLong(CFlowType.LAST_SWITCHED.type())) ?
									myPair.getLong(CFlowType.LAST_SWITCHED.type()) :
										(Objects.nonNull(myPair.getLong(CFlowType.NF_F_EVENT_TIME_MSEC.type())) ?
												myPair.getLong(CFlowType.NF_F_EVENT_TIME_MSEC.type()) :
													"NULL"))));
		String myPairSource = "NULL";
		String myPairDestination = "NULL";
		if(Objects.nonNull(myPair)){
			CFlowField sourceAddress = myPair.getField(CFlowType.IPV4_SRC_ADDR.type());
			byte [] value = Objects.nonNull(sourceAddress) ? sourceAddress.getValue() : null;
			// Same unsigned dotted form as getSourceIPv4AddressAsString; a non-4-byte source
			// leaves "NULL", but a port can still be appended, giving "NULL:443".
			if(Objects.nonNull(value) && value.length == 4){ 
				int temp =  value[0]&0xff;
				myPairSource =  ""+temp;
				for(int i = 1;i < 4; ++i){
					temp = value[i]&0xff;
					myPairSource+= "." + temp;
				}
			}
			CFlowField sourcePort = myPair.getField(CFlowType.L4_SRC_PORT.type());
			myPairSource =  Objects.isNull(sourcePort) ? myPairSource
					: (myPairSource+":" + sourcePort.getValueAsInteger());
			
			
			CFlowField destinationAddress = myPair.getField(CFlowType.IPV4_DST_ADDR.type());
			byte [] valueDestination = Objects.nonNull(destinationAddress) ? destinationAddress.getValue() : null;
			if(Objects.nonNull(valueDestination) && valueDestination.length == 4){ 
				int temp =  valueDestination[0]&0xff;
				myPairDestination =  ""+temp;
				for(int i = 1;i < 4; ++i){
					temp = valueDestination[i]&0xff;
					myPairDestination+= "." + temp;
				}
				 
			}
			CFlowField destinationPort = myPair.getField(CFlowType.L4_DST_PORT.type());
			myPairDestination =  Objects.isNull(destinationPort) ? myPairDestination
					: (myPairDestination+":" + destinationPort.getValueAsInteger());
			
		}
		String myPairString = myPairStart+"-" + myPairEnd +" " +
				myPairSource + " " + myPairDestination;
		// The result is two lines: this flow on the first, and the partner after a newline and tab
		// on the second.
		return "BidirectionalFlow " + startField + "-" + endField + " "
				+ this.getSourceIPv4AddressAsString() + ":" + this.getSourcePortAsInteger() + " "
				+ this.getDestinationIPv4AddressAsString() 
				+ ":" + this.getDestinationPortAsInteger() + "\n\t" + myPairString;
	}
	
		
	public String [] getMyCSVrepresentation(){
		return this.myCSVrepresentation;
	}
	
	/**
	 * Fills {@link BidirectionalCFlow#flowCSV} with the values collected from the initiating and responding flows:
	 * timestamps, addresses, ports, protocol, byte, packet and flow counters, next hops, TCP flags, TOS,
	 * SNMP interfaces, AS numbers and exporter data.
	 */
	private void setMyCSVrepresentation() {
		
		// The positions in this array decide which field fills the start, end, address, port,
		// protocol and AS slots below; only indexes 0 to 6, 22 and 23 are read directly.
		final CFlowType [] types = CFlowType.getTypesForCSVFile();
		CFlowField cFlowField;
		// IPv4 is the default; it becomes IPv6 only when the source or destination address falls
		// back to its IPv6 field.
		flowCSV.setIpVersion(ElasticEntropyIndicesConstants.IPversion.IPv4);
		// A SAMPLING_INTERVAL field on the wrapped record is the only thing that marks the flow as
		// sFlow-exported.
		if(this.getLong(CFlowType.SAMPLING_INTERVAL.type()) != null)		
			flowCSV.setExportedBy(ElasticEntropyIndicesConstants.exportedBy.sflow);
		else
			flowCSV.setExportedBy(ElasticEntropyIndicesConstants.exportedBy.netflow);

		Long startTimeMillis = null, endTimeMillis = null;
		
		// The end time, TCP flags and SNMP interfaces come from the last record of each list,
		// while addresses, ports, TOS and AS numbers come from the wrapped record.
		CFlow lastInitiatingCFlow = this.getInitiatingFlow((this.initiatingFlows.size()-1));
		CFlow lastRespondingFlow = respondingFlows.isEmpty() ? null : respondingFlows.get(this.respondingFlows.size()-1); 

		cFlowField =  super.getField(types[0].type());
		if(Objects.nonNull(cFlowField)){
			startTimeMillis = cFlowField.getValueAsLong(); 
			flowCSV.setStartTimeMillis(startTimeMillis); 
		}
		else if(Objects.nonNull(super.getField(CFlowType.FIRST_SWITCHED.type()))){
			cFlowField =  super.getField(CFlowType.FIRST_SWITCHED.type());
			// FIRST_SWITCHED is shifted by this record's relative-time offset: a value of 5000
			// with an offset of 1,700,000,000,000 gives 1,700,000,005,000.
			startTimeMillis = cFlowField.getValueAsLong() + this.getRelativeTime(); 
			flowCSV.setStartTimeMillis(startTimeMillis); 
		}
		else{
			// With no start field at all, the current time is used; the two currentTimeMillis
			// calls may differ slightly.
			startTimeMillis = System.currentTimeMillis();
			flowCSV.setStartTimeMillis(System.currentTimeMillis()); 
		}
		
		// A paired flow ends when its last responding record ends; an unpaired flow uses its last
		// initiating record.
		if(Objects.nonNull(lastRespondingFlow)){
			cFlowField = lastRespondingFlow.getField(types[1].type());
			if(Objects.nonNull(cFlowField)){
				endTimeMillis = cFlowField.getValueAsLong();
				flowCSV.setEndTimeMillis(endTimeMillis); 
			}
			else if(Objects.nonNull(lastRespondingFlow.getField(CFlowType.NF_F_EVENT_TIME_MSEC.type()))){
				cFlowField = lastRespondingFlow.getField(CFlowType.NF_F_EVENT_TIME_MSEC.type());
				endTimeMillis = cFlowField.getValueAsLong();
				flowCSV.setEndTimeMillis(endTimeMillis); 
			}
			else if(Objects.nonNull(lastRespondingFlow.getField(CFlowType.LAST_SWITCHED.type()))){
				cFlowField =  lastRespondingFlow.getField(CFlowType.LAST_SWITCHED.type());
				endTimeMillis = cFlowField.getValueAsLong() + lastRespondingFlow.getRelativeTime();
				flowCSV.setEndTimeMillis(endTimeMillis); 
			}
			else{
				// With no end field, end equals start, so the duration computed below is 0.
				endTimeMillis = flowCSV.getStartTimeMillis();
				flowCSV.setEndTimeMillis(flowCSV.getStartTimeMillis());
			}
		}
		else{
			cFlowField = lastInitiatingCFlow.getField(types[1].type());
			if(Objects.nonNull(cFlowField)){
				endTimeMillis = cFlowField.getValueAsLong();
				flowCSV.setEndTimeMillis(endTimeMillis); 
			}
			else if(Objects.nonNull(lastInitiatingCFlow.getField(CFlowType.NF_F_EVENT_TIME_MSEC.type()))){
				cFlowField = lastInitiatingCFlow.getField(CFlowType.NF_F_EVENT_TIME_MSEC.type());
				endTimeMillis = cFlowField.getValueAsLong();
				flowCSV.setEndTimeMillis(endTimeMillis); 
			}
			else if(Objects.nonNull(lastInitiatingCFlow.getField(CFlowType.LAST_SWITCHED.type()))){
				cFlowField = lastInitiatingCFlow.getField(CFlowType.LAST_SWITCHED.type());
				endTimeMillis = cFlowField.getValueAsLong() + lastInitiatingCFlow.getRelativeTime();
				flowCSV.setEndTimeMillis(endTimeMillis); 
			}
			else{
				endTimeMillis = flowCSV.getStartTimeMillis();
				flowCSV.setEndTimeMillis(flowCSV.getStartTimeMillis());
			}
		}

		// fill the data for TEST behavior
		if(ServiceController.get().getIsTesting()){
			// Test mode moves the window so it ends now but keeps its length: start 1000 and end
			// 4000 become now minus 3000 and now. The duration below still uses the original
			// values.
			flowCSV.setStartTimeMillis(System.currentTimeMillis() - endTimeMillis + startTimeMillis); 
			flowCSV.setEndTimeMillis(System.currentTimeMillis());
		}
		
		cFlowField =  super.getField(types[2].type());
		if(Objects.nonNull(cFlowField)){
			byte[] fieldValue = cFlowField.getValue();
			flowCSV.setSrcIp(fieldValue); 
			flowCSV.setSrcIpV4(true);
		}
		else{
			// The IPv6 source is used only when no value exists at the IPv4 slot, and it switches
			// the row's IP version to IPv6.
			cFlowField =  super.getField(CFlowType.IPV6_SRC_ADDR.type());
			if(Objects.nonNull(cFlowField)){
				flowCSV.setSrcIp(cFlowField.getValue());
				flowCSV.setSrcIpV4(false);
				flowCSV.setIpVersion(ElasticEntropyIndicesConstants.IPversion.IPv6);
			}
		}
					
		cFlowField =  super.getField(types[3].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setSrcPortL4(fieldValue); 
		}
		
		cFlowField = super.getField(types[4].type());	
		if(Objects.nonNull(cFlowField)){
			byte[] fieldValue = cFlowField.getValue();
			flowCSV.setDstIp(fieldValue); 
			flowCSV.setDstIpV4(true);
		}
		else{
			cFlowField =  super.getField(CFlowType.IPV6_DST_ADDR.type());
			if(Objects.nonNull(cFlowField)){
				flowCSV.setDstIp(cFlowField.getValue());
				flowCSV.setDstIpV4(false);
				flowCSV.setIpVersion(ElasticEntropyIndicesConstants.IPversion.IPv6);
			}
		}
		
		cFlowField =  super.getField(types[5].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setDstPortL4(fieldValue); 
		}

		cFlowField = super.getField(types[6].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setProtocol(fieldValue); 
		}
		
		if(Objects.nonNull(startTimeMillis) && Objects.nonNull(endTimeMillis)){
			// The absolute difference keeps the duration non-negative even when the end record
			// reports an earlier time than the start, e.g. start 4000 and end 1000 give 3000.
			double duration = Math.abs(endTimeMillis - startTimeMillis);
			flowCSV.setDuration(duration);
		}
		
		
		long srcBytes = 0;
		// Each record adds IN_BYTES, or OUT_BYTES when IN_BYTES is absent, and never both. A
		// record with neither adds 0, so records with IN_BYTES 100 and OUT_BYTES 50 only sum to
		// 150.
		for(CFlow initiatingFlow:initiatingFlows){
			cFlowField = initiatingFlow.getField(CFlowType.IN_BYTES.type());
			if(Objects.isNull(cFlowField))
				cFlowField = initiatingFlow.getField(CFlowType.OUT_BYTES.type());	
			if(Objects.nonNull(cFlowField)){
				Long fieldValue =  cFlowField.getValueAsLong();
				srcBytes += fieldValue;
			}
		}
		flowCSV.setSrcBytes(srcBytes); 
		
		long srcPackets = 0;		
		for(CFlow initiatingFlow:initiatingFlows){
			cFlowField = initiatingFlow.getField(CFlowType.IN_PKTS.type());
			if(Objects.isNull(cFlowField))
				cFlowField = initiatingFlow.getField(CFlowType.OUT_PKTS.type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				srcPackets += fieldValue;
			}
		}
		
		flowCSV.setSrcPackets(srcPackets); 
		
		// Destination bytes and packets are set only when a first responding record exists;
		// otherwise flowCSV keeps whatever it held for them.
		if(!respondingFlows.isEmpty() && Objects.nonNull(respondingFlows.get(0))){
			
			long dstBytes = 0;		
			for(CFlow respondingFlow:respondingFlows){
				cFlowField = respondingFlow.getField(CFlowType.IN_BYTES.type());
				if(Objects.isNull(cFlowField))
					cFlowField = respondingFlow.getField(CFlowType.OUT_BYTES.type());
				if(Objects.nonNull(cFlowField)){
					Long fieldValue = cFlowField.getValueAsLong();
					dstBytes += fieldValue;
				}
			}
			
			flowCSV.setDstBytes(dstBytes); 
						
			long dstPackets = 0;		
			for(CFlow respondingFlow:respondingFlows){
				cFlowField = respondingFlow.getField(CFlowType.IN_PKTS.type());
				if(Objects.isNull(cFlowField))
					cFlowField = respondingFlow.getField(CFlowType.OUT_PKTS.type());
				if(Objects.nonNull(cFlowField)){
					Long fieldValue = cFlowField.getValueAsLong();
					dstPackets += fieldValue;
				}
			}
			
			flowCSV.setDstPackets(dstPackets); 
		}
		
		// The source next hop comes from the wrapped record, preferring IPv4; the destination next
		// hop comes from the first responding record, not the last.
		cFlowField = super.getField(CFlowType.IPV4_NEXT_HOP.type());
		if(Objects.nonNull(cFlowField)){
			byte[] fieldValue = cFlowField.getValue();
			flowCSV.setSrcNextHopIp(fieldValue);
			flowCSV.setSrcNextHopIpV4(true);
		}
		else if(Objects.nonNull(super.getField(CFlowType.IPV6_NEXT_HOP.type()))){
			cFlowField =  super.getField(CFlowType.IPV6_NEXT_HOP.type());
			byte[] fieldValue = cFlowField.getValue();
			flowCSV.setSrcNextHopIp(fieldValue); 
			flowCSV.setSrcNextHopIpV4(false);
		}
		
		
		if(!respondingFlows.isEmpty() && Objects.nonNull(respondingFlows.get(0))){
			cFlowField =  respondingFlows.get(0).getField(CFlowType.IPV4_NEXT_HOP.type());
			if(Objects.nonNull(cFlowField)){
				byte[] fieldValue = cFlowField.getValue();
				flowCSV.setDstNextHopIp(fieldValue); 
				flowCSV.setDstNextHopIpV4(true);
			}
			else if(Objects.nonNull(respondingFlows.get(0).getField(CFlowType.IPV6_NEXT_HOP.type()))){
				cFlowField =  respondingFlows.get(0).getField(CFlowType.IPV6_NEXT_HOP.type());
				byte[] fieldValue = cFlowField.getValue();
				flowCSV.setDstNextHopIp(fieldValue); 
				flowCSV.setDstNextHopIpV4(false);
			}
		}

		// Flags and SNMP interfaces below are taken from the last record of each side, matching
		// the records used for the end time.
		cFlowField = lastInitiatingCFlow.getField(CFlowType.TCP_FLAGS.type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setSrcFlags(fieldValue); 
		}
		
		if(Objects.nonNull(lastRespondingFlow)){
			cFlowField = lastRespondingFlow.getField(CFlowType.TCP_FLAGS.type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				flowCSV.setDstFlags(fieldValue); 
			}
		}
		
		// Both TOS values come from the wrapped record, even when a responding record exists.
		cFlowField = super.getField(CFlowType.SRC_TOS.type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setSrcTOS(fieldValue); 
		}
		
		cFlowField = super.getField(CFlowType.DST_TOS.type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setDstTOS(fieldValue); 
		}
		
		cFlowField = lastInitiatingCFlow.getField(CFlowType.INPUT_SNMP.type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setSrcInterfaceIn(fieldValue); 
		}
		
		cFlowField = lastInitiatingCFlow.getField(CFlowType.OUTPUT_SNMP.type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setSrcInterfaceOut(fieldValue); 
		}
		
		if(Objects.nonNull(lastRespondingFlow)){
			cFlowField = lastRespondingFlow.getField(CFlowType.INPUT_SNMP.type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				flowCSV.setDstInterfaceIn(fieldValue); 
			}
		
			cFlowField = lastRespondingFlow.getField(CFlowType.OUTPUT_SNMP.type());
			if(Objects.nonNull(cFlowField)){
				Long fieldValue = cFlowField.getValueAsLong();
				flowCSV.setDstInterfaceOut(fieldValue); 
			}
		}
		
		cFlowField = super.getField(types[22].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setSrcAS(fieldValue); 
		}
		
		cFlowField = super.getField(types[23].type());
		if(Objects.nonNull(cFlowField)){
			Long fieldValue = cFlowField.getValueAsLong();
			flowCSV.setDstAS(fieldValue); 
		}		
		
		flowCSV.setInitiatorExporterAddressV4(true);
		// The address is stored as the raw bytes returned by getExporterAddress.
		flowCSV.setInitiatorExporterAddress(getExporterAddress()); //initiator exporter address value as a byte array
		
// ------------------ from here on other information ----------------

		if(Objects.nonNull(super.getField(types[0].type()))){
			cFlowField =  super.getField(types[0].type()); 
			flowCSV.setStartTimeMillisSwitched(cFlowField.getValueAsLong()); 
			flowCSV.setStartTimeMillisType(types[0]);
		}
		else if(Objects.nonNull(super.getField(CFlowType.FIRST_SWITCHED.type()))){ 
			cFlowField =  super.getField(CFlowType.FIRST_SWITCHED.type());
			Long startTimeMillisFirst = cFlowField.getValueAsLong() + super.getRelativeTime(); 
			flowCSV.setStartTimeMillisSwitched(startTimeMillisFirst); 
			flowCSV.setStartTimeMillisType(CFlowType.FIRST_SWITCHED);
		}
		else
			flowCSV.setStartTimeMillisSwitched(-1L); 
		
		if(Objects.nonNull(super.getField(types[1].type()))){
			cFlowField = super.getField(types[1].type());
			flowCSV.setEndTimeMillisSwitched(cFlowField.getValueAsLong());
			flowCSV.setEndTimeMillisType(types[1]);
		}
		else if(Objects.nonNull(super.getField(CFlowType.LAST_SWITCHED.type()))){
			cFlowField =  super.getField(CFlowType.LAST_SWITCHED.type());
			Long fieldValue = cFlowField.getValueAsLong();
			Long endTimeMillisFirst = fieldValue + this.getRelativeTime(); 
			flowCSV.setEndTimeMillisSwitched(endTimeMillisFirst); 
			flowCSV.setEndTimeMillisType(CFlowType.LAST_SWITCHED);
		}
		else if(Objects.nonNull(super.getField(CFlowType.NF_F_EVENT_TIME_MSEC.type()))){
			cFlowField =  super.getField(CFlowType.NF_F_EVENT_TIME_MSEC.type());
			Long fieldValue = cFlowField.getValueAsLong();
			Long endTimeMillisFirst = fieldValue + this.getRelativeTime(); 
			flowCSV.setEndTimeMillisSwitched(endTimeMillisFirst); 
			flowCSV.setEndTimeMillisType(CFlowType.NF_F_EVENT_TIME_MSEC);
		}
		else
			flowCSV.setEndTimeMillisSwitched(-1L); 
		
		
		
		// The responding record's times, exporter address, unixSeconds and sysUpTime are all taken
		// from the first responding record, and only when one exists.
		if(!respondingFlows.isEmpty() && Objects.nonNull(respondingFlows.get(0))){ // above checks exactly the same fields for responding flow
			if(Objects.nonNull(respondingFlows.get(0).getField(types[0].type()))){
				cFlowField =  respondingFlows.get(0).getField(types[0].type()); 
				flowCSV.setRespFlowStartTimeMillis(cFlowField.getValueAsLong()); 
				flowCSV.setRespFlowStartTimeType(types[0]);
			}
			else if(Objects.nonNull(respondingFlows.get(0).getField(CFlowType.FIRST_SWITCHED.type()))){ 
				cFlowField =  respondingFlows.get(0).getField(CFlowType.FIRST_SWITCHED.type());
				Long startTimeMillisFirst = cFlowField.getValueAsLong() + respondingFlows.get(0).getRelativeTime(); 
				flowCSV.setRespFlowStartTimeMillis(startTimeMillisFirst); 
				flowCSV.setRespFlowStartTimeType(CFlowType.FIRST_SWITCHED);
			}
			else
				flowCSV.setRespFlowStartTimeMillis(-1L); 
			
			if(Objects.nonNull(respondingFlows.get(0).getField(types[1].type()))){
				cFlowField =  respondingFlows.get(0).getField(types[1].type()); 
				flowCSV.setRespFlowEndTimeMillis(cFlowField.getValueAsLong());
				flowCSV.setRespFlowEndTimeType(types[1]);
			}
			else if(Objects.nonNull(respondingFlows.get(0).getField(CFlowType.LAST_SWITCHED.type()))){ 
				cFlowField =  respondingFlows.get(0).getField(CFlowType.LAST_SWITCHED.type());
				Long fieldValue = cFlowField.getValueAsLong();
				Long endTimeMillisFirst = fieldValue + respondingFlows.get(0).getRelativeTime(); 
				flowCSV.setRespFlowEndTimeMillis(endTimeMillisFirst); 
				flowCSV.setRespFlowEndTimeType(CFlowType.LAST_SWITCHED);
			}
			else if(Objects.nonNull(respondingFlows.get(0).getField(CFlowType.NF_F_EVENT_TIME_MSEC.type()))){
				cFlowField =  respondingFlows.get(0).getField(CFlowType.NF_F_EVENT_TIME_MSEC.type());
				Long fieldValue = cFlowField.getValueAsLong();
				Long endTimeMillisFirst = fieldValue + respondingFlows.get(0).getRelativeTime(); 
				flowCSV.setRespFlowEndTimeMillis(endTimeMillisFirst); 
				flowCSV.setRespFlowEndTimeType(CFlowType.NF_F_EVENT_TIME_MSEC);
			}
			else
				flowCSV.setRespFlowEndTimeMillis(-1L); 
			
			byte[] exporter1_address = this.getExporterAddress();
			flowCSV.setExporter1Address(exporter1_address);
			flowCSV.setUnixSeconds(this.unixSeconds);
			flowCSV.setSysUpTime(this.sysUpTime);
			byte[] exporter2_address = respondingFlows.get(0).getExporterAddress();
			flowCSV.setExporter2Address(exporter2_address);
			flowCSV.setRespFlowsUnixSeconds(respondingFlows.get(0).unixSeconds);
			flowCSV.setRespFlowsSysUpTime(respondingFlows.get(0).sysUpTime);
		}
				
		flowCSV.setPairingCond(pairingCondition);
		
		// Raw value of FLOW_START_MILLIS or FIRST_SWITCHED without any offset, and -1 when neither
		// is present.
		flowCSV.setStartField(Objects.nonNull(this.getStartField()) ? this.getStartField().getValueAsLong() : -1);
		
		if(!respondingFlows.isEmpty() && Objects.nonNull(respondingFlows.get(0))) {
			CFlowField field = respondingFlows.get(0).getField(CFlowType.FLOW_START_MILLIS.type());
			if(field == null)
				field = respondingFlows.get(0).getField(CFlowType.FIRST_SWITCHED.type());
			// Unlike the -1 used elsewhere, a responding record with no start field records 0
			// here.
			flowCSV.setRespFlowStartField(Objects.nonNull(field) ? field.getValueAsLong() : 0);
		}
		
		flowCSV.setInstanceNo(this.instanceNo);
		flowCSV.setHead(-1);
		flowCSV.setTail(-1);
		long srcFlows = 0;
		for(CFlow initiatingFlow:initiatingFlows){
			Long flows = initiatingFlow.getLong(CFlowType.FLOWS.type());
			// A record with no FLOWS field, or a zero one, still counts as one flow: values 3,
			// missing and 0 sum to 5.
			if( flows==null || flows==0 ) flows = (long)1;
			srcFlows += flows;
		}
		flowCSV.setInitiatingFlowsNum(srcFlows);
		
		// The partner's flow count is written only when a first responding record exists; the
		// local variable holds flow counts, not bytes.
		if(!respondingFlows.isEmpty() && Objects.nonNull(respondingFlows.get(0))){
			
			long dstBytes = 0;		
			for(CFlow respondingFlow:respondingFlows){
				Long flows = respondingFlow.getLong(CFlowType.FLOWS.type());
				if (flows==null || flows==0) flows = (long)1;
				dstBytes += flows;
			}
			flowCSV.setRespondingFlowsNum(dstBytes);
		
		}
		// The row the entropy aggregator reads: the 24 slots of flowCSV as text, addresses in their
		// textual form and an unset address (neither 4 nor 16 bytes) as an empty cell.
		myCSVrepresentation = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			Class<?> type = flowCSV.resolveType(i);
			byte[] ip = flowCSV.resolveIp(i);
			// resolveType picks the conversion for each slot: Long and Double slots are printed as
			// numbers, and every other slot is treated as address bytes.
			myCSVrepresentation[i] = type == Long.class ? Long.toString(flowCSV.resolveLong(i))
					: type == Double.class ? Double.toString(flowCSV.resolveDouble(i))
					: ip.length == 4 || ip.length == 16 ? IPAddressFactory.createAddress(ip).toString() : "";
		}
    }
	
}
