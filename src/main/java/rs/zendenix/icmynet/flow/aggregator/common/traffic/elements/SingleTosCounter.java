/*
 * Accumulates in and out traffic for one TOS value in a single Volume; count picks the in or out
 * fields by direction, and the key is the value as decimal text, so 8 gives "8".
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic.elements;

import java.util.Arrays;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;

public class SingleTosCounter implements SingleCounter 
{
	private int tos;
	private Volume volume;
	
	public SingleTosCounter( int tos )
	{
		this.tos = tos;
		volume = new Volume();
	}
	
	public int getTosNumber()
	{
		return tos;
	}
	
	public Volume getVolume()
	{
		return volume;
	}
	
	public void count( long bytes, long packets, long flows, TrafficDirection direction )
	{
		// Any other direction, null included, is ignored.
		if( direction == TrafficDirection.IN )
		{
			volume.addInTraffic( bytes, packets, flows );
		} else
		if( direction == TrafficDirection.OUT)
		{
			volume.addOutTraffic( bytes, packets, flows );
		}
	}
	
	@Override
	public List<Volume> getVolumes() {
		return Arrays.asList( volume );
	}

	@Override
	public String getIdentifier() {
		return tos+"";
	}
	
}
