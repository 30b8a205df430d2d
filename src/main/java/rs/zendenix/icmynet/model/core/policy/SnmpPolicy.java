/*
 * Maps one row of device.snmp_policy to a JPA entity whose field initializers give a new policy
 * its defaults: version 2c, community public, port 161, timeout 1500 and one retry. Only the
 * connection settings have getters; the name is read by toString alone and the id by nothing shown
 * here.
 */
package rs.zendenix.icmynet.model.core.policy;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * How to reach a device over SNMP: protocol version ("1" or "2c"), community, UDP port, timeout
 * (milliseconds) and retries. Devices name a primary policy and may list others.
 */
@Entity
@Table(name = "snmp_policy", schema = "device")
public class SnmpPolicy {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "version", nullable = false)
    private String version = "2c";

    @Column(name = "community", nullable = false)
    private String community = "public";

    @Column(name = "port", nullable = false)
    private Integer port = 161;

    @Column(name = "timeout", nullable = false)
    private Integer timeout = 1500;

    @Column(name = "retries", nullable = false)
    private Integer retries = 1;

    public String getVersion() {
        return version;
    }

    public String getCommunity() {
        return community;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public Integer getRetries() {
        return retries;
    }

    @Override
    public String toString() {
        // Gives, for example, "core (SNMP v2c, port 161)"; a null name prints as the text null.
        return name + " (SNMP v" + version + ", port " + port + ")";
    }
}
