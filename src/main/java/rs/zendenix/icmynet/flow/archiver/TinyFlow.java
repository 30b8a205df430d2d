/*
 * Compact form of a flow record: an options flag, an exporter address, a relative time and the
 * field values packed into one byte array. The packed layout is a count byte, then for each field
 * a length byte, a two-byte type and the value bytes. The two constructors that take a flow fill
 * only the packed array, while the int constructor and readExternal fill the transient
 * type-to-value map. Lookups such as get, getInt and createCFlowField read that map, so an
 * instance built from a flow needs initValues() first. writeExternal repacks the map when it
 * exists and otherwise writes the stored array.
 */
package rs.zendenix.icmynet.flow.archiver;

import gnu.trove.map.TShortObjectMap;
import gnu.trove.map.hash.TShortObjectHashMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.HashMap;

import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;

public class TinyFlow implements Externalizable {

    private static final long serialVersionUID = 1L;
    /**
     * Type -1 stands for the exporter address, which is kept outside the field map; get and
     * createCFlowField answer it from the exporter field.
     */
    private static final short EXPORTER_TYPE = -1;

    private boolean options;
    private byte[] exporter;
    private byte[] bytes;
    private long relativeTime;
    /**
     * Null until the int constructor or initValues creates it; writeExternal stores its contents
     * through packValues.
     */
    private transient TShortObjectMap<byte[]> fieldValues;

    public TinyFlow() {
    }

    /**
     * Starts an empty map for setField to fill; bytes stays null, so writeExternal must pack the
     * map.
     */
    public TinyFlow(int fieldCount) {

        fieldValues = new TShortObjectHashMap<>(fieldCount);
    }

    public TinyFlow(CFlow flow) {

        relativeTime = flow.getRelativeTime();
        exporter = flow.getExporterAddress();
        options = flow.isOptions();

        HashMap<Short, CFlowField> flowFields = flow.getFields();
        // For two fields of 4 and 2 value bytes the size is 1 + (3+4) + (3+2) = 13.
        ByteBuffer buffer = ByteBuffer.allocate(calculateBufferSize(flowFields));

        // The count and the lengths are single bytes read back unsigned, so they must stay within
        // 0..255.
        buffer.put((byte)flowFields.size());

        for (CFlowField field : flowFields.values()) {

            buffer.put((byte) field.getLength());
            buffer.putShort(field.getType());

            buffer.put(field.getValue());
        }

        // The buffer is full to capacity, so rewinding makes remaining() equal the whole packed
        // length.
        buffer.rewind();

        bytes = new byte[buffer.remaining()];

        buffer.get(bytes);
    }

    /**
     * Builds the same packed layout from the legacy flow type, with options always false.
     */
    public TinyFlow(rs.zendenix.icmynet.flow.collector.cisco.flow.CFlow flow) {

        relativeTime = flow.getRelativeTime();
        exporter = flow.getExporterAddress();
        options = false;

        HashMap<Short, rs.zendenix.icmynet.flow.collector.cisco.flow.CFlowField> flowFields = flow.getFields();
        ByteBuffer buffer = ByteBuffer.allocate(calculateBufferSizeForLegacyCFlow(flowFields));

        buffer.put((byte)flowFields.size());

        for (rs.zendenix.icmynet.flow.collector.cisco.flow.CFlowField field : flowFields.values()) {

            buffer.put((byte) field.getLength());
            buffer.putShort(field.getType());

            buffer.put(field.getValue());
        }

        buffer.rewind();

        bytes = new byte[buffer.remaining()];

        buffer.get(bytes);
    }

    public CFlowField createCFlowField(short type) {

        if (type == EXPORTER_TYPE) {

            return new CFlowField(EXPORTER_TYPE, exporter);
        }

        byte[] value = fieldValues.get(type);

        if (value != null) {

            return new CFlowField(type, value);
        }

        return null;
    }

    public void setField(CFlowField field) {

        setField(field.getType(), field.getValue());
    }

    public void setField(short type, byte[] value) {

        fieldValues.put(type, value);
    }

    /**
     * Builds a new HashMap on each call, wrapping every map entry in a CFlowField.
     */
    HashMap<Short, CFlowField> getFields() {

        HashMap<Short, CFlowField> fields = new HashMap<>();

        fieldValues.forEachEntry((type, value) -> {

            fields.put(new Short(type), new CFlowField(type, value));

            return true;
        });

        return fields;
    }

    private byte[] getValue(short type) {

        return fieldValues.get(type);
    }

    public int getFieldCount() {

        return fieldValues.size();
    }

    public byte[] getExporterAddress() {

        return exporter;
    }

    public void setExporterAddress(byte[] address) {

        this.exporter = address;
    }

    public long getRelativeTime() {

        return relativeTime;
    }

    public void setRelativeTime(long relativeTime) {

        this.relativeTime = relativeTime;
    }

    public boolean isOptions() {

        return options;
    }

    public void setOptions(boolean options) {

        this.options = options;
    }

    public byte[] get(short type) {

        if (type == EXPORTER_TYPE) {

            return exporter;
        }

        return getValue(type);
    }

    /**
     * Only one-byte values qualify; the byte 0xFF becomes -1 as a short and masking turns it into
     * 255.
     */
    public Short getShort(short type) {

        byte[] value = getValue(type);

        if (value != null && value.length == 1) {

            short temp = (short) value[0];
            temp &= 0xFF; // cleanup sign extension
            return temp;
        }

        return null;
    }

    /**
     * Reads one or two bytes as an unsigned big-endian number: {0x01, 0xF4} gives 1, shifted to
     * 256, plus 244 = 500.
     */
    public Integer getInt(short type) {

        byte[] value = getValue(type);

        if (value == null || value.length < 1 || value.length > 2) {

            return null;
        }

        int temp = 0;

        for (int i = 0; i < value.length; ++i) {

            temp += value[i] < 0 ? 256 + value[i] : (int) value[i];

            if (i < value.length - 1) {

                temp <<= 8;
            }
        }

        return temp;
    }

    /**
     * Same decoding for one to four bytes; four 0xFF bytes give 4294967295, which needs a long.
     */
    public Long getLong(short type) {

        byte[] value = getValue(type);

        if (value == null || value.length < 1 || value.length > 4) {

            return null;
        }

        long temp = 0;

        for (int i = 0; i < value.length; ++i) {

            temp += value[i] < 0 ? 256 + value[i] : (int) value[i];

            if (i < value.length - 1) {

                temp <<= 8;
            }
        }

        return temp;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        out.writeBoolean(options);

        // The map wins when present, so setField changes are written; otherwise the stored bytes
        // go out unchanged.
        byte[] packed = fieldValues != null ? packValues() : bytes;

        out.writeInt(packed.length);
        out.write(packed);

        // The exporter length is one byte that readExternal reads back signed, so lengths up to
        // 127 round-trip, which covers 4- and 16-byte addresses.
        out.writeByte(exporter.length);
        out.write(exporter);
        out.writeLong(relativeTime);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        options = in.readBoolean();

        int bytesLength = in.readInt();

        bytes = new byte[bytesLength];

        for (int i = 0; i < bytesLength; ++i) {

            bytes[i] = in.readByte();
        }

        // Decoding at once lets a deserialized instance answer lookups without a separate
        // initValues call.
        initValues(bytes);

        int exporterLength = in.readByte();

        exporter = new byte[exporterLength];

        for (int i = 0; i < exporterLength; ++i) {

            exporter[i] = in.readByte();
        }

        relativeTime = in.readLong();
    }

    private void initValues(byte[] bytes) {

        // The null guard decodes at most once, so later calls keep the existing map and any
        // setField changes.
        if (fieldValues == null) {

            assert bytes != null;

            ByteBuffer buffer = ByteBuffer.wrap(bytes);

            int fieldCount = Byte.toUnsignedInt(buffer.get());

            fieldValues = new TShortObjectHashMap<>(fieldCount);

            for (int i = 0; i < fieldCount; ++i) {

                int len = Byte.toUnsignedInt(buffer.get());
                short typ = buffer.getShort();

                byte[] val = new byte[len];
                // Throws BufferUnderflowException if the array is shorter than its declared
                // lengths.
                buffer.get(val);

                fieldValues.put(typ, val);
            }
        }
    }

    /**
     * Lets package code decode the map for an instance built from a flow, whose map is still null.
     */
    void initValues() {

        initValues(bytes);
    }

    private byte[] packValues() {

        // One byte for the count plus three header bytes per field, as in calculateBufferSize.
        int size = 1;

        for (byte[] value : fieldValues.valueCollection()) {
            size += 3 + value.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(size);

        buffer.put((byte) fieldValues.size());

        fieldValues.forEachEntry((type, value) -> {

            buffer.put((byte) value.length);
            buffer.putShort(type);
            buffer.put(value);

            return true;
        });

        // array() returns the backing array, whose length equals size exactly.
        return buffer.array();
    }

    /**
     * Follows the packed layout; calculateBufferSizeForLegacyCFlow does the same for the legacy
     * field type.
     */
    private int calculateBufferSize(HashMap<Short, CFlowField> fields) {

        int size = 1;

        for (CFlowField field : fields.values()) {
            size += 3;
            size += field.getValue().length;
        }

        return size;
    }

    private int calculateBufferSizeForLegacyCFlow(HashMap<Short, rs.zendenix.icmynet.flow.collector.cisco.flow.CFlowField> fields) {

        int size = 1;

        for (rs.zendenix.icmynet.flow.collector.cisco.flow.CFlowField field : fields.values()) {
            size += 3;
            size += field.getValue().length;
        }

        return size;
    }
}
