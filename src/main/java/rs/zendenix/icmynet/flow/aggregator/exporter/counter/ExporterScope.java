/*
 * Base for the exporter-wide counters: it holds the exporter id and address that subclasses set in
 * their constructors, and reports the EXPORTER scope. Both the source address and the exporter
 * accessors return the same address field.
 */
package rs.zendenix.icmynet.flow.aggregator.exporter.counter;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

public abstract class ExporterScope implements SmartCounter
{
	protected Long exporterId;
	protected IPAddress exporterAddress;
	
	protected boolean wroteTraffic = false;
	
	public IPAddress getExporter()
	{
		return exporterAddress;
	}
	
	public void setExporter(IPAddress exporter)
	{
		this.exporterAddress = exporter;
	}
	
	public void setExporterId(Long exporterId)
	{
		this.exporterId = exporterId;
	}
	
	@Override
	public NetflowAlarmScopeType getScopeType()
	{
		return NetflowAlarmScopeType.EXPORTER;
	}

	@Override
	public String getScopeId()
	{
		// The scope is named by the id when it is known, otherwise by the address text; with id 42
		// the result is "42".
		return exporterId==null?exporterAddress.toString():exporterId.toString();
	}

    @Override
	public IPAddress getSourceIP()
	{
		return exporterAddress;
	}
	
	@Override
	public boolean didWriteTraffic()
	{
		return wroteTraffic;
	}
}
