/*
 * Kinds of configuration change passed to ConfigurationObserver.configurationUpdate and carried by
 * ConfigurationUpdateException.
 */
package rs.zendenix.icmynet.flow.observer.configuration;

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
	USER_DEFINED_FILTER,
	REVERSE_DNS_LOOKUP,
	AGGREGATION_INTERVAL, SHOULD_WHOIS;
	
}
