package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Columns of the protocol traffic of one exporter (netflow.exporter_device_protocol_g*), as
 * ExporterWriter inserts them; a row per grain time and protocol.
 */
@MappedSuperclass
public abstract class ExporterDeviceProtocol extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;

    @Column(name = "protocol")
    private Integer protocol;

    @Column(name = "byte")
    private Long bytes;

    @Column(name = "pack")
    private Long packets;

    @Column(name = "flow")
    private Long flows;
}
