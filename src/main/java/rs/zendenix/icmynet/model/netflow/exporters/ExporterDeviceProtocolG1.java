package rs.zendenix.icmynet.model.netflow.exporters;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Exporter protocol traffic of the first grain (one or five minutes)
 * (netflow.exporter_device_protocol_g1 and its weekly partitions).
 */
@Entity
@Table(name = "exporter_device_protocol_g1", schema = "netflow")
public class ExporterDeviceProtocolG1 extends ExporterTrafficEntity {
}
