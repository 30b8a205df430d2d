package rs.zendenix.icmynet.model.netflow;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * A row of one of the traffic tables in the netflow schema (exporter, interface, pattern and user
 * traffic per grain). Each such table is a master table whose rows live in the weekly partitions
 * PartitionManager creates; a statement on the master reaches all of them. The id is filled in by
 * the table's sequence, as the writers name only the traffic columns.
 */
@MappedSuperclass
public abstract class CommonEntity {

    @Id
    @Column(name = "id")
    private Long id;
}
