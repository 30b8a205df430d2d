package rs.zendenix.icmynet.model.device;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * An IP address of a subdevice, with the time it was last marked as the address the device exports
 * flows from (null when never).
 */
@Embeddable
public class SubdeviceAddress {

    @Column(name = "address", nullable = false)
    private IPAddress address;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "exporter_marked")
    private Date exporterMarked;

    protected SubdeviceAddress() {
    }

    public SubdeviceAddress(IPAddress address) {
        this.address = address;
    }

    public IPAddress getAddress() {
        return address;
    }

    public Date getExporterMarked() {
        return exporterMarked;
    }

    public void setExporterMarked(Date exporterMarked) {
        this.exporterMarked = exporterMarked;
    }
}
