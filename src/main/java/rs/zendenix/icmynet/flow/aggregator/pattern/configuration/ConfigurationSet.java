package rs.zendenix.icmynet.flow.aggregator.pattern.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * Describes an address set: a list of IP addresses and child sets keyed by id, with one XOR
 * checksum over the addresses and another over the children. calculateChecksums folds in each
 * address's string hash and each child's stored checksum. Both fields start at zero, so children
 * must calculate their own checksums before the parent does, or they add nothing.
 */
public class ConfigurationSet {
    /**
     * Id
     */
    private long id;
    /**
     * Addresses
     */
    private List<IPAddress> addresses;
    /**
     * Children
     */
    private HashMap<Long, ConfigurationSet> children;
    /**
     * Address checksum
     */
    private long addressHash;
    /**
     * Children checksum
     */
    private long childrenHash;

    /**
     * Constructor
     */
    public ConfigurationSet() {
    }

    public ConfigurationSet(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<IPAddress> getAddresses() {
        return this.addresses;
    }

    public void addAddress(IPAddress address) {
        if (this.addresses == null) {
            this.addresses = new ArrayList<IPAddress>();
        }
        this.addresses.add(address);
    }

    public void setAddresses(List<IPAddress> addresses) {
        this.addresses = addresses;
    }

    public HashMap<Long, ConfigurationSet> getChildren() {
        return this.children;
    }

    /**
     * A child with an id already present replaces the earlier one.
     */
    public void addChild(ConfigurationSet child) {
        if (this.children == null) {
            this.children = new HashMap<Long, ConfigurationSet>();
        }
        this.children.put(child.getId(), child);
    }

    public void setChildren(HashMap<Long, ConfigurationSet> children) {
        this.children = children;
    }

    /**
     * Zero until calculateChecksums has run over at least one address or child.
     */
    public long getChecksum() {
        return this.addressHash ^ this.childrenHash;
    }

    public long getAddressChecksum() {
        return this.addressHash;
    }

    public long getChildrenChecksum() {
        return this.childrenHash;
    }

    /**
     * Accumulates into the existing fields without a reset, so a repeated call undoes the previous
     * one. Each address hash is an int that is sign-extended to long before the XOR, so a negative
     * hash such as -1 sets all 32 upper bits of addressHash. Children are read through
     * getChecksum, which gives only what their own earlier calculateChecksums stored.
     */
    public void calculateChecksums() {
        if (this.addresses != null && this.addresses.size() > 0) {
            for (IPAddress address : this.addresses) {
                this.addressHash ^= address.toString().hashCode();
            }
        }

        if (this.children != null && this.children.size() > 0) {
            for (ConfigurationSet child: this.children.values()) {
                this.childrenHash ^= child.getChecksum();
            }
        }
    }
}
