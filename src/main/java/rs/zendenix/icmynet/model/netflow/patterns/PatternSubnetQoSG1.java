package rs.zendenix.icmynet.model.netflow.patterns;

import javax.persistence.Entity;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.netflow.CommonEntity;

/**
 * The type of service traffic of a traffic pattern, subnet or subnet set in the first grain
 * (netflow.pattern_subnet_qos_g1 and its weekly partitions), as PatternWriter inserts it. Subnet
 * and set are null where the row belongs to the pattern itself.
 */
@Entity
@Table(name = "pattern_subnet_qos_g1", schema = "netflow")
public class PatternSubnetQoSG1 extends CommonEntity {
}
