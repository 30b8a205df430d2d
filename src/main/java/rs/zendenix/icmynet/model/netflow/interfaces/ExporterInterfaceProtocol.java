package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Columns of the protocol traffic of one exporter interface
 * (netflow.exporter_interface_protocol_g*), as InterfaceWriter inserts them; a row per grain time,
 * interface and protocol.
 */
@MappedSuperclass
public abstract class ExporterInterfaceProtocol extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;

    @Column(name = "interface")
    private Integer interfaceIndex;

    @Column(name = "protocol")
    private Integer protocol;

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
