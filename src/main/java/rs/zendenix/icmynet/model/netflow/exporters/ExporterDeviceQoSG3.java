package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Exporter type of service traffic of the third grain (netflow.exporter_device_qos_g3 and its
 * weekly partitions).
 */
@Entity
@Table(name = "exporter_device_qos_g3", schema = "netflow")
public class ExporterDeviceQoSG3 extends ExporterTrafficEntity {
}
