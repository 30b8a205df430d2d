/*
 * Kinds of change or event an observer registers for and is notified about.
 */
package rs.zendenix.icmynet.flow.configuration;

public enum ObservationType {

	PATTERN_SUBNET_STRUCTURE,
	FLOW_FILTERING,
	FLOW_SAMPLE_RATIO,
	COUNTER_CONFIGURATION,
	ARCHIVER_PROPERTIES,
	SERVICE_PORT,
	SERVICE_MAPPINGS,
	EXPORTER_PERSIST,
	DEDUPLICATION,
	USER_MAPPING,
	USER_DEFINED_FILTER
}
