/*
 * Holds running byte, packet and flow totals in two independent pairs, in versus out and initiator
 * versus responder. Each add method bumps one side of one pair, merge folds another Volume's
 * in/out totals into this one, and hasData checks whether any in/out total is positive; as a
 * SingleCounter it lists itself and has a null key.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic.elements;

import java.util.Arrays;
import java.util.List;

/**
 *  Representation of a single 'volume' behavior (contains number of bytes/packets/flows, both directions and initiator/responder values)
 */
public class Volume implements SingleCounter 
{
	
	private long bytesIn = 0l;
	private long bytesOut = 0l;
	private long packetsIn = 0l;
	private long packetsOut = 0l;
	private long flowsIn = 0l;
	private long flowsOut = 0l;
	
	/**
	 * Filled only by addInitiatorTraffic and addResponderTraffic, and left out of both merge and
	 * hasData.
	 */
	private long bytesIni = 0l;
	private long bytesRes = 0l;
	private long packetsIni = 0l;
	private long packetsRes = 0l;
	private long flowsIni = 0l;
	private long flowsRes = 0l;
	
	public long getBytesIn()
	{
		return bytesIn;
	}
	
	public long getBytesOut()
	{
		return bytesOut;
	}
	
	public long getPacketsIn()
	{
		return packetsIn;
	}
	
	public long getPacketsOut()
	{
		return packetsOut;
	}
	
	public long getFlowsIn()
	{
		return flowsIn;
	}
	
	public long getFlowsOut()
	{
		return flowsOut;
	}
	
	public long getBytesIni()
	{
		return bytesIni;
	}
	
	public long getBytesRes()
	{
		return bytesRes;
	}

	
	public long getPacketsIni()
	{
		return packetsIni;
	}
	
	public long getPacketsRes()
	{
		return packetsRes;
	}
	
	public long getFlowsIni()
	{
		return flowsIni;
	}
	
	public long getFlowsRes()
	{
		return flowsRes;
	}
		
	/**
	 * Totals are plain long sums, so arguments are added as given, negatives included, with no
	 * range check.
	 */
	public void addInTraffic( long bytes, long packets, long flows )
	{
		this.bytesIn += bytes;
		this.packetsIn += packets;
		this.flowsIn += flows;
	}
	
	public void addOutTraffic( long bytes, long packets, long flows )
	{
		this.bytesOut += bytes;
		this.packetsOut += packets;
		this.flowsOut += flows;
	}
	
	public void addInitiatorTraffic( long bytes, long packets, long flows )
	{
		this.bytesIni += bytes;
		this.packetsIni += packets;
		this.flowsIni += flows;
	}
	
	public void addResponderTraffic( long bytes, long packets, long flows )
	{
		this.bytesRes += bytes;
		this.packetsRes += packets;
		this.flowsRes += flows;
	}

	/**
	 * Only the six in/out totals are added, and the initiator and responder totals of this Volume
	 * stay as they were, for example zero on a fresh Volume.
	 */
	public void merge( Volume other )
	{
		this.bytesIn += other.bytesIn;
		this.bytesOut += other.bytesOut;
		this.packetsIn += other.packetsIn;
		this.packetsOut += other.packetsOut;
		this.flowsIn += other.flowsIn;
		this.flowsOut += other.flowsOut;
	}
	
	public boolean hasData() {
		// A Volume filled only through addInitiatorTraffic reports false, since those totals are
		// not part of the sum.
		return bytesIn + bytesOut + packetsIn + packetsOut + flowsIn + flowsOut > 0;
	}

	@Override
	public List<Volume> getVolumes() {
		return Arrays.asList( this );
	}

	@Override
	public String getIdentifier() {
		return null;
	}
	
}
