package rs.zendenix.icmynet.flow.aggregator.alarm;

import java.util.Arrays;
import java.util.stream.Stream;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;

/**
 * Helper class for alarm traffic stream 
 */
public class IncludeExcludeObjectHelper {
	
	/**
	 * Checks if given list contains multiple values concatenated with ';' 
	 * @param list values to check
	 * @return true if list is not null and contains ';'
	 */
	public static boolean isMultiple(String list) {
		// A single value with no ';' returns false, and so does an empty string.
		return list != null && list.contains(";");
	}
	
	/**
	 * Builds ip stream from input list
	 * @param alarm alarm instance
	 * @return Stream of Ip addresses included.
	 */
	public static Stream<IPAddress> getIncludeIpStream(NetflowAlarm alarm) {
		return provideStream(alarm.getIncludedObjectIds());
	}
	
	/**
	 * Builds ip stream from input list
	 * @param alarm alarm instance
	 * @return Stream of Ip addresses excluded.
	 */
	public static Stream<IPAddress> getExcludeIpStream(NetflowAlarm alarm) {
		return provideStream(alarm.getExcludedObjectIds());
	}
	
	/**
	 * Converts string to stream of {@link IPAddress} instances
	 * @param ips addresses separated with ';'
	 * @return Stream of Ip addresses
	 */
	private static Stream<IPAddress> provideStream(String ips) {
		// split drops trailing empty parts, so "a;b;" gives two addresses. "a;;b" and "" still
		// pass empty strings to createAddress. A null list throws NullPointerException.
		String [] ipAddresses = ips.split(";");      
		return Arrays.stream(ipAddresses).map(IPAddressFactory::createAddress);
	}
}
