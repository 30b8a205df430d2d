package rs.zendenix.icmynet.flow.aggregator.common.traffic.elements;

import java.util.Arrays;
import java.util.List;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.manager.mapping.cache.ProtocolCache;
import rs.zendenix.icmynet.manager.mapping.cache.ServiceCache;
import rs.zendenix.icmynet.model.mapping.ProtocolInfo;
import rs.zendenix.icmynet.model.mapping.ServiceInfo;

/**
 * 
 * Keeping record of Conversation specific statistics (contains two Volume objects, one for each address, and one Volume with initiator/responder statistics)
 */
public class SingleConversationCounter implements SingleCounter {
	private final String id;
	private Volume volume_first;
	private Volume volume_second;
	private Volume volumeInitResp;
	private IPAddress firstAddress;
	private IPAddress secondAddress;
	private ProtocolInfo protocol;
	private ServiceInfo service;
	/**
	 * This stays null until setSourceInitiator is called. count and isSourceInitiator unbox it, so
	 * that call must come first or they throw NullPointerException.
	 */
	private Boolean isSourceInitiator=null;

	/**
	 * Resolves the service and protocol from the caches and creates empty volumes
	 */
	public SingleConversationCounter(String id, IPAddress firstIpAddress, IPAddress secondIpAddress, int port, int protocol ) {
		this.id = id;
		
		this.firstAddress = firstIpAddress;
		this.secondAddress = secondIpAddress;
		this.service = ServiceCache.getInstance().getService(port);
		this.protocol = ProtocolCache.getInstance().getProtocol(protocol);
		
		volume_first = new Volume();
		volume_second = new Volume();
		volumeInitResp = new Volume();
	}

	/**
	 * Builds a new total on each call, so changes to the result never reach the stored counters.
	 * Only in/out figures are summed, since merge does not carry initiator/responder counts.
	 */
	public Volume getVolume() {
		Volume volume_total = new Volume();
		volume_total.merge(volume_first);
		volume_total.merge(volume_second);
		return volume_total;
	}

	public Volume getSourceVolume() {
		return volume_first;
	}

	public Volume getDestinationVolume() {
		return volume_second;
	}
	
	/**
	 * Extract the values into two Volume objects (based on origin address - source/destination)
	 *@see Volume
	 */
	public void count(long bytes, long packets, long flows, TrafficDirection direction, IPAddress source) {
		// Any source other than firstAddress, including one that matches neither address, is
		// counted on the second volume.
		if (source.equals(firstAddress)) {
			if (direction == TrafficDirection.IN) {
				volume_first.addInTraffic(bytes, packets, flows);
			} else if (direction == TrafficDirection.OUT) {
				volume_first.addOutTraffic(bytes, packets, flows);
			}
		} else {
			if (direction == TrafficDirection.IN) {
				volume_second.addInTraffic(bytes, packets, flows);
			} else if (direction == TrafficDirection.OUT) {
				volume_second.addOutTraffic(bytes, packets, flows);
			}
		}
		
		// This runs even when direction is neither IN nor OUT, so the initiator/responder totals
		// can exceed the in/out totals.
		if(isSourceInitiator)
			volumeInitResp.addInitiatorTraffic(bytes, packets, flows);
		else
			volumeInitResp.addResponderTraffic(bytes, packets, flows);
	}
	/**
	 * @see Volume
	 */
	public Volume getVolumeInitResp() {
		return volumeInitResp;
	}
	/**
	 * @see Volume
	 */
	public void setVolumeInitResp(Volume volumeInitResp) {
		this.volumeInitResp = volumeInitResp;
	}
	
	@Override
	public List<Volume> getVolumes() {
		// A single element holding the combined total from getVolume, without initiator/responder
		// figures.
		return Arrays.asList( getVolume() );
	}

	@Override
	public String getIdentifier() {
		return id;
	}
	/**
	 * @return Returns the firstAddress.
	 * @see IPAddress
	 */
	public IPAddress getFirstAddress() {
		return firstAddress;
	}
	/**
	 * @return Returns the secondAddress.
	 * @see IPAddress
	 */
	public IPAddress getSecondAddress() {
		return secondAddress;
	}
	/**
	 * @return Returns the protocol.
	 * @see ProtocolInfo
	 */
	public ProtocolInfo getProtocol() {
		return protocol;
	}
	/**
	 * @return Returns the service.
	 * @see ServiceInfo
	 */
	public ServiceInfo getService() {
		return service;
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this==obj) return true;
		if(obj==null) return false;
		
		if(obj instanceof SingleConversationCounter)
			return id.equals(((SingleConversationCounter)obj).id);
		
		return false;
	}
	
	/**
	 * Generates a conversation key that is identical for all traffic between two hosts in both directions
	 */
	public static String generateKeyTwoIps(IPAddress ip1, IPAddress ip2, int port, int protocol ) {
		StringBuilder sb = new StringBuilder();
		
		// Putting the smaller address first makes the key independent of argument order: (B, A,
		// 80, 6) and (A, B, 80, 6) both give "A-B:80:6" when A sorts before B. Equal addresses
		// give "A-A:80:6".
		if( ip1.compareTo( ip2 )<0 ) {
			sb.append( ip1.toString() )
			.append( "-" )
			.append( ip2.toString() );
		} else {
			sb.append( ip2.toString() )
			.append( "-" )
			.append( ip1.toString() );
		}
		sb.append( ":" )
		.append( port )
		.append( ":" )
		.append( protocol );
		
		return sb.toString();
	}
	/**
	 * Adds a port and a protocol to an IP address
	 */
	public static String generateKeyOneIp(IPAddress ip, int port, int protocol ) {
		// Example: address A, port 53 and protocol 17 give "A:53:17".
		StringBuilder sb = new StringBuilder();
		
		sb.append( ip.toString() )
		.append( ":" )
		.append( port )
		.append( ":" )
		.append( protocol );
		
		return sb.toString();
	}

	@Override
	public String toString() {
		return id.toString();
	}

	/**
	 *  @return Returns whether the source was the request originator.
	 */
	public boolean isSourceInitiator() {
		return isSourceInitiator;
	}

	/**
	 *  @param isSourceInitiator Set if source was the request originator (or not).
	 */
	public void setSourceInitiator(boolean isSourceInitiator) {
		this.isSourceInitiator = isSourceInitiator;
	}
}
