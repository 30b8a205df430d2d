package rs.zendenix.icmynet.model.multilog;

import java.util.Date;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * One received syslog message: the address it came from, the time it tells (the time of receipt when
 * it tells none) and its text (the MSG part, without the syslog header).
 */
public class SyslogMessage {

    private final IPAddress exporterAddress;
    private final Date time;
    private final String message;

    public SyslogMessage(IPAddress exporterAddress, Date time, String message) {
        this.exporterAddress = exporterAddress;
        this.time = time;
        this.message = message;
    }

    public IPAddress getExporterAddress() {
        return exporterAddress;
    }

    public Date getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SyslogMessage from " + exporterAddress + " at " + time + ": " + message;
    }
}
