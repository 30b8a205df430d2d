package rs.zendenix.icmynet.model.netflow.usermapping;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * The host traffic of one end user in the first grain (netflow.user_mapping_host_g1 and its weekly
 * partitions), as UserMappingWriter inserts it.
 */
@Entity
@Table(name = "user_mapping_host_g1", schema = "netflow")
public class UserMappingHostG1 extends CommonEntity {
}
