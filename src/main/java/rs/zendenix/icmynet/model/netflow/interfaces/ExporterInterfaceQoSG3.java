package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Interface type of service traffic of the third grain (netflow.exporter_interface_qos_g3 and its
 * weekly partitions).
 */
@Entity
@Table(name = "exporter_interface_qos_g3", schema = "netflow")
public class ExporterInterfaceQoSG3 extends ExporterTrafficEntity {
}
