package rs.zendenix.icmynet.model.netflow.patterns;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * The conversation (source, destination, service, protocol and initiator side) traffic of a
 * traffic pattern, subnet or subnet set in the first grain (netflow.pattern_subnet_conversation_g1
 * and its weekly partitions), as PatternWriter inserts it. Subnet and set are null where the row
 * belongs to the pattern itself.
 */
@Entity
@Table(name = "pattern_subnet_conversation_g1", schema = "netflow")
public class PatternSubnetConversationG1 extends CommonEntity {

    @Column(name = "pattern")
    private Long pattern;

    @Column(name = "subnet")
    private Long subnet;

    @Column(name = "set")
    private Long set;

    @Column(name = "source")
    private IPAddress source;

    @Column(name = "destination")
    private IPAddress destination;

    @Column(name = "service")
    private Integer service;

    @Column(name = "protocol")
    private Integer protocol;

    @Column(name = "is_source_initiator")
    private Boolean sourceInitiator;

    @Column(name = "byte_src_in")
    private Long byteSrcIn;

    @Column(name = "byte_src_out")
    private Long byteSrcOut;

    @Column(name = "pack_src_in")
    private Long packSrcIn;

    @Column(name = "pack_src_out")
    private Long packSrcOut;

    @Column(name = "flow_src_in")
    private Long flowSrcIn;

    @Column(name = "flow_src_out")
    private Long flowSrcOut;

    @Column(name = "byte_dst_in")
    private Long byteDstIn;

    @Column(name = "byte_dst_out")
    private Long byteDstOut;

    @Column(name = "pack_dst_in")
    private Long packDstIn;

    @Column(name = "pack_dst_out")
    private Long packDstOut;

    @Column(name = "flow_dst_in")
    private Long flowDstIn;

    @Column(name = "flow_dst_out")
    private Long flowDstOut;
}
