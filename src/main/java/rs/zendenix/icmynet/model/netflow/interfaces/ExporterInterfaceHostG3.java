package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Interface host traffic of the third grain (netflow.exporter_interface_host_g3 and its weekly
 * partitions).
 */
@Entity
@Table(name = "exporter_interface_host_g3", schema = "netflow")
public class ExporterInterfaceHostG3 extends ExporterTrafficEntity {
}
