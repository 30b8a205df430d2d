/*
 * Accumulates traffic totals for one AS number in two Volume objects, one for traffic where the AS
 * is the source and one where it is the destination; count routes each flow into them, and
 * getVolumes and getIdentifier expose them as a SingleCounter.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic.elements;

import java.util.Arrays;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;

public class SingleAsCounter implements SingleCounter
{
	private long as;
	private Volume src;
	private Volume dst;
	
	public SingleAsCounter( long as )
	{
		this.as = as;
		src = new Volume();
		dst = new Volume();
	}
	
	public long getAsNumber()
	{
		return as;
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
		// An origin or direction that matches none of these branches, null included, is dropped
		// without being counted.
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
	public List<Volume> getVolumes() 
	{
		return Arrays.asList( src, dst );
	}

	@Override
	public String getIdentifier() {
		// Decimal text of the number, so AS 65000 gives "65000".
		return as+"";
	}

}
