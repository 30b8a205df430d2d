package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Interface autonomous system traffic of the third grain (netflow.exporter_interface_as_g3 and its
 * weekly partitions).
 */
@Entity
@Table(name = "exporter_interface_as_g3", schema = "netflow")
public class ExporterInterfaceASG3 extends ExporterTrafficEntity {
}
