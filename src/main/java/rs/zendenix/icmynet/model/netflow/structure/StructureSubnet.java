package rs.zendenix.icmynet.model.netflow.structure;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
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
 * A subnet (CIDR block) of a traffic pattern and its child subnets. A top-level subnet names its
 * pattern (pattern_id), a child its parent subnet (parent_id).
 */
@Entity
@Table(name = "structure_subnet", schema = "netflow")
public class StructureSubnet {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "address", nullable = false)
    private IPAddress address;

    @OneToMany
    @JoinColumn(name = "parent_id")
    @OrderBy("id")
    private List<StructureSubnet> children = new ArrayList<>();

    /**
     * The id, as a key of the configuration.
     */
    public Long getId() {
        return id;
    }

    /**
     * The id, as the subnet's key in the counters.
     */
    public Long getSubnetId() {
        return id;
    }

    public IPAddress getAddress() {
        return address;
    }

    public List<StructureSubnet> getChildren() {
        return children;
    }
}
