/*
 * Identifies a conversation between two IP addresses on a given service port and transport
 * protocol. An instance is built either from raw values, with the two addresses put in a fixed
 * order, or by parsing a text identifier. The service and protocol descriptors are looked up in
 * shared singleton caches. Equality and hashing cover the addresses and service, so instances can
 * work as map keys.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic.elements;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.manager.mapping.cache.ProtocolCache;
import rs.zendenix.icmynet.manager.mapping.cache.ServiceCache;
import rs.zendenix.icmynet.model.mapping.ProtocolInfo;
import rs.zendenix.icmynet.model.mapping.ServiceInfo;

public class ConversationIdentifier {

	private static Pattern PATTERN = Pattern.compile( "([\\d\\.]+)\\s?-\\s?([\\d\\.]+):(\\d+):(\\d+)" );

	private IPAddress ipAddress = null;
	private IPAddress ipAddress2 = null;
	private ProtocolInfo protocol = null;
	private ServiceInfo service = null;

	public ConversationIdentifier( IPAddress src, IPAddress dst, int port, int protocolNumber ) {

		// Putting the lower address first makes A-to-B and B-to-A yield equal identifiers. Equal
		// addresses take the else branch with the same result.
		if( src.compareTo( dst ) < 0 ) {

			this.ipAddress = src;
			this.ipAddress2 = dst;

		}
		else {

			this.ipAddress = dst;
			this.ipAddress2 = src;
		}

		this.service = ServiceCache.getInstance().getService( port );
		this.protocol = ProtocolCache.getInstance().getProtocol( protocolNumber );
	}

	public ConversationIdentifier( String identifierString ) {

		Matcher matcher = PATTERN.matcher( identifierString );
		// The whole string must match; the parsed addresses are kept in the given order, not
		// sorted.
		if( matcher.matches() == true ) {

			this.ipAddress = IPAddressFactory.createAddress( matcher.group( 1 ) );
			this.ipAddress2 = IPAddressFactory.createAddress( matcher.group( 2 ) );
			this.service = ServiceCache.getInstance().getService( Integer.parseInt( matcher.group( 3 ) ) );
			this.protocol = ProtocolCache.getInstance().getProtocol( Integer.parseInt( matcher.group( 4 ) ) );
		}
		else {

			throw new IllegalArgumentException( "Identifier string not formated correctly" );
		}
	}

	public IPAddress getFirstAddress() {

		return this.ipAddress;
	}

	public IPAddress getSecondAddress() {

		return this.ipAddress2;
	}

	public ServiceInfo getService() {

		return this.service;
	}

	public ProtocolInfo getProtocol() {

		return this.protocol;
	}

	@Override
	public String toString() {

		return this.ipAddress.toString() + " <=> " + this.ipAddress2.toString() + " (" + this.service.getServiceNameOrPort() + ", " + this.protocol.getProtocolNameOrNumber() + ")";
	}

	@Override
	public int hashCode() {

		// Protocol is left out of the hash, so identifiers differing only by protocol share a hash
		// but stay unequal.
		return this.ipAddress.hashCode() + this.ipAddress2.hashCode() + this.service.hashCode();
	}

	@Override
	public boolean equals( Object obj ) {

		if( obj instanceof ConversationIdentifier ) {

			ConversationIdentifier o = (ConversationIdentifier)obj;
			return this.ipAddress.equals( o.ipAddress ) && this.ipAddress2.equals( o.ipAddress2 ) && this.service.equals( o.service ) && this.protocol.equals( o.protocol );
		}

		return false;
	}

	public String getIdentifierString() {

		// Fields are separated by colons here, unlike the parenthesised toString form.
		return this.ipAddress.toString() + " <=> " + this.ipAddress2.toString() + " : " + this.service.getServiceNameOrPort() + " : " + this.protocol.getProtocolNameOrNumber();
	}
}
