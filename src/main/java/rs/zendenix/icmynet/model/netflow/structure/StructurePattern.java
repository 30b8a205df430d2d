package rs.zendenix.icmynet.model.netflow.structure;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A traffic pattern: the criteria a flow must meet, and the subnet and set trees its traffic is
 * counted in.
 */
@Entity
@Table(name = "structure_pattern", schema = "netflow")
public class StructurePattern {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @OneToMany
    @JoinColumn(name = "pattern_id")
    @OrderBy("id")
    private List<PatternCriteria> criteria = new ArrayList<>();

    @OneToMany
    @JoinColumn(name = "pattern_id")
    @OrderBy("id")
    private List<StructureSubnet> subnets = new ArrayList<>();

    @OneToMany
    @JoinColumn(name = "pattern_id")
    @OrderBy("id")
    private List<StructureSubnetSet> sets = new ArrayList<>();

    /**
     * The id, as a key of the configuration.
     */
    public Long getId() {
        return id;
    }

    /**
     * The id, as the pattern's key in the counters.
     */
    public Long getPatternId() {
        return id;
    }

    public List<PatternCriteria> getCriteria() {
        return criteria;
    }

    /**
     * @return the top-level subnets
     */
    public List<StructureSubnet> getSubnets() {
        return subnets;
    }

    /**
     * @return the top-level sets
     */
    public List<StructureSubnetSet> getSets() {
        return sets;
    }
}
