package rs.zendenix.icmynet.model.netflow.usermapping;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * The autonomous system traffic of one end user in the first grain (netflow.user_mapping_as_g1 and
 * its weekly partitions), as UserMappingWriter inserts it.
 */
@Entity
@Table(name = "user_mapping_as_g1", schema = "netflow")
public class UserMappingASG1 extends CommonEntity {
}
