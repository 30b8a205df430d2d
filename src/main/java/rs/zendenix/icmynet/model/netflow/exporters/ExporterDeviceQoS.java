package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Columns of the type of service traffic of one exporter (netflow.exporter_device_qos_g*), as
 * ExporterWriter inserts them; a row per grain time and type of service.
 */
@MappedSuperclass
public abstract class ExporterDeviceQoS extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;

    @Column(name = "tos")
    private Integer tos;

    @Column(name = "byte")
    private Long bytes;

    @Column(name = "pack")
    private Long packets;

    @Column(name = "flow")
    private Long flows;
}
