package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Columns of the conversation (source, destination, service, protocol and initiator side) traffic
 * of one exporter interface (netflow.exporter_interface_conversation_g*), as InterfaceWriter
 * inserts them; a row per grain time, interface and conversation.
 */
@MappedSuperclass
public abstract class ExporterInterfaceConversation extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;

    @Column(name = "interface")
    private Integer interfaceIndex;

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
