package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Exporter autonomous system traffic of the second grain (netflow.exporter_device_as_g2 and its
 * weekly partitions).
 */
@Entity
@Table(name = "exporter_device_as_g2", schema = "netflow")
public class ExporterDeviceASG2 extends ExporterTrafficEntity {
}
