/*
 * Holds one decoded flow record as a map from field type to raw field bytes. The exporter address
 * is kept apart from the map and reached through the reserved type -1. Typed getters look up a
 * field and convert its bytes through CFlowField. The object serialises itself in a compact byte
 * layout. Of its transient fields, only the exporter IPAddress is rebuilt on read; nextHop comes
 * back null.
 */
package rs.zendenix.icmynet.flow.collector.cisco.flow;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

public class CFlow implements Externalizable {

	private static final long serialVersionUID = 1L;
	
	//Special types
	private final static short EXPORTER_TYPE = -1;
	
	private boolean options = false;
	
	/**
	 * Keyed by field type, so a second field of the same type replaces the first.
	 */
	private HashMap<Short, CFlowField> fields;
	
	private byte[] exporter;
	
	private transient IPAddress ipAddress;

    private transient IPAddress nextHop;
	
	private long relativeTime = 0;
	
	public CFlow() {
		this.fields = new HashMap<Short, CFlowField>();
	}
	
	public boolean isOptions() {
		return options;
	}

	public void setOptions(boolean options) {
		this.options = options;
	}
	
	public void putField(CFlowField field) {
        // A field with a null value is dropped, so a later lookup of that type returns null rather
        // than a field without bytes.
        if (field.getValue() != null) {
            this.fields.put(field.getType(), field);
        }
	}
	
	public CFlowField getField(short type) {
		// The exporter is not in the map, so each call builds a fresh CFlowField around the same
		// array.
		if(type == EXPORTER_TYPE) {
			if(this.exporter != null) {
				return new CFlowField(EXPORTER_TYPE, this.exporter); 
			} else {
				return null;
			}
		}
		return this.fields.get(type);
	}
	
	/**
	 * Returns the live map, so changes made through it change this flow; the exporter is not in
	 * it.
	 */
	public HashMap<Short, CFlowField> getFields() {
		return this.fields;
	}

	public byte[] getExporterAddress() {
		return this.exporter;
	}
	
	public void setExporterAddress(byte[] address) {
		// ipAddress is derived here and again in readExternal, so it matches the exporter bytes
		// only while the address is set through one of these two.
		this.exporter = address;
		this.ipAddress = IPAddressFactory.createAddress(address);
	}

	public long getRelativeTime() {
		return relativeTime;
	}

	public void setRelativeTime(long relativeTime) {
		this.relativeTime = relativeTime;
	}
	
	/** 
	 * Gets the key field value as byte array. 
	 * 
	 * @param type - Field type.
	 * @return byte[] representing the field value.
	 */	
	public byte[] get(short type) {
		if(type == EXPORTER_TYPE) {
			return this.exporter;
		}
		CFlowField field = this.fields.get(type);
		if(field == null) {
			return null;
		}
		return field.getValue();
	}
	
	/** Gets the key field value as Short.
	 * 
	 * @param type
	 * @return Short
	 */
	public Short getShort(short type) {
		// Unlike getInt and getLong, this getter has no exporter case, so type -1 is looked up in
		// the map only. The result comes from the first byte alone, unsigned.
		CFlowField field = this.fields.get(type);
		if(field == null) {
			return null;
		}
		return field.getValueAsShort();
	}
	
	/**
	 * Gets the key field value as Integer.
	 * 
	 * @param type
	 * @return Integer
	 */
	public Integer getInt(short type) {
		CFlowField field = this.fields.get(type);
		// The map is read first, but for type -1 a set exporter replaces whatever the map
		// returned.
		if(type == EXPORTER_TYPE && this.exporter != null) {
			field = new CFlowField(EXPORTER_TYPE, this.exporter);
		}
		if(field == null) {
			return null;
		}
		return field.getValueAsInteger();
	}
	
	/**
	 * Gets the key field value as Long.
	 * 
	 * @param type
	 * @return Long
	 */
	public Long getLong(short type) {
		
		CFlowField field = this.fields.get(type);

		if(type == EXPORTER_TYPE && this.exporter != null) {
			field = new CFlowField(EXPORTER_TYPE, this.exporter);
		}
		if(field == null) {
			return null;
		}
		return field.getValueAsLong();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// 1 - Options
		out.writeBoolean(this.options);
		// 2 - Fields
		int fieldCount = this.fields.size();
		// The count and every length are written as one byte, and readExternal reads them back
		// unsigned. They must stay within 0 to 255 to round-trip.
		out.writeByte(fieldCount);
		// Each field is written as a length byte, a two-byte type, then the value bytes;
		// readExternal reads them back in this order.
		Iterator<Short> it = this.fields.keySet().iterator();
		while(it.hasNext()) {
			CFlowField field = this.fields.get(it.next());
			int fieldLength = field.getLength();
			out.writeByte(fieldLength);
			out.writeShort(field.getType());
			for(int i = 0; i < fieldLength; i++) {
				out.writeByte(field.getValue()[i]);
			}
		}
		// 3 - Exporter address
		out.writeByte(exporter.length);
		for(int j = 0; j < exporter.length; j++) {
			out.writeByte(exporter[j]);
		}
		// 4 - Relative time
		out.writeLong(relativeTime);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// 1 - Options
		this.options = in.readBoolean();
		// A new map is built, so any fields held before the read are discarded.
		this.fields = new HashMap<Short, CFlowField>();
		// 2 - Fields
		int fieldCount = in.readUnsignedByte();
		for(int i = 0; i < fieldCount; i++) {
			int fieldLength = in.readUnsignedByte();
			short fieldType = in.readShort();
			byte[] fieldValue = new byte[fieldLength];
			for(int j = 0; j < fieldLength; j++) {
				fieldValue[j] = in.readByte();
			}
			CFlowField field = new CFlowField(fieldType, fieldValue);
			this.fields.put(field.getType(), field);
		}
		// 3 - Exporter address
		int addrLength = in.readByte();
		this.exporter = new byte[addrLength];
		for(int k = 0; k < addrLength; k++) {
			this.exporter[k] = in.readByte();
		}
		// ipAddress is transient, so it is rebuilt from the exporter bytes that were just read.
		this.ipAddress = IPAddressFactory.createAddress(this.exporter);
		// 4 - Relative time
		this.relativeTime = in.readLong();
	}

	public IPAddress getIpAddress() {
		return ipAddress;
	}

	public IPAddress getNextHop(){
	    return nextHop;
    }

    public void setNextHop(IPAddress nextHop){
	    this.nextHop = nextHop;
    }

	public IPAddress getSrcOrDstIpAddress(TrafficOrigin origin) {
		CFlowField addressField;
		switch(origin){
			// IPv4 is tried first and IPv6 only when no IPv4 field exists. A flow with neither
			// yields null.
			case SOURCE:
				addressField = getField(CFlowType.IPV4_SRC_ADDR.type());
				if(addressField == null) {
					addressField = getField(CFlowType.IPV6_SRC_ADDR.type());
				}
				break;
			case DESTINATION:
				addressField = getField(CFlowType.IPV4_DST_ADDR.type());
				if(addressField == null) {
					addressField = getField(CFlowType.IPV6_DST_ADDR.type());
				}
				break;
			default:
				return null;
		}

		if(addressField != null) {
			// Each call builds a new IPAddress from the raw field bytes.
			return IPAddressFactory.createAddress(addressField.getValue());
		}
		return null;
	}

	public void removeField(short type){
        this.fields.remove(type);
    }
}
