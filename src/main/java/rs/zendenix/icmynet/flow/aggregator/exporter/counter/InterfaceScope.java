/*
 * Holds the identity that every interface counter shares: the exporter address, an optional
 * exporter id and the interface number. It answers the scope queries of SmartCounter from these.
 * Subclasses set these protected fields in their constructors and add the counting for their own
 * object type.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

public abstract class InterfaceScope implements SmartCounter {
    protected IPAddress exporterAddress;
    protected Long exporterId;
    protected int number;
    protected boolean wroteTraffic = false;

    public IPAddress getExporter() {
        return exporterAddress;
    }

    public void setExporter(IPAddress exporter) {
        this.exporterAddress = exporter;
    }

    public void setExporterId(Long exporterId) {
        this.exporterId = exporterId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public NetflowAlarmScopeType getScopeType() {
        return NetflowAlarmScopeType.INTERFACE;
    }

    @Override
    public String getScopeId() {
        // Uses the numeric id in place of the address when there is one, so id 7 on interface 3
        // gives "7-3". When the id is null, exporterAddress must be non-null.
        return (exporterId == null ? exporterAddress.toString() : exporterId.toString()) + "-" + number;
    }

    @Override
    public IPAddress getSourceIP() {
        return exporterAddress;
    }

    @Override
    public boolean didWriteTraffic() {
        return wroteTraffic;
    }
}
