/*
 * Checked exception that carries the ConfigurationObserver class that failed and the
 * ObservationType being applied; getType and getObservationType return these two values.
 */
package rs.zendenix.icmynet.flow.observer.configuration;

public class ConfigurationUpdateException extends Exception {

	private static final long serialVersionUID = -3685479375400040005L;

	private Class<? extends ConfigurationObserver> sourceClass;
	
	private ObservationType observationType;
	
	public ConfigurationUpdateException(final String message, 
			final Class<? extends ConfigurationObserver> fromType,
			final ObservationType type) {
		super(message);
		this.sourceClass = fromType;
		this.observationType = type;
	}

	/**
	 * Returns the observer class passed as fromType, not the type of this exception.
	 */
	public Class<? extends ConfigurationObserver> getType() {
		return sourceClass;
	}
	
	public ObservationType getObservationType() {
		return observationType;
	}
}
