package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Interface protocol traffic of the second grain (netflow.exporter_interface_protocol_g2 and its
 * weekly partitions).
 */
@Entity
@Table(name = "exporter_interface_protocol_g2", schema = "netflow")
public class ExporterInterfaceProtocolG2 extends ExporterTrafficEntity {
}
