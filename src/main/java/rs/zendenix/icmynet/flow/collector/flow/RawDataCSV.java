/*
 * Holds one flow record as flat fields and moves it through a Chronicle Wire in a fixed positional
 * order. writeCSVToChronicleQueue walks offsets 0 to 23, asking resolveType for each offset's kind
 * and then resolveLong, resolveDouble or resolveIp for its value, and afterwards appends seven
 * trailing values. populateCSVFromChronicleQueue reads the same sequence back field by field.
 * Nothing names the values on the wire, so both methods and the offset switches must list fields
 * in exactly the same order. Getters and setters expose every field, including timing, pairing and
 * exporter fields that neither wire method touches.
 */
package rs.zendenix.icmynet.flow.collector.flow;

import net.openhft.chronicle.wire.WireIn;
import net.openhft.chronicle.wire.WireOut;

import rs.zendenix.icmynet.elastic.ElasticEntropyIndicesConstants;

public class RawDataCSV {

	/**
	 * Offset 0 on the wire; offsets 0 to 23 follow the field order below, skipping the V4 flags,
	 * which are not written to the wire.
	 */
	private long startTimeMillis;
	private long endTimeMillis;
	private boolean srcIpV4; // false means it is ipV6
	/**
	 * Starts as six zero bytes, which isIpZero treats as zero; populate replaces it with whatever
	 * length was written and recomputes srcIpV4 from that length.
	 */
	private byte[] srcIp = { 0, 0, 0, 0, 0, 0 }; // srcIPv4 or srcIPv6
	private long srcPortL4;
	private boolean dstIpV4;
	private byte[] dstIp = { 0, 0, 0, 0, 0, 0 };
	private long dstPortL4;
	private long protocol;
	/**
	 * Offset 7, the only value written with writeDouble and read with readDouble.
	 */
	private double duration;
	private long srcBytes;
	private long srcPackets;
	private long dstBytes;
	private long dstPackets;
	private boolean srcNextHopIpV4;
	private byte[] srcNextHopIp = { 0, 0, 0, 0, 0, 0 };
	private boolean dstNextHopIpV4;
	private byte[] dstNextHopIp = { 0, 0, 0, 0, 0, 0 };
	private long srcFlags;
	private long dstFlags;
	private long srcTOS;
	private long dstTOS;
	private long srcInterfaceIn;
	private long srcInterfaceOut;
	private long dstInterfaceIn;
	private long dstInterfaceOut;
	private long srcAS;
	private long dstAS;

	/**
	 * Package-private unlike the other fields; the address goes out at position 29 after the 24
	 * offsets, and its V4 flag is rebuilt from the array length on read.
	 */
	boolean initiatorExporterAddressV4;
	byte[] initiatorExporterAddress = { 0, 0, 0, 0, 0, 0 };

	/**
	 * From here to tail, no field is written or read by the wire methods; these values only move
	 * through the getters and setters.
	 */
	private long startTimeMillisSwitched;
	private CFlowType startTimeMillisType;
	private long endTimeMillisSwitched;
	private CFlowType endTimeMillisType;
	private long respFlowStartTimeMillis;
	private CFlowType respFlowStartTimeType;
	private long respFlowEndTimeMillis;
	private CFlowType respFlowEndTimeType;
	private BidirectionalFlow.PairingCondition pairingCond;
	private long startField;
	private long respFlowStartField;
	private int instanceNo;
	private int head;
	private int tail;

	/**
	 * Starts as four zero bytes; neither this address nor the two time fields below it are
	 * serialized.
	 */
	private byte[] exporter1Address = { 0, 0, 0, 0 };
	private long unixSeconds;
	private long sysUpTime;

	/**
	 * Written last, at position 30, and read back as raw bytes with no V4 flag computed for it.
	 */
	private byte[] exporter2Address = { 0, 0, 0, 0 };
	private long respFlowsUnixSeconds;
	private long respFlowsSysUpTime;

	/**
	 * The writer and reader both put respondingFlowsNum first, at position 25, and this count at
	 * 26; changing the order on one side alone would swap the two counts.
	 */
	private long initiatingFlowsNum;
	private long respondingFlowsNum;

	/**
	 * Both enums travel as their name() text and come back through valueOf.
	 */
	private ElasticEntropyIndicesConstants.IPversion ipVersion;
	private ElasticEntropyIndicesConstants.exportedBy exportedBy;
	/**
	 * epochId, epochTime and flowTags are not part of the wire layout.
	 */
	private long epochId;
	private long epochTime;
	private boolean flowTags;
	/**
	 * Filled by populate from position 24, but writeCSVToChronicleQueue takes position 24 from its
	 * BidirectionalCFlow argument, not from this field.
	 */
	private String flowTag; // from Chronicle Queue

	/**
	 * Maps a wire offset to the kind of value stored there: Long.class for numeric fields,
	 * Double.class only for 7, and Byte[].class as a marker for the four address fields, which
	 * resolveIp returns as byte[]. Offsets outside 0 to 23 give null, which matches no branch in
	 * the write loop.
	 */
	public Class<?> resolveType(int offset) {
		switch (offset) {
		case 0:// startTimeMillis;
			return Long.class;
		case 1:// endTimeMillis;
			return Long.class;
		case 2:// srcIp;
			return Byte[].class;
		case 3:// srcPortL4;
			return Long.class;
		case 4:// dstIp;
			return Byte[].class;
		case 5:// dstPortL4;
			return Long.class;
		case 6:// protocol;
			return Long.class;
		case 7:// duration;
			return Double.class;
		case 8:// srcBytes;
			return Long.class;
		case 9:// srcPackets;
			return Long.class;
		case 10:// dstBytes;
			return Long.class;
		case 11:// dstPackets;
			return Long.class;
		case 12:// srcNextHopIp;
			return Byte[].class;
		case 13:// dstNextHopIp;
			return Byte[].class;
		case 14:// srcFlags;
			return Long.class;
		case 15:// dstFlags;
			return Long.class;
		case 16:// srcTOS;
			return Long.class;
		case 17:// dstTOS;
			return Long.class;
		case 18:// srcInterfaceIn;
			return Long.class;
		case 19:// srcInterfaceOut;
			return Long.class;
		case 20:// dstInterfaceIn;
			return Long.class;
		case 21:// dstInterfaceOut;
			return Long.class;
		case 22:// srcAS;
			return Long.class;
		case 23:// dstAS;
			return Long.class;
		default:
			return null;
		}
	}

	/**
	 * Returns the long for an offset whose type is Long.class; an address or duration offset such
	 * as 2 or 7, or any unknown offset, gives -1, so callers must check resolveType first.
	 */
	public long resolveLong(int offset) {
		switch (offset) {
		case 0:// startTimeMillis;
			return startTimeMillis;
		case 1:// endTimeMillis;
			return endTimeMillis;
		case 3:// srcPortL4;
			return srcPortL4;
		case 5:// dstPortL4;
			return dstPortL4;
		case 6:// protocol;
			return protocol;
		case 8:// srcBytes;
			return srcBytes;
		case 9:// srcPackets;
			return srcPackets;
		case 10:// dstBytes;
			return dstBytes;
		case 11:// dstPackets;
			return dstPackets;
		case 14:// srcFlags;
			return srcFlags;
		case 15:// dstFlags;
			return dstFlags;
		case 16:// srcTOS;
			return srcTOS;
		case 17:// dstTOS;
			return dstTOS;
		case 18:// srcInterfaceIn;
			return srcInterfaceIn;
		case 19:// srcInterfaceOut;
			return srcInterfaceOut;
		case 20:// dstInterfaceIn;
			return dstInterfaceIn;
		case 21:// dstInterfaceOut;
			return dstInterfaceOut;
		case 22:// srcAS;
			return srcAS;
		case 23:// dstAS;
			return dstAS;

		default:
			return -1;
		}
	}

	/**
	 * Only offset 7 holds a double; every other offset yields 0.0 rather than signalling a miss.
	 */
	public double resolveDouble(int offset) {
		if (offset == 7) {
			return duration;
		}

		return 0.0;
	}

	/**
	 * Returns the stored array itself, not a copy, for offsets 2, 4, 12 and 13; any other offset
	 * gives null.
	 */
	public byte[] resolveIp(int offset) {
		switch (offset) {
		case 2:
			return srcIp;
		case 4:
			return dstIp;
		case 12:
			return srcNextHopIp;
		case 13:
			return dstNextHopIp;
		}

		return null;
	}

	/**
	 * A four-byte array is checked as IPv4. Any other length is checked on all of its bytes. A
	 * non-four-byte array shorter than six throws ArrayIndexOutOfBoundsException.
	 */
	public boolean isIpZero(byte[] ip) {
		// Length alone picks the format: exactly four bytes is IPv4; every other length, including
		// the six-byte defaults, takes the wider check.
		boolean isV4 = ip.length == 4;

		if (!isV4) {
			// Bytes from index 6 onward are checked here and bytes 0 to 5 in the return below; a
			// 16-byte all-zero array passes this loop and then the return yields true, while a
			// six-byte array skips the loop entirely.
			for (int i = 6; i < ip.length; i++) {
				if (ip[i] != 0) {
					return false;
				}
			}
		}

		// Example: {0,0,0,1} has length 4, so only the first clause applies and ip[3] makes the
		// result false.
		return isV4 && ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] == 0
				|| !isV4 && ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] == 0 && ip[4] == 0 && ip[5] == 0;
	}

	/**
	 * Writes positions 0 to 30 in the order populateCSVFromChronicleQueue reads them. cflow
	 * supplies only the flow tag at position 24, and ipVersion and exportedBy must be non-null
	 * because name() is called on them.
	 */
	public void writeCSVToChronicleQueue(BidirectionalCFlow cflow, WireOut wout) {
		int offset = 0;

		// 24 is the count of offsets resolveType knows; raising it without adding cases writes
		// nothing for the new offsets, because a null type matches no branch.
		while (offset < 24) {
			Class<?> type = resolveType(offset);

			if (type == Long.class) {

				// Example: offset 3 resolves to Long.class, so srcPortL4 is written here.
				wout.getValueOut().writeLong(resolveLong(offset));

			} else if (type == Byte[].class) {

				// Example: offset 12 reaches here and writes srcNextHopIp with its own length,
				// which the reader later uses to rebuild srcNextHopIpV4.
				byte[] arr = resolveIp(offset);
				wout.getValueOut().bytes(arr);

			} else if (type == Double.class) {

				wout.getValueOut().writeDouble(resolveDouble(offset));

			}

			++offset;
		}

		// offset = 24
		wout.getValueOut().text(cflow.getFlowTag());

		// offset = 25, 26
		wout.getValueOut().writeLong(respondingFlowsNum);
		wout.getValueOut().writeLong(initiatingFlowsNum);

		// offset = 27, 28
		wout.getValueOut().text(ipVersion.name());
		wout.getValueOut().text(exportedBy.name());

		// offset = 29
		wout.getValueOut().bytes(initiatorExporterAddress);

		// offset = 30
		wout.getValueOut().bytes(exporter2Address);

	}

	/**
	 * Reads positions 0 to 30 in the order writeCSVToChronicleQueue writes them, replacing every
	 * serialized field, address arrays included, with new values. Each V4 flag is derived from its
	 * array's length, so a flag set earlier through a setter is overwritten. A text value naming
	 * no enum constant makes valueOf throw IllegalArgumentException.
	 */
	public void populateCSVFromChronicleQueue(WireIn win) {
		startTimeMillis = win.getValueIn().readLong();

		endTimeMillis = win.getValueIn().readLong();

		srcIp = win.getValueIn().bytes();
		// Four bytes means IPv4; a 16-byte address, or a six-byte default if one was written,
		// reads back as false.
		srcIpV4 = srcIp.length == 4;

		srcPortL4 = win.getValueIn().readLong();

		dstIp = win.getValueIn().bytes();
		dstIpV4 = dstIp.length == 4;

		dstPortL4 = win.getValueIn().readLong();

		protocol = win.getValueIn().readLong();

		// Offset 7 is a double on the wire, so readDouble must be used here to stay aligned with
		// the writer.
		duration = win.getValueIn().readDouble();

		srcBytes = win.getValueIn().readLong();

		srcPackets = win.getValueIn().readLong();

		dstBytes = win.getValueIn().readLong();

		dstPackets = win.getValueIn().readLong();

		srcNextHopIp = win.getValueIn().bytes();
		srcNextHopIpV4 = srcNextHopIp.length == 4;

		dstNextHopIp = win.getValueIn().bytes();
		dstNextHopIpV4 = dstNextHopIp.length == 4;

		srcFlags = win.getValueIn().readLong();

		dstFlags = win.getValueIn().readLong();

		srcTOS = win.getValueIn().readLong();

		dstTOS = win.getValueIn().readLong();

		srcInterfaceIn = win.getValueIn().readLong();

		srcInterfaceOut = win.getValueIn().readLong();

		dstInterfaceIn = win.getValueIn().readLong();

		dstInterfaceOut = win.getValueIn().readLong();

		srcAS = win.getValueIn().readLong();

		dstAS = win.getValueIn().readLong();

		// offset = 24
		flowTag = win.getValueIn().text();

		// offset = 25, 26
		respondingFlowsNum = win.getValueIn().readLong();
		// Same order as the writer: responding count first, then initiating.
		initiatingFlowsNum = win.getValueIn().readLong();

		// offset = 27, 28
		ipVersion = ElasticEntropyIndicesConstants.IPversion.valueOf(win.getValueIn().text());
		exportedBy = ElasticEntropyIndicesConstants.exportedBy.valueOf(win.getValueIn().text());

		// offset = 29
		initiatorExporterAddress = win.getValueIn().bytes();
		initiatorExporterAddressV4 = initiatorExporterAddress.length == 4;

		// offset = 30
		exporter2Address = win.getValueIn().bytes();

	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	public void setStartTimeMillis(long startTimeMillis) {
		this.startTimeMillis = startTimeMillis;
	}

	public long getEndTimeMillis() {
		return endTimeMillis;
	}

	public void setEndTimeMillis(long endTimeMillis) {
		this.endTimeMillis = endTimeMillis;
	}

	public boolean isSrcIpV4() {
		return srcIpV4;
	}

	/**
	 * Not checked against srcIp; populate overwrites it from srcIp's length.
	 */
	public void setSrcIpV4(boolean srcIpV4) {
		this.srcIpV4 = srcIpV4;
	}

	public byte[] getSrcIp() {
		return srcIp;
	}

	/**
	 * Keeps the caller's array, so later changes to it show in what resolveIp and the writer see;
	 * srcIpV4 is not updated here.
	 */
	public void setSrcIp(byte[] srcIp) {
		this.srcIp = srcIp;
	}

	public long getSrcPortL4() {
		return srcPortL4;
	}

	public void setSrcPortL4(long srcPortL4) {
		this.srcPortL4 = srcPortL4;
	}

	public boolean isDstIpV4() {
		return dstIpV4;
	}

	public void setDstIpV4(boolean dstIpV4) {
		this.dstIpV4 = dstIpV4;
	}

	public byte[] getDstIp() {
		return dstIp;
	}

	public void setDstIp(byte[] dstIp) {
		this.dstIp = dstIp;
	}

	public long getDstPortL4() {
		return dstPortL4;
	}

	public void setDstPortL4(long dstPortL4) {
		this.dstPortL4 = dstPortL4;
	}

	public long getProtocol() {
		return protocol;
	}

	public void setProtocol(long protocol) {
		this.protocol = protocol;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public long getSrcBytes() {
		return srcBytes;
	}

	public void setSrcBytes(long srcBytes) {
		this.srcBytes = srcBytes;
	}

	public long getSrcPackets() {
		return srcPackets;
	}

	public void setSrcPackets(long srcPackets) {
		this.srcPackets = srcPackets;
	}

	public long getDstBytes() {
		return dstBytes;
	}

	public void setDstBytes(long dstBytes) {
		this.dstBytes = dstBytes;
	}

	public long getDstPackets() {
		return dstPackets;
	}

	public void setDstPackets(long dstPackets) {
		this.dstPackets = dstPackets;
	}

	public boolean isSrcNextHopIpV4() {
		return srcNextHopIpV4;
	}

	public void setSrcNextHopIpV4(boolean srcNextHopIpV4) {
		this.srcNextHopIpV4 = srcNextHopIpV4;
	}

	public byte[] getSrcNextHopIp() {
		return srcNextHopIp;
	}

	public void setSrcNextHopIp(byte[] srcNextHopIp) {
		this.srcNextHopIp = srcNextHopIp;
	}

	public boolean isDstNextHopIpV4() {
		return dstNextHopIpV4;
	}

	public void setDstNextHopIpV4(boolean dstNextHopIpV4) {
		this.dstNextHopIpV4 = dstNextHopIpV4;
	}

	public byte[] getDstNextHopIp() {
		return dstNextHopIp;
	}

	public void setDstNextHopIp(byte[] dstNextHopIp) {
		this.dstNextHopIp = dstNextHopIp;
	}

	public long getSrcFlags() {
		return srcFlags;
	}

	public void setSrcFlags(long srcFlags) {
		this.srcFlags = srcFlags;
	}

	public long getDstFlags() {
		return dstFlags;
	}

	public void setDstFlags(long dstFlags) {
		this.dstFlags = dstFlags;
	}

	public long getSrcTOS() {
		return srcTOS;
	}

	public void setSrcTOS(long srcTOS) {
		this.srcTOS = srcTOS;
	}

	public long getDstTOS() {
		return dstTOS;
	}

	public void setDstTOS(long dstTOS) {
		this.dstTOS = dstTOS;
	}

	public long getSrcInterfaceIn() {
		return srcInterfaceIn;
	}

	public void setSrcInterfaceIn(long srcInterfaceIn) {
		this.srcInterfaceIn = srcInterfaceIn;
	}

	public long getSrcInterfaceOut() {
		return srcInterfaceOut;
	}

	public void setSrcInterfaceOut(long srcInterfaceOut) {
		this.srcInterfaceOut = srcInterfaceOut;
	}

	public long getDstInterfaceIn() {
		return dstInterfaceIn;
	}

	public void setDstInterfaceIn(long dstInterfaceIn) {
		this.dstInterfaceIn = dstInterfaceIn;
	}

	public long getDstInterfaceOut() {
		return dstInterfaceOut;
	}

	public void setDstInterfaceOut(long dstInterfaceOut) {
		this.dstInterfaceOut = dstInterfaceOut;
	}

	public long getSrcAS() {
		return srcAS;
	}

	public void setSrcAS(long srcAS) {
		this.srcAS = srcAS;
	}

	public long getDstAS() {
		return dstAS;
	}

	public void setDstAS(long dstAS) {
		this.dstAS = dstAS;
	}

	public boolean isInitiatorExporterAddressV4() {
		return initiatorExporterAddressV4;
	}

	public void setInitiatorExporterAddressV4(boolean initiatorExporterAddressV4) {
		this.initiatorExporterAddressV4 = initiatorExporterAddressV4;
	}

	public byte[] getInitiatorExporterAddress() {
		return initiatorExporterAddress;
	}

	/**
	 * initiatorExporterAddressV4 is not updated here; only populate derives it, from the array
	 * length.
	 */
	public void setInitiatorExporterAddress(byte[] initiatorExporterAddress) {
		this.initiatorExporterAddress = initiatorExporterAddress;
	}

	/**
	 * This and the following timing, pairing and instance accessors are plain field access; the
	 * wire methods never touch these fields.
	 */
	public long getStartTimeMillisSwitched() {
		return startTimeMillisSwitched;
	}

	public void setStartTimeMillisSwitched(long startTimeMillisSwitched) {
		this.startTimeMillisSwitched = startTimeMillisSwitched;
	}

	public CFlowType getStartTimeMillisType() {
		return startTimeMillisType;
	}

	public void setStartTimeMillisType(CFlowType startTimeMillisType) {
		this.startTimeMillisType = startTimeMillisType;
	}

	public long getEndTimeMillisSwitched() {
		return endTimeMillisSwitched;
	}

	public void setEndTimeMillisSwitched(long endTimeMillisSwitched) {
		this.endTimeMillisSwitched = endTimeMillisSwitched;
	}

	public CFlowType getEndTimeMillisType() {
		return endTimeMillisType;
	}

	public void setEndTimeMillisType(CFlowType endTimeMillisType) {
		this.endTimeMillisType = endTimeMillisType;
	}

	public long getRespFlowStartTimeMillis() {
		return respFlowStartTimeMillis;
	}

	public void setRespFlowStartTimeMillis(long respFlowStartTimeMillis) {
		this.respFlowStartTimeMillis = respFlowStartTimeMillis;
	}

	public CFlowType getRespFlowStartTimeType() {
		return respFlowStartTimeType;
	}

	public void setRespFlowStartTimeType(CFlowType respFlowStartTimeType) {
		this.respFlowStartTimeType = respFlowStartTimeType;
	}

	public long getRespFlowEndTimeMillis() {
		return respFlowEndTimeMillis;
	}

	public void setRespFlowEndTimeMillis(long respFlowEndTimeMillis) {
		this.respFlowEndTimeMillis = respFlowEndTimeMillis;
	}

	public CFlowType getRespFlowEndTimeType() {
		return respFlowEndTimeType;
	}

	public void setRespFlowEndTimeType(CFlowType respFlowEndTimeType) {
		this.respFlowEndTimeType = respFlowEndTimeType;
	}

	public BidirectionalFlow.PairingCondition getPairingCond() {
		return pairingCond;
	}

	public void setPairingCond(BidirectionalFlow.PairingCondition cond) {
		this.pairingCond = cond;
	}

	public long getStartField() {
		return startField;
	}

	public void setStartField(long startField) {
		this.startField = startField;
	}

	public long getRespFlowStartField() {
		return respFlowStartField;
	}

	public void setRespFlowStartField(long respFlowStartField) {
		this.respFlowStartField = respFlowStartField;
	}

	public int getInstanceNo() {
		return instanceNo;
	}

	public void setInstanceNo(int instanceNo) {
		this.instanceNo = instanceNo;
	}

	public int getHead() {
		return head;
	}

	public void setHead(int head) {
		this.head = head;
	}

	public int getTail() {
		return tail;
	}

	public void setTail(int tail) {
		this.tail = tail;
	}

	public byte[] getExporter1Address() {
		return exporter1Address;
	}

	public void setExporter1Address(byte[] exporter1Address) {
		this.exporter1Address = exporter1Address;
	}

	public long getUnixSeconds() {
		return unixSeconds;
	}

	public void setUnixSeconds(long unixSeconds) {
		this.unixSeconds = unixSeconds;
	}

	public long getSysUpTime() {
		return sysUpTime;
	}

	public void setSysUpTime(long sysUpTime) {
		this.sysUpTime = sysUpTime;
	}

	public byte[] getExporter2Address() {
		return exporter2Address;
	}

	public void setExporter2Address(byte[] exporter2Address) {
		this.exporter2Address = exporter2Address;
	}

	public long getRespFlowsUnixSeconds() {
		return respFlowsUnixSeconds;
	}

	public void setRespFlowsUnixSeconds(long respFlowsUnixSeconds) {
		this.respFlowsUnixSeconds = respFlowsUnixSeconds;
	}

	public long getRespFlowsSysUpTime() {
		return respFlowsSysUpTime;
	}

	public void setRespFlowsSysUpTime(long respFlowsSysUpTime) {
		this.respFlowsSysUpTime = respFlowsSysUpTime;
	}

	/**
	 * Serialized at position 26, after respondingFlowsNum.
	 */
	public long getInitiatingFlowsNum() {
		return initiatingFlowsNum;
	}

	public void setInitiatingFlowsNum(long initiatingFlowsNum) {
		this.initiatingFlowsNum = initiatingFlowsNum;
	}

	public long getRespondingFlowsNum() {
		return respondingFlowsNum;
	}

	public void setRespondingFlowsNum(long respondingFlowsNum) {
		this.respondingFlowsNum = respondingFlowsNum;
	}

	public long getEpochId() {
		return epochId;
	}

	public void setEpochId(long epochId) {
		this.epochId = epochId;
	}

	public long getEpochTime() {
		return epochTime;
	}

	public void setEpochTime(long epochTime) {
		this.epochTime = epochTime;
	}

	public boolean isFlowTags() {
		return flowTags;
	}

	public void setFlowTags(boolean flowTags) {
		this.flowTags = flowTags;
	}

	public ElasticEntropyIndicesConstants.IPversion getIpVersion() {
		return ipVersion;
	}

	/**
	 * Must be non-null when writeCSVToChronicleQueue runs, since its name() is written.
	 */
	public void setIpVersion(ElasticEntropyIndicesConstants.IPversion ipVersion) {
		this.ipVersion = ipVersion;
	}

	public ElasticEntropyIndicesConstants.exportedBy getExportedBy() {
		return exportedBy;
	}

	/**
	 * Same rule as ipVersion: written by name(), so a null value fails the write.
	 */
	public void setExportedBy(ElasticEntropyIndicesConstants.exportedBy exporterBy) {
		this.exportedBy = exporterBy;
	}

	public String getFlowTag() {
		return flowTag;
	}

	/**
	 * Only populate and this setter change the field; writing ignores it and uses the
	 * BidirectionalCFlow's tag.
	 */
	public void setFlowTag(String flowTag) {
		this.flowTag = flowTag;
	}

}
