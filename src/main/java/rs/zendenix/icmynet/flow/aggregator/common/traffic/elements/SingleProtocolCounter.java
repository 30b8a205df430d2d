/*
 * Accumulates in and out traffic for one protocol number in a single Volume, with the number's
 * decimal text as its SingleCounter key.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic.elements;

import java.util.Arrays;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;

public class SingleProtocolCounter implements SingleCounter 
{
	private int protocol;
	private Volume volume;
	
	public SingleProtocolCounter( int protocol )
	{
		this.protocol = protocol;
		volume = new Volume();
	}
	
	public int getProtocolNumber()
	{
		return protocol;
	}
	
	public Volume getVolume()
	{
		return volume;
	}
	
	public void count( long bytes, long packets, long flows, TrafficDirection direction )
	{
		// There is no source/destination split here, and a direction other than IN or OUT, null
		// included, is ignored.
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
		// The returned fixed-size list holds the live Volume, so changes to it show up in this
		// counter.
		return Arrays.asList( volume );
	}

	@Override
	public String getIdentifier() {
		return protocol+"";
	}
	
}
