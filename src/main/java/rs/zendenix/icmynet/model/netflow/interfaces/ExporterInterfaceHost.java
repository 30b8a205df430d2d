package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Columns of the host traffic of one exporter interface (netflow.exporter_interface_host_g*), as
 * InterfaceWriter inserts them; a row per grain time, interface and host.
 */
@MappedSuperclass
public abstract class ExporterInterfaceHost extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;

    @Column(name = "interface")
    private Integer interfaceIndex;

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
