package rs.zendenix.icmynet.flow.aggregator.alarm;

import rs.zendenix.icmynet.model.event.Event;

/**
 * Simple POJO class. It stores Alarm name and Source description. Purpose of this class is to
 * identify already generated events.
 */
public class EventIdentifier {
	
	/**
	 * Alarm (activator) name
	 */
	private String alarmName;
	
	/**
	 * Source descriptor
	 */
	private String sourceDescription;

	/**
	 * Both fields come from the event. equals and hashCode expect them to be non-null.
	 */
	public EventIdentifier(Event event) {
		alarmName = event.getActivatorDescription();
		sourceDescription = event.getSourceDescription();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EventIdentifier) {
			EventIdentifier id = (EventIdentifier) obj;
			// A null alarm name or source description here throws NullPointerException.
			return (alarmName.equals(id.alarmName) && sourceDescription.equals(id.sourceDescription));
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash uses the same two fields as equals. Calling a setter after the object is put in
		// a hash-based collection leaves it under its old hash.
		return alarmName.hashCode() + 12 * sourceDescription.hashCode();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Alarm name: " + alarmName + "\n" + "Source Description: " + sourceDescription;
	}

	/**
	 * @return the alarmName
	 */
	public String getAlarmName() {
		return alarmName;
	}

	/**
	 * @param alarmName the alarmName to set
	 */
	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}

	/**
	 * @return the sourceDescription
	 */
	public String getSourceDescription() {
		return sourceDescription;
	}

	/**
	 * @param sourceDescription the sourceDescription to set
	 */
	public void setSourceDescription(String sourceDescription) {
		this.sourceDescription = sourceDescription;
	}
	
}
