/*
 * Holds one pattern's configuration: its id, a list of criteria, and subnets and sets keyed by
 * their own ids, plus an XOR checksum for each of those three groups. Callers fill the collections
 * through the add or set methods, then call calculateChecksums so that getChecksum and the
 * per-group getters reflect the contents. The three checksum fields start at zero and change only
 * inside calculateChecksums, which XORs into them without resetting.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigurationPattern {
    /**
     * Id
     */
    private long id;
    /**
     * Criteria
     */
    private List<ConfigurationCriteria> criteria = new ArrayList<ConfigurationCriteria>();
    /**
     * Subnets
     */
    private HashMap<Long, ConfigurationSubnet> subnets;
    /**
     * Sets
     */
    private HashMap<Long, ConfigurationSet> sets;
    /**
     * Criteria checksum
     */
    private long criteriaHash;
    /**
     * Subnet checksum
     */
    private long subnetHash;
    /**
     * Set checksum
     */
    private long setHash;

    /**
     * Constructor
     */
    public ConfigurationPattern() {
    }

    public ConfigurationPattern(long id) {
        this();
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<ConfigurationCriteria> getCriteria() {
        return this.criteria;
    }

    /**
     * Recreates the list if setCriteria was given null, so adding still works after that.
     */
    public void addCriteria(ConfigurationCriteria criteria) {
        if (this.criteria == null) {
            this.criteria = new ArrayList<ConfigurationCriteria>();
        }
        this.criteria.add(criteria);
    }

    public void setCriteria(List<ConfigurationCriteria> criteria) {
        this.criteria = criteria;
    }

    public HashMap<Long, ConfigurationSubnet> getSubnets() {
        return this.subnets;
    }

    /**
     * The map starts null, so this throws NullPointerException until a subnet has been added or a
     * map has been set.
     */
    public ConfigurationSubnet getSubnet(long id) {
        return this.subnets.get(id);
    }

    /**
     * A subnet whose id is already present replaces the earlier entry, so it counts only once in
     * the subnet checksum.
     */
    public void addSubnet(ConfigurationSubnet subnet) {
        if (this.subnets == null) {
            this.subnets = new HashMap<Long, ConfigurationSubnet>();
        }
        this.subnets.put(subnet.getId(), subnet);
    }

    public void setSubnets(HashMap<Long, ConfigurationSubnet> subnets) {
        this.subnets = subnets;
    }

    public HashMap<Long, ConfigurationSet> getSets() {
        return this.sets;
    }

    /**
     * Like getSubnet, this throws NullPointerException while the set map is still null.
     */
    public ConfigurationSet getSet(long id) {
        return this.sets.get(id);
    }

    /**
     * A set with an id already in the map replaces the earlier one.
     */
    public void addSet(ConfigurationSet set) {
        if (this.sets == null) {
            this.sets = new HashMap<Long, ConfigurationSet>();
        }
        this.sets.put(set.getId(), set);
    }

    public void setSets(HashMap<Long, ConfigurationSet> sets) {
        this.sets = sets;
    }

    /**
     * XOR of the criteria, subnet and set checksums; this is zero until calculateChecksums has run
     * over non-empty groups.
     */
    public long getChecksum() {
        return this.criteriaHash ^ this.subnetHash ^ this.setHash;
    }

    public long getCriteriaChecksum() {
        return this.criteriaHash;
    }

    public long getSubnetChecksum() {
        return this.subnetHash;
    }

    public long getSetChecksum() {
        return this.setHash;
    }

    /**
     * XORs each member's checksum into the running fields without clearing them first, so a second
     * call over unchanged contents cancels the first and returns every field to zero. Order of
     * members does not matter, and two equal checksums cancel, for example 5 ^ 5 = 0.
     * ConfigurationSet.getChecksum returns stored fields, so each set must have run its own
     * calculateChecksums before this, or it contributes zero.
     */
    public void calculateChecksums() {
        if (this.criteria != null && this.criteria.size() > 0) {
            for (ConfigurationCriteria criteria : this.criteria) {
                this.criteriaHash ^= criteria.getChecksum();
            }
        }

        if (this.subnets != null && this.subnets.size() > 0) {
            for (ConfigurationSubnet subnet : this.subnets.values()) {
                this.subnetHash ^= subnet.getChecksum();
            }
        }

        if (this.sets != null && this.sets.size() > 0) {
            for (ConfigurationSet set: this.sets.values()) {
                this.setHash ^= set.getChecksum();
            }
        }
    }
}
