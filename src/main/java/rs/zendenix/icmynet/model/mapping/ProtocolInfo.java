package rs.zendenix.icmynet.model.mapping;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An IP protocol number and its name (null when unnamed). Equal when the numbers are.
 */
@Entity
@Table(name = "protocol", schema = "mapping")
public class ProtocolInfo {

    @Id
    @Column(name = "number")
    private Integer protocolNumber;

    @Column(name = "name")
    private String name;

    protected ProtocolInfo() {
    }

    /**
     * An unnamed protocol.
     */
    public ProtocolInfo(int protocolNumber) {
        this.protocolNumber = protocolNumber;
    }

    public Integer getProtocolNumber() {
        return protocolNumber;
    }

    /**
     * @return the name, or the number when the protocol is unnamed
     */
    public String getProtocolNameOrNumber() {
        return name != null ? name : String.valueOf(protocolNumber);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtocolInfo && protocolNumber.equals(((ProtocolInfo) o).protocolNumber);
    }

    @Override
    public int hashCode() {
        return protocolNumber.hashCode();
    }

    @Override
    public String toString() {
        return getProtocolNameOrNumber();
    }
}
