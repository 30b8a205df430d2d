package rs.zendenix.icmynet.flow.observer.device;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.device.Device;

/**
 * Observer pattern: interface for classes that are interested in processing updated Exporter devices
 */
public interface ExporterObserver {

	/**
	 * Sent when an update to exporter device should be processed
	 * @param address the address from which exporter was observed
	 * @param device Updated device
	 */
	default void onExporterPersist(final IPAddress address, final Device device) {};
	
	/**
	 * Sent when an exporter device should be removed
	 * @param device Removed device
	 */
	default void onExporterRemove(final Device device) {};
	
	/**
	 * Sent when removal of an exporter device is done
	 * @param device Removed device
	 */
	default void onExporterRemovalDone(final Device device) {};
	
}
