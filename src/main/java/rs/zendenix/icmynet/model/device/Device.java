/*
 * JPA entity for device.device, holding the management address, a set of roles, a primary SNMP
 * policy, an ordered list of further policies and the owned subdevices. Roles and the primary
 * policy load eagerly with the device; the listed policies and the subdevices use JPA's default
 * lazy loading for to-many associations, so reading them needs an open entity manager. Subdevices
 * are owned: cascade ALL with orphan removal saves, updates and deletes them with the device, and
 * removing one from the list deletes its row. Equality moves from address to id once an id exists.
 */
package rs.zendenix.icmynet.model.device;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.core.policy.SnmpPolicy;

/**
 * A network device: its management address, roles (device types), SNMP policies and subdevices
 * (interfaces). Flow exporters are devices with the EXPORTER type. Two stored devices are equal when
 * their ids are; two unsaved ones (no id) when their addresses are.
 */
@Entity
@Table(name = "device", schema = "device")
public class Device {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * May be null; two unsaved devices with null addresses then count as equal.
     */
    @Column(name = "ip_address")
    private IPAddress ipAddress;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    /**
     * Stored as enum names in device.device_type, one row per role; being a set, a role added
     * twice is kept once.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "device_type", schema = "device", joinColumns = @JoinColumn(name = "device_id"))
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private Set<DeviceType> deviceTypes = new HashSet<>();

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "primary_policy_id")
    private SnmpPolicy primaryPolicy;

    @ManyToMany
    @JoinTable(name = "device_policy", schema = "device", joinColumns = @JoinColumn(name = "device_id"),
            inverseJoinColumns = @JoinColumn(name = "policy_id"))
    @OrderColumn(name = "position")
    private List<SnmpPolicy> policies = new ArrayList<>();

    /**
     * mappedBy makes Subdevice.device the owning side, so device_id is written from the subdevice,
     * which is why addSubdevice sets it; the list is read back sorted by subdevice id.
     */
    @OneToMany(mappedBy = "device", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private List<Subdevice> subdevices = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public IPAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IPAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Set<DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    /**
     * No change when the role is already present, as the field is a HashSet.
     */
    public void addDeviceType(DeviceType type) {
        deviceTypes.add(type);
    }

    public boolean isDeviceTypeExporter() {
        return deviceTypes.contains(DeviceType.EXPORTER);
    }

    public SnmpPolicy getPrimaryPolicy() {
        return primaryPolicy;
    }

    public void setPrimaryPolicy(SnmpPolicy primaryPolicy) {
        this.primaryPolicy = primaryPolicy;
    }

    /**
     * @return the first of the device's listed policies, or null when it lists none
     */
    public SnmpPolicy getFirstPolicy() {
        // Independent of primaryPolicy: this neither falls back to it nor checks that it is in the
        // list.
        return policies.isEmpty() ? null : policies.get(0);
    }

    public List<Subdevice> getSubdevices() {
        return subdevices;
    }

    /**
     * Adds the subdevice and makes this device its owner.
     */
    public void addSubdevice(Subdevice subdevice) {
        // The back-reference comes first because Subdevice owns the relationship; a subdevice only
        // added to the list would be saved without device_id, which that non-null column rejects.
        subdevice.setDevice(this);
        subdevices.add(subdevice);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        Device other = (Device) o;
        // Once either side has an id, ids decide, so a saved device never equals an unsaved one
        // with the same address (an id against null is unequal).
        if (getId() != null || other.getId() != null) {
            return Objects.equals(getId(), other.getId());
        }
        // Both unsaved: the addresses decide.
        return Objects.equals(getIpAddress(), other.getIpAddress());
    }

    @Override
    public int hashCode() {
        // Follows equals, hashing the id when saved and the address otherwise; saving therefore
        // changes the hash, and an unsaved device held in a HashSet or as a map key is not found
        // again after it gets an id.
        return getId() != null ? getId().hashCode() : Objects.hashCode(getIpAddress());
    }

    @Override
    public String toString() {
        return name + " (" + ipAddress + ")";
    }
}
