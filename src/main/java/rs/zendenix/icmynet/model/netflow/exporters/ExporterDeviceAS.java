package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * Columns of the autonomous system traffic of one exporter (netflow.exporter_device_as_g*), as
 * ExporterWriter inserts them; a row per grain time and autonomous system.
 */
@MappedSuperclass
public abstract class ExporterDeviceAS extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;

    @Column(name = "\"as\"")
    private Integer asNumber;

    @Column(name = "byte_src")
    private Long byteSrc;

    @Column(name = "byte_dst")
    private Long byteDst;

    @Column(name = "pack_src")
    private Long packSrc;

    @Column(name = "pack_dst")
    private Long packDst;

    @Column(name = "flow_src")
    private Long flowSrc;

    @Column(name = "flow_dst")
    private Long flowDst;
}
