package rs.zendenix.icmynet.model.netflow.interfaces;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.ExporterTrafficEntity;

/**
 * Interface conversation traffic of the third grain (netflow.exporter_interface_conversation_g3
 * and its weekly partitions).
 */
@Entity
@Table(name = "exporter_interface_conversation_g3", schema = "netflow")
public class ExporterInterfaceConversationG3 extends ExporterTrafficEntity {
}
