/*
 * Checked exception thrown from configurationUpdate, carrying the message together with the
 * observer class and observation type involved.
 */
package rs.zendenix.icmynet.flow.configuration;

public class ConfigurationUpdateException extends Exception {

	private static final long serialVersionUID = -3685479375400040005L;

	private Class<? extends ConfigurationObserver> sourceClass;
	private ObservationType observationType;

	public ConfigurationUpdateException(String message, Class<? extends ConfigurationObserver> sourceClass,
			ObservationType type) {
		super(message);
		this.sourceClass = sourceClass;
		this.observationType = type;
	}

	/**
	 * Returns the observer class passed to the constructor, not an ObservationType.
	 */
	public Class<? extends ConfigurationObserver> getType() {
		return sourceClass;
	}

	public ObservationType getObservationType() {
		return observationType;
	}
}
