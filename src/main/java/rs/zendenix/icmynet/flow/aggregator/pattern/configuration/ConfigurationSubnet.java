package rs.zendenix.icmynet.flow.aggregator.pattern.configuration;

import java.util.HashMap;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * Subnet of a pattern as configured, with nested child subnets keyed by id. Its checksums are
 * those of the SubnetCounter built from it (hash of the address text, XOR of the children's
 * checksums) and stay zero until calculateChecksums runs, children first.
 */
public class ConfigurationSubnet {

    private final long id;
    private final IPAddress address;
    private final HashMap<Long, ConfigurationSubnet> children = new HashMap<Long, ConfigurationSubnet>();
    private long addressHash;
    private long childrenHash;

    public ConfigurationSubnet(long id, IPAddress address) {
        this.id = id;
        this.address = address;
    }

    public long getId() {
        return this.id;
    }

    public IPAddress getAddress() {
        return this.address;
    }

    public HashMap<Long, ConfigurationSubnet> getChildren() {
        return this.children;
    }

    /** A child with an id already present replaces the earlier one. */
    public void addChild(ConfigurationSubnet child) {
        this.children.put(child.getId(), child);
    }

    public void calculateChecksums() {
        this.addressHash = this.address.toString().hashCode();
        long hash = 0;
        for (ConfigurationSubnet child : this.children.values()) {
            hash ^= child.getChecksum();
        }
        this.childrenHash = hash;
    }

    public long getChecksum() {
        return this.addressHash ^ this.childrenHash;
    }

    public long getAddressChecksum() {
        return this.addressHash;
    }

    public long getChildrenChecksum() {
        return this.childrenHash;
    }
}
