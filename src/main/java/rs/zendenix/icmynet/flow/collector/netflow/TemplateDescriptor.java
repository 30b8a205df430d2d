package rs.zendenix.icmynet.flow.collector.netflow;

import java.io.Serializable;

/**
 * Describes single template member field
 * This object contains information while one of fields is described
 * Information that should be saved is type and length of field that is described by this object
 *
 */
public class TemplateDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Specifies length (in bytes) for the field described with this object
     */
    private int length;

    /**
     * Specifies type of field described with this object
     */
    private short type;

    /**
     * @param type   type of the field described with this object
     * @param length length (number of bytes) of the field described with this object
     */
    public TemplateDescriptor(short type, int length) {
        this.type = type;
        this.length = length;
    }

    /**
     * @return type of the field described with this object
     */
    public short getType() {
        return this.type;
    }

    /**
     * @return length (number of bytes) of the field described with this object
     */
    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "[type=" + this.type + ";length=" + this.length + "]";
    }
}
