/*
 * Each row is one set of multipliers shared by every exporter address in its list. The addresses
 * live in exporter_sample_ratio_address, keyed by ratio_id, and load eagerly with the row. Bytes,
 * packets and flows each have their own factor. Each factor starts at 1 in a newly built object,
 * so such a row leaves counts unchanged until a setter changes it.
 */
package rs.zendenix.icmynet.model.netflow.conf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * The factors by which the byte, packet and flow counts of the listed exporters' flows are
 * multiplied (their sampling rates).
 */
@Entity
@Table(name = "exporter_sample_ratio", schema = "netflow")
public class ExporterSampleRatio {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "exporter_sample_ratio_address", schema = "netflow",
            joinColumns = @JoinColumn(name = "ratio_id"))
    @Column(name = "address", nullable = false)
    private List<IPAddress> exporterIpAddresses = new ArrayList<>();

    /**
     * Multiplier for byte counts; for example, a ratio of 100 turns 1,500 sampled bytes into
     * 150,000.
     */
    @Column(name = "bytes_ratio", nullable = false)
    private Integer bytesRatio = 1;

    @Column(name = "packets_ratio", nullable = false)
    private Integer packetsRatio = 1;

    @Column(name = "flows_ratio", nullable = false)
    private Integer flowsRatio = 1;

    /**
     * Returns the mapped list itself rather than a copy, so changes made through it alter this
     * entity's addresses.
     */
    public Collection<IPAddress> getExporterIpAddresses() {
        return exporterIpAddresses;
    }

    public Integer getBytesRatio() {
        return bytesRatio;
    }

    public void setBytesRatio(Integer bytesRatio) {
        this.bytesRatio = bytesRatio;
    }

    public Integer getPacketsRatio() {
        return packetsRatio;
    }

    public void setPacketsRatio(Integer packetsRatio) {
        this.packetsRatio = packetsRatio;
    }

    public Integer getFlowsRatio() {
        return flowsRatio;
    }

    public void setFlowsRatio(Integer flowsRatio) {
        this.flowsRatio = flowsRatio;
    }
}
