/*
 * Callback contract for components notified of configuration changes by ObservationType and of a
 * device persisted for an exporter address.
 */
package rs.zendenix.icmynet.flow.configuration;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.device.Device;

public interface ConfigurationObserver {

	public void configurationUpdate(ObservationType type) throws ConfigurationUpdateException;

	public void devicePersist(IPAddress ipAddress, Device device);
}
