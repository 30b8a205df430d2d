/*
 * Accumulates traffic totals for one IP address, with separate Volume objects for flows where the
 * host was the source and where it was the destination; count routes each flow by origin and
 * direction, and the SingleCounter methods expose the two Volumes and the address text as key.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic.elements;

import java.util.Arrays;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;

public class SingleHostCounter implements SingleCounter
{
	private IPAddress host;
	private Volume src;
	private Volume dst;
	
	public SingleHostCounter( IPAddress host )
	{
		this.host = host;
		src = new Volume();
		dst = new Volume();
	}
	
	public IPAddress getHostAddress()
	{
		return host;
	}
	
	public Volume getSourceVolume()
	{
		return src;
	}
	
	public Volume getDestinationVolume()
	{
		return dst;
	}
	
	public void count( long bytes, long packets, long flows, TrafficDirection direction, TrafficOrigin origin )
	{
		// Any other origin or direction, null included, adds nothing.
		if( origin == TrafficOrigin.SOURCE )
		{
			if( direction == TrafficDirection.IN )
			{
				src.addInTraffic( bytes, packets, flows );
			} else
			if( direction == TrafficDirection.OUT)
			{
				src.addOutTraffic( bytes, packets, flows );
			}	
		} else 
		if ( origin == TrafficOrigin.DESTINATION )
		{
			if( direction == TrafficDirection.IN )
			{
				dst.addInTraffic( bytes, packets, flows );
			} else
			if( direction == TrafficDirection.OUT)
			{
				dst.addOutTraffic( bytes, packets, flows );
			}	
		}
	}
	
	@Override
	public int hashCode() {
		// Hash follows the host address, while equals is not overridden, so two counters for one
		// address still compare by identity.
		return host.hashCode();
	}

	@Override
	public List<Volume> getVolumes() {
		return Arrays.asList( src, dst );
	}

	@Override
	public String getIdentifier() {
		return host.toString();
	}

}
