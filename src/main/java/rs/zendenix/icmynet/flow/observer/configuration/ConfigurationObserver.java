/*
 * Callback for components that react to a given kind of configuration change and report failure by
 * throwing ConfigurationUpdateException.
 */
package rs.zendenix.icmynet.flow.observer.configuration;

public interface ConfigurationObserver {
	public void configurationUpdate(ObservationType eventType) throws ConfigurationUpdateException;

}
