/*
 * JPA entity for device.subdevice, a row owned by one device through the non-null device_id
 * column, with its addresses held as an embedded collection. Addresses load eagerly with the
 * subdevice, while the owning device loads lazily and has only a setter, so this class offers no
 * way back to its device. Device.addSubdevice sets the owner; the address list stays free of
 * duplicates only while entries are added through addIpAddress.
 */
package rs.zendenix.icmynet.model.device;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * A part of a device, an interface for now, known by its index on the device (the SNMP ifIndex as
 * text). netflowInterface tells that flows name it as input or output; its IP addresses are kept in
 * device.subdevice_address.
 */
@Entity
@Table(name = "subdevice", schema = "device")
public class Subdevice {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Kept as text, not a number; it must be set before saving because the column is not null.
     */
    @Column(name = "if_index", nullable = false)
    private String index;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "subdevice_type")
    private SubdeviceType subdeviceType;

    /**
     * A Boolean object, so null is a third state beside true and false; unboxing it without a null
     * check throws.
     */
    @Column(name = "netflow_interface")
    private Boolean netflowInterface;

    /**
     * Rows of device.subdevice_address keyed by subdevice_id; with no order column, the order
     * after a reload is whatever the database returns.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "subdevice_address", schema = "device", joinColumns = @JoinColumn(name = "subdevice_id"))
    private List<SubdeviceAddress> ipAddresses = new ArrayList<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id", nullable = false)
    private Device device;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SubdeviceType getSubdeviceType() {
        return subdeviceType;
    }

    public void setSubdeviceType(SubdeviceType subdeviceType) {
        this.subdeviceType = subdeviceType;
    }

    public Boolean getNetflowInterface() {
        return netflowInterface;
    }

    public void setNetflowInterface(Boolean netflowInterface) {
        this.netflowInterface = netflowInterface;
    }

    public List<SubdeviceAddress> getIpAddresses() {
        return ipAddresses;
    }

    /**
     * Adds the address unless the subdevice already has it.
     */
    public void addIpAddress(IPAddress address) {
        // A linear scan using IPAddress.equals on each stored address; a stored entry with a null
        // address would make this throw, which the non-null column rules out for loaded rows.
        for (SubdeviceAddress a : ipAddresses) {
            if (a.getAddress().equals(address)) {
                return;
            }
        }
        // A new entry starts with no exporter mark, since the constructor leaves exporterMarked
        // null.
        ipAddresses.add(new SubdeviceAddress(address));
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public String toString() {
        // Gives, for example, "3 eth0"; a missing name prints as null.
        return index + " " + name;
    }
}
