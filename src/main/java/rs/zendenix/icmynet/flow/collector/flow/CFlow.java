/*
 * Holds one flow record as a map from field type to field bytes, plus the exporter address and
 * timing values. A pseudo field type maps lookups onto the exporter address instead of the map,
 * and typed getters turn field bytes into numbers. Externalizable serialization writes options,
 * fields, exporter and relative time in a fixed byte layout. readExternal rebuilds the transient
 * exporter IPAddress but not nextHop.
 */
package rs.zendenix.icmynet.flow.collector.flow;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;

/**
 * Class represents flow record. It holds the relation between field id and
 * field value, in Hash form. Also it keeps exporter address.
 * 
 */

public class CFlow implements Externalizable {

	private static final long serialVersionUID = 1L;
	/**
	 * Pseudo field type (-1 as a short) that is never stored in the map; getField, get, getInt and
	 * getLong answer it from the exporter bytes.
	 */
	private static final short EXPORTER_TYPE = (short) 0xFFFF;

	private boolean options = false;

	/**
	 * HashMap field type = type of field, field length = length in bytes, field
	 * value = value in bytes
	 */
	protected HashMap<Short, CFlowField> fields;

	private byte[] exporter;
	/**
	 * Transient, so it is rebuilt from the exporter bytes on deserialization.
	 */
	private transient IPAddress ipAddress;

	private transient IPAddress nextHop;

	private long relativeTime = 0;

	/**
	 * Set to -1 here, but the no-arg constructor changes both fields to -2. Neither is written by
	 * writeExternal.
	 */
	long sysUpTime = -1;
	long unixSeconds = -1;

	public long getSysUpTime() {
		return sysUpTime;
	}

	public void setSysUpTime(long sysUpTime) {
		this.sysUpTime = sysUpTime;
	}

	public long getUnixSeconds() {
		return unixSeconds;
	}

	public void setUnixSeconds(long unixSeconds) {
		this.unixSeconds = unixSeconds;
	}

	public CFlow() {
		fields = new HashMap<Short, CFlowField>();
		this.unixSeconds = -2;
		this.sysUpTime = -2;
	}

	/**
	 * Copies references, so the copy shares the same fields map and exporter array with the
	 * original; putField or removeField on one is seen by the other.
	 */
	protected CFlow(CFlow originalFlow) {

		this.relativeTime = originalFlow.getRelativeTime();
		this.exporter = originalFlow.getExporterAddress();
		this.options = originalFlow.isOptions();
		this.fields = originalFlow.getFields();
		this.nextHop = originalFlow.getNextHop();
		this.ipAddress = originalFlow.getIpAddress();
		this.unixSeconds = originalFlow.getUnixSeconds();
		this.sysUpTime = originalFlow.getSysUpTime();

	}

	public boolean isOptions() {
		return options;
	}

	public void setOptions(boolean options) {
		this.options = options;
	}

	/**
	 * A field with a null value is dropped, and a field of an existing type replaces the stored
	 * one.
	 */
	public void putField(CFlowField field) {
		// Samo ako postoji odgovarajuca vrednost sacuvaj je
		if (field.getValue() != null)
			fields.put(field.getType(), field);
	}

	public CFlowField getField(short type) {
		if (type == EXPORTER_TYPE) {
			// Builds a new CFlowField on each call, so changing it does not touch the exporter
			// array.
			if (exporter != null)
				return new CFlowField(EXPORTER_TYPE, exporter);
			else
				return null;
		} else
			return fields.get(type);
	}

	public HashMap<Short, CFlowField> getFields() {
		return fields;
	}

	public byte[] getExporterAddress() {
		return exporter;
	}

	public void setExporterAddress(byte[] address) {
		this.exporter = address;

		this.ipAddress = IPAddressFactory.createAddress(address);

	}

	public long getRelativeTime() {
		return relativeTime;
	}

	public void setRelativeTime(long relativeTime) {
		this.relativeTime = relativeTime;
	}

	public byte[] get(short type) {
		if (type == EXPORTER_TYPE) {
			return exporter;
		}
		CFlowField field = this.fields.get(type);
		if (field == null)
			return null;
		return field.getValue();

	}

	/**
	 * Unlike getInt and getLong, this has no exporter case, so EXPORTER_TYPE returns null.
	 */
	public Short getShort(short type) {

		CFlowField field = this.fields.get(type);
		if (field == null)
			return null;
		return field.getValueAsShort();

	}

	public Integer getInt(short type) {

		CFlowField field = this.fields.get(type);

		// The exporter check runs after the map lookup and overrides it whenever an exporter is
		// set.
		if (type == EXPORTER_TYPE && this.exporter != null) {
			field = new CFlowField(EXPORTER_TYPE, this.exporter);
		}
		if (field == null)
			return null;
		else
			return field.getValueAsInteger();

	}

	public Long getLong(short type) {
		CFlowField field = this.fields.get(type);

		if (type == EXPORTER_TYPE && this.exporter != null) {
			field = new CFlowField(EXPORTER_TYPE, this.exporter);
		}
		if (field == null)
			return null;

		return field.getValueAsLong();

	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(options);

		int fieldCount = fields.size();
		CFlowField field;
		out.writeByte(fieldCount);
		for (Iterator<Short> it = fields.keySet().iterator(); it.hasNext();) {
			field = fields.get(it.next());
			int fieldLength = field.getLength();
			// Length of field data
			out.writeByte(fieldLength);
			// Type of field
			out.writeShort(field.getType());
			// Field data
			for (int i = 0; i < fieldLength; i++) {
				out.writeByte(field.getValue()[i]);
			}
		}
		// Length of exporter address
		out.writeByte(exporter.length);
		// Exporter address
		for (int i = 0; i < exporter.length; i++) {
			out.writeByte(exporter[i]);
		}

		out.writeLong(relativeTime);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		options = in.readBoolean();
		fields = new HashMap<Short, CFlowField>();
		// Read unsigned to match the single byte writeExternal wrote, so counts of 128..255
		// survive the round trip.
		int fieldCount = in.readUnsignedByte();
		CFlowField field;
		for (int i = 0; i < fieldCount; i++) {
			// Length of field data
			int fieldLength = in.readUnsignedByte();
			// Type of field
			short fieldType = in.readShort();
			// Field data
			byte[] fieldValue = new byte[fieldLength];
			for (int j = 0; j < fieldLength; j++) {
				fieldValue[j] = in.readByte();
			}
			field = new CFlowField(fieldType, fieldValue);
			fields.put(field.getType(), field);
		}
		// The exporter length is read with signed readByte, unlike the field count and field
		// lengths.
		int addrLength = in.readByte();
		this.exporter = new byte[addrLength];

		for (int i = 0; i < addrLength; i++) {
			this.exporter[i] = in.readByte();
		}

		// ipAddress is transient, so it is rebuilt here from the exporter bytes; nextHop is left
		// null.
		this.ipAddress = IPAddressFactory.createAddress(this.exporter);
		relativeTime = in.readLong();

	}

	public IPAddress getIpAddress() {
		return ipAddress;
	}

	public IPAddress getNextHop() {
		return nextHop;
	}

	public void setNextHop(IPAddress nextHop) {
		this.nextHop = nextHop;
	}

	/**
	 * Prefers the IPv4 field and falls back to IPv6. Returns null when neither field is present or
	 * when origin is any other value.
	 */
	public IPAddress getSrcOrDstIpAddress(TrafficOrigin origin) {

		CFlowField addressField = null;
		switch (origin) {
		case SOURCE:
			addressField = getField(CFlowType.IPV4_SRC_ADDR.type());
			if (addressField == null)
				addressField = getField(CFlowType.IPV6_SRC_ADDR.type());
			break;
		case DESTINATION:
			addressField = getField(CFlowType.IPV4_DST_ADDR.type());
			if (addressField == null)
				addressField = getField(CFlowType.IPV6_DST_ADDR.type());
			break;

		default:
			return null;
		}

		if(addressField != null )
		{
			return IPAddressFactory.createAddress(addressField.getValue());
		}
		else return null;

	}


	public void removeField(short type) {
		fields.remove(type);

	}



}
