package rs.zendenix.icmynet.model.netflow.patterns;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * The total traffic of a traffic pattern, subnet or subnet set in the first grain
 * (netflow.pattern_subnet_total_g1 and its weekly partitions), as PatternWriter inserts it. Subnet
 * and set are null where the row belongs to the pattern itself.
 */
@Entity
@Table(name = "pattern_subnet_total_g1", schema = "netflow")
public class PatternSubnetTotalG1 extends CommonEntity {

    @Column(name = "pattern")
    private Long pattern;

    @Column(name = "subnet")
    private Long subnet;

    @Column(name = "set")
    private Long set;

    @Column(name = "byte_in")
    private Long byteIn;

    @Column(name = "byte_out")
    private Long byteOut;

    @Column(name = "pack_in")
    private Long packIn;

    @Column(name = "pack_out")
    private Long packOut;

    @Column(name = "flow_in")
    private Long flowIn;

    @Column(name = "flow_out")
    private Long flowOut;
}
