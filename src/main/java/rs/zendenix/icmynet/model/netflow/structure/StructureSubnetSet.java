package rs.zendenix.icmynet.model.netflow.structure;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * A set of addresses and blocks of a traffic pattern and its child sets. A top-level set names its
 * pattern (pattern_id), a child its parent set (parent_id).
 */
@Entity
@Table(name = "structure_subnet_set", schema = "netflow")
public class StructureSubnetSet {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ElementCollection
    @CollectionTable(name = "structure_subnet_set_address", schema = "netflow",
            joinColumns = @JoinColumn(name = "set_id"))
    @Column(name = "address", nullable = false)
    private List<IPAddress> addressRange = new ArrayList<>();

    @OneToMany
    @JoinColumn(name = "parent_id")
    @OrderBy("id")
    private List<StructureSubnetSet> children = new ArrayList<>();

    /**
     * The id, as a key of the configuration.
     */
    public Long getId() {
        return id;
    }

    /**
     * The id, as the set's key in the counters.
     */
    public Long getSubnetSetId() {
        return id;
    }

    public List<IPAddress> getAddressRange() {
        return addressRange;
    }

    public List<StructureSubnetSet> getChildren() {
        return children;
    }
}
