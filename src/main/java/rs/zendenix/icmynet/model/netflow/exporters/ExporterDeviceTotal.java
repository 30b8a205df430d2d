package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Columns of the total traffic of one exporter (netflow.exporter_device_total_g*), as
 * ExporterWriter inserts them; a row per grain time.
 */
@MappedSuperclass
public abstract class ExporterDeviceTotal extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;

    @Column(name = "byte")
    private Long bytes;

    @Column(name = "pack")
    private Long packets;

    @Column(name = "flow")
    private Long flows;

    @Column(name = "byte_init")
    private Long byteInit;

    @Column(name = "pack_init")
    private Long packInit;

    @Column(name = "flow_init")
    private Long flowInit;

    @Column(name = "byte_resp")
    private Long byteResp;

    @Column(name = "pack_resp")
    private Long packResp;

    @Column(name = "flow_resp")
    private Long flowResp;
}
