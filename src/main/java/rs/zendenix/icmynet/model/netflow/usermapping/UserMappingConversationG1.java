package rs.zendenix.icmynet.model.netflow.usermapping;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * The conversation (source, destination, service, protocol and initiator side) traffic of one end
 * user in the first grain (netflow.user_mapping_conversation_g1 and its weekly partitions), as
 * UserMappingWriter inserts it.
 */
@Entity
@Table(name = "user_mapping_conversation_g1", schema = "netflow")
public class UserMappingConversationG1 extends CommonEntity {
}
