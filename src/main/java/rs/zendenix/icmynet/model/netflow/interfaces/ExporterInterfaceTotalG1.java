package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Interface total traffic of the first grain (one or five minutes)
 * (netflow.exporter_interface_total_g1 and its weekly partitions).
 */
@Entity
@Table(name = "exporter_interface_total_g1", schema = "netflow")
public class ExporterInterfaceTotalG1 extends ExporterTrafficEntity {
}
