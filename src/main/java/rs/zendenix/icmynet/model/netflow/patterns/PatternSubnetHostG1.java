package rs.zendenix.icmynet.model.netflow.patterns;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * The host traffic of a traffic pattern, subnet or subnet set in the first grain
 * (netflow.pattern_subnet_host_g1 and its weekly partitions), as PatternWriter inserts it. Subnet
 * and set are null where the row belongs to the pattern itself.
 */
@Entity
@Table(name = "pattern_subnet_host_g1", schema = "netflow")
public class PatternSubnetHostG1 extends CommonEntity {

    @Column(name = "pattern")
    private Long pattern;

    @Column(name = "subnet")
    private Long subnet;

    @Column(name = "set")
    private Long set;

    @Column(name = "host")
    private IPAddress host;

    @Column(name = "byte_in_src")
    private Long byteInSrc;

    @Column(name = "byte_in_dst")
    private Long byteInDst;

    @Column(name = "byte_out_src")
    private Long byteOutSrc;

    @Column(name = "byte_out_dst")
    private Long byteOutDst;

    @Column(name = "pack_in_src")
    private Long packInSrc;

    @Column(name = "pack_in_dst")
    private Long packInDst;

    @Column(name = "pack_out_src")
    private Long packOutSrc;

    @Column(name = "pack_out_dst")
    private Long packOutDst;

    @Column(name = "flow_in_src")
    private Long flowInSrc;

    @Column(name = "flow_in_dst")
    private Long flowInDst;

    @Column(name = "flow_out_src")
    private Long flowOutSrc;

    @Column(name = "flow_out_dst")
    private Long flowOutDst;
}
