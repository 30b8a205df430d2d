package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Exporter host traffic of the third grain (netflow.exporter_device_host_g3 and its weekly
 * partitions).
 */
@Entity
@Table(name = "exporter_device_host_g3", schema = "netflow")
public class ExporterDeviceHostG3 extends ExporterTrafficEntity {
}
