package rs.zendenix.icmynet.flow.collector.flow;

import java.io.Serializable;

public class CFlowField implements Serializable {

	private static final long serialVersionUID = 1L;

	private short type;
	private byte[] value;

	public CFlowField() {
	}

	public CFlowField(short type, byte[] value) {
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

	/**
	 * Get value as short, from the first byte only
	 * 
	 * @return 'null' if the value has not been set
	 */
	public Short getValueAsShort() {
		if (value == null) {
			return null;
		}
		// Only value[0] is used, as unsigned 0..255, so {0x01, 0x02} gives 1. An empty array
		// throws ArrayIndexOutOfBoundsException.
		short temp = value[0];
		temp = (short) (temp & 0xff);
		return temp;
	}

	/**
	 * Get value as integer, from at most the first 4 bytes
	 * 
	 * @return 'null' if the value has not been set
	 */
	public Integer getValueAsInteger() {
		if (value == null) {
			return null;
		}
		// Up to the first 4 bytes are read big-endian, with 256 added to negative bytes to treat
		// them as unsigned, so {0x01, 0xBB} gives 443. Four bytes with the top bit set wrap
		// negative, e.g. four 0xFF bytes give -1. An empty value gives 0.
		Integer temp = 0;
		int limit = (value.length <= 4) ? value.length : 4;
		for (int i = 0; i < limit; i++) {
			temp += (value[i] < 0) ? (Integer.valueOf(256) + (int) value[i])
					: Integer.valueOf(value[i]);
			if (i < limit - 1) {
				temp <<= 8;
			}
		}
		return temp;
	}

	/**
	 * Get value as long, from at most the first 8 bytes
	 * 
	 * @return 'null' if the value has not been set
	 */
	public Long getValueAsLong() {
		if (value == null) {
			return null;
		}

		// This is the same scheme over up to 8 bytes. Eight bytes with the top bit set wrap to a
		// negative long.
		long temp = 0;
		int limit = (value.length <= 8) ? value.length : 8;
		for (int i = 0; i < limit; i++) {
			temp += (value[i] < 0) ? (Long.valueOf(256) + (long) value[i])
					: Long.valueOf(value[i]);
			if (i < limit - 1) {
				temp <<= 8;
			}
		}
		return temp;
	}

	/**
	 * Compare netflow field objects
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CFlowField) {
			CFlowField o = (CFlowField) obj;
			if (this.type == o.type) {
				if (this.value.length == o.value.length) {
					for (int i = 0; i < value.length; i++) {
						if (value[i] != o.value[i]) {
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
		}
		return false;
	}

	/**
	 * Calculates hash
	 */
	public int hashCode() {
		// Equal type and bytes always give the same sum, which keeps this consistent with equals.
		// Reordered bytes collide, e.g. {1,2} and {2,1}.
		int hash = 0;
		for (int i = 0; i < value.length; i++) {
			int helper = value[i] & 0xff;
			hash += helper;
		}
		hash += type;
		return hash;
	}

}
