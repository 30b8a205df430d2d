package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Columns of the conversation (source, destination, service, protocol and initiator side) traffic
 * of one exporter (netflow.exporter_device_conversation_g*), as ExporterWriter inserts them; a row
 * per grain time and conversation.
 */
@MappedSuperclass
public abstract class ExporterDeviceConversation extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;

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

    @Column(name = "byte_src")
    private Long byteSrc;

    @Column(name = "pack_src")
    private Long packSrc;

    @Column(name = "flow_src")
    private Long flowSrc;

    @Column(name = "byte_dst")
    private Long byteDst;

    @Column(name = "pack_dst")
    private Long packDst;

    @Column(name = "flow_dst")
    private Long flowDst;
}
