package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Columns of the total traffic of one exporter interface (netflow.exporter_interface_total_g*), as
 * InterfaceWriter inserts them; a row per grain time, interface.
 */
@MappedSuperclass
public abstract class ExporterInterfaceTotal extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;

    @Column(name = "interface")
    private Integer interfaceIndex;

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

    @Column(name = "byte_init")
    private Long byteInit;

    @Column(name = "byte_resp")
    private Long byteResp;

    @Column(name = "pack_init")
    private Long packInit;

    @Column(name = "pack_resp")
    private Long packResp;

    @Column(name = "flow_init")
    private Long flowInit;

    @Column(name = "flow_resp")
    private Long flowResp;
}
