/*
 * Accumulates traffic for one service number, kept in one Volume for flows where it appeared on
 * the source side and one for the destination side; count chooses the Volume by origin and the
 * in/out fields by direction, and the key is the number's decimal text.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic.elements;

import java.util.Arrays;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;

public class SingleServiceCounter implements SingleCounter
{
	private int service;
	private Volume src;
	private Volume dst;
	
	public SingleServiceCounter( int service )
	{
		this.service = service;
		src = new Volume();
		dst = new Volume();
	}
	
	public int getService()
	{
		return service;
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
		// Flows whose origin or direction matches none of the branches, null included, are not
		// counted.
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
	public List<Volume> getVolumes() {
		// Source volume first, destination second, and both are the live objects.
		return Arrays.asList( src, dst );
	}

	@Override
	public String getIdentifier() {
		return service+"";
	}
	
}
