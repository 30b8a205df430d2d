package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Exporter total traffic of the second grain (netflow.exporter_device_total_g2 and its weekly
 * partitions).
 */
@Entity
@Table(name = "exporter_device_total_g2", schema = "netflow")
public class ExporterDeviceTotalG2 extends ExporterTrafficEntity {
}
