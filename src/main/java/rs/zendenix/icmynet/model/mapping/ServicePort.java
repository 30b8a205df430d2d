/*
 * Maps a row of mapping.service_port: a port number tied to its owning ServiceInfo. Only this
 * package can build one with values, as ServiceInfo does for a bare port; JPA uses the protected
 * constructor.
 */
package rs.zendenix.icmynet.model.mapping;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A transport port assigned to a service.
 */
@Entity
@Table(name = "service_port", schema = "mapping")
public class ServicePort {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is the owning side of ServiceInfo.servicePorts (mappedBy "service"), so JPA writes the
     * link from this column, not from the service's list.
     */
    @ManyToOne
    @JoinColumn(name = "service_id", nullable = false)
    private ServiceInfo service;

    @Column(name = "port", nullable = false)
    private Integer port;

    protected ServicePort() {
    }

    /**
     * Neither argument is checked here, although both columns are declared NOT NULL.
     */
    ServicePort(ServiceInfo service, Integer port) {
        this.service = service;
        this.port = port;
    }

    public Integer getPort() {
        return port;
    }
}
