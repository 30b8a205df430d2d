/*
 * Pairs a field type code with its raw value bytes and converts those bytes to unsigned big-endian
 * numbers. Equality and hashing go by type and byte content, so fields built from different arrays
 * with the same bytes match.
 */
package rs.zendenix.icmynet.flow.collector.cisco.flow;

import java.io.Serializable;

public class CFlowField implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private short type;
	private byte[] value;
	
	public CFlowField() {
		super();
	}
	
	public CFlowField(short type, byte[] value) {
		super();
		this.type = type;
		this.value = value;
	}

	public short getType() {
		return type;
	}

	public short getLength() {
		return (short) value.length;
	}

	public byte[] getValue() {
		return value;
	}
	
	public Short getValueAsShort() {
		if(value == null) {
			return null;
		}
		// Only the first byte is read, masked to 0 to 255. A value of {0xC8, 0x01} gives 200, and
		// an empty array throws.
		short temp = (short) value[0];
		temp &= 0xff;
		return temp;
	}
	
	public Integer getValueAsInteger() {
		if(value == null) {
			return null;
		}
		int temp = 0;
		// Bytes are read big-endian, each as unsigned, and at most the first four are used. For
		// {0x01, 0x02}: 1, shifted to 256, plus 2 gives 258. Extra bytes are ignored, four bytes
		// with the top bit set come out negative, and an empty array gives 0.
		int limit = value.length<=4 ? value.length : 4;
		for(int i = 0; i < limit; i++) {
			temp += value[i] < 0 ? 256+value[i] : value[i];
			if(i < limit-1) {
				temp = temp << 8;
			}
		}
		return temp;
	}
	
	public Long getValueAsLong() {
		if(value == null) {
			return null;
		}
		long temp = 0;
		// Works like getValueAsInteger but reads up to eight bytes.
		int limit = value.length<=8 ? value.length : 8;
		for(int i = 0; i < limit; i++) {
			temp += value[i] < 0 ? 256+value[i] : value[i];
			if(i < limit-1) {
				temp = temp << 8;
			}
		}
		return temp;
	}
	
	@Override
	public boolean equals(Object obj) {
		//Simple test for equality, check type, length and value byte for byte
		if(obj instanceof CFlowField) {
			CFlowField o = (CFlowField) obj;
			if(this.type == o.type) {
				if(this.value.length == o.value.length) {
					for(int i = 0; i < this.value.length; i++) {
						if(this.value[i] != o.value[i]) {
							return false;
						}						
					}
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for(int i = 0; i < this.value.length; i++) {
			// Sums the unsigned bytes and the type, so any two fields that are equal under equals
			// get the same hash.
			hash = hash + (this.value[i] & 0xff);
		}
		hash = hash + this.type;
		return hash;
	}

}
