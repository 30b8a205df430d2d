/*
 * Describes a flow made of initiating and responding unidirectional CFlow records, with accessors
 * for addresses, ports, tags and epoch. The static helpers convert between bytes, longs and dotted
 * IPv4 text.
 */
package rs.zendenix.icmynet.flow.collector.flow;

import java.util.List;

public abstract interface BidirectionalFlow {

	enum PairingCondition {
		UNIDIREKCIONI, KNOWN1, KNOWN2, TIME1, TIME2, TIME3, TIME4, TIME5, VALUE1, VALUE2, UNKNOWN, KNOWN_BOTH_FIRST,
		KNOWN_BOTH_SECOND
	};

	String getInitiatorExpoterAddressAsString();

	String getRespondingFlowExpoterAddressAsString();

	CFlowField getStartField();

	CFlowField getEndField();

	CFlowField getSourceIPv4Address();

	String getSourceIPv4AddressAsString();

	boolean nonNullSourceIPv4Address();

	CFlowField getDestinationIPv4Address();

	String getDestinationIPv4AddressAsString();

	CFlowField getSourceIPv6Address();

	String getSourceIPv6AddressAsString();

	CFlowField getDestinationIPv6Address();

	String getDestinationIPv6AddressAsString();

	CFlowField getSourcePort();

	Integer getSourcePortAsInteger();

	CFlowField getDestinationPort();

	Integer getDestinationPortAsInteger();

	Integer getInitiatingFlowsNum();

	Integer getRespondingFlowsNum();

	public boolean isBidirectional();

	/**
	 * Joins four bytes big-endian, with byte4 as the most significant. For example, bytes 0xC0,
	 * 0xA8, 0x01, 0x01 give 0xC0A80101.
	 */
	public static long byte4_to_long(byte byte4, byte byte3, byte byte2, byte byte1) {
		long temp = 0;

		temp |= byte_to_int(byte4);
		temp <<= 8;

		temp |= byte_to_int(byte3);
		temp <<= 8;

		temp |= byte_to_int(byte2);
		temp <<= 8;

		temp |= byte_to_int(byte1);

		return temp;
	}

	/**
	 * Masks away sign extension, so a byte of -1 becomes 255 and results stay in 0..255.
	 */
	public static int byte_to_int(byte byte1) {
		int temp = 0;

		temp |= byte1;

		// Without this mask, a negative byte would set all the high bits in the caller's OR.
		temp = (temp & 0xFF);

		return temp;
	}

	public static String addressLongToString(long addr) {

		long tempAddr = addr;
		int tempMask = 32;

		StringBuffer sb = new StringBuffer();
		long value;
		int shift = 24;
		for (int i = 0; i < 4; i++) {
			value = (tempAddr >> shift) & 0xFFL;
			sb.append(value);
			if (i != 3) {
				sb.append('.');
			}
			shift -= 8;
		}
		if (tempMask < 32) {
			sb.append("/");
			sb.append(tempMask);
		}
		return sb.toString();
	}

	/**
	 * Writes the eight bytes big-endian, filling from index 7 backward. For example, 1 becomes
	 * seven zeros followed by 1.
	 */
	public static byte[] toByteArray(long value) {
		byte[] result = new byte[8];
		for (int i = 7; i >= 0; i--) {
			result[i] = (byte) (value & 0xFF);
			value >>= 8;
		}
		return result;
	}

	public abstract void setRespondingFlow(CFlow cf, PairingCondition p);

	public abstract void addRespondingFlow(CFlow cf);

	public abstract void addInitiatingFlow(CFlow cf);

	public abstract CFlow getInitiatingFlow(int number);

	public abstract CFlow getRespondingFlow(int number);

	public abstract List<String> getFlowTags();

	/**
	 * Returns the first tag; on an empty list, List.get(0) throws IndexOutOfBoundsException.
	 */
	public default String getFlowTag() {
		return getFlowTags().get(0);
	}

	public void finalizeFlow(long startTime, long endTime, List<String> flowTag);

	long getEpochId();

	long getEpochTime();
}
