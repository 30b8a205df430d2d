package rs.zendenix.icmynet.model.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A named service (e.g. HTTP) and its ports, or, for a port no service claims, that bare port (no
 * name). Services are equal when their names are, bare ports when their numbers are.
 */
@Entity
@Table(name = "service", schema = "mapping")
public class ServiceInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @OneToMany(mappedBy = "service")
    @OrderBy("port")
    private List<ServicePort> servicePorts = new ArrayList<>();

    protected ServiceInfo() {
    }

    /**
     * The bare port (no service claims it).
     */
    public ServiceInfo(int port) {
        servicePorts.add(new ServicePort(this, port));
    }

    public List<ServicePort> getServicePorts() {
        return servicePorts;
    }

    /**
     * @return the name, or the port number of a bare port
     */
    public String getServiceNameOrPort() {
        return name != null ? name : String.valueOf(servicePorts.get(0).getPort());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceInfo && getServiceNameOrPort().equals(((ServiceInfo) o).getServiceNameOrPort());
    }

    @Override
    public int hashCode() {
        return getServiceNameOrPort().hashCode();
    }

    @Override
    public String toString() {
        return getServiceNameOrPort();
    }
}
