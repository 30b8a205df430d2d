package rs.zendenix.icmynet.model.netflow;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * A row of an exporter or interface traffic table, which names the exporter it was counted on
 * (pattern and user traffic tables have no exporter column).
 */
@MappedSuperclass
public abstract class ExporterTrafficEntity extends CommonEntity {

    @Column(name = "exporter")
    private IPAddress exporter;
}
