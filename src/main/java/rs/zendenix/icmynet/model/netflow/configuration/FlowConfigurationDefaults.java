package rs.zendenix.icmynet.model.netflow.configuration;

/**
 * The flow service's configuration values with their defaults. Ports are UDP ports, timeouts are
 * in seconds, sizes in GB or MB as named.
 */
public final class FlowConfigurationDefaults {

    /** NetFlow/IPFIX collector port: 2055, the port commonly used for NetFlow. */
    public static final NetFlowConfiguration<Integer> SOCKET_PORT = new NetFlowConfiguration<>("SOCKET_PORT", 2055);
    public static final NetFlowConfiguration<Integer> SOCKET_TIMEOUT = new NetFlowConfiguration<>("SOCKET_TIMEOUT", 5);
    /** sFlow collector port: 6343, the port registered for sFlow. */
    public static final NetFlowConfiguration<Integer> S_FLOW_SOCKET_PORT = new NetFlowConfiguration<>("S_FLOW_SOCKET_PORT", 6343);
    public static final NetFlowConfiguration<Integer> S_FLOW_SOCKET_TIMEOUT = new NetFlowConfiguration<>("S_FLOW_SOCKET_TIMEOUT", 5);
    /** Syslog port of the user-mapping collector: 514, the syslog port. */
    public static final NetFlowConfiguration<Integer> END_USER_COLLECTION_PORT = new NetFlowConfiguration<>("END_USER_COLLECTION_PORT", 514);
    public static final NetFlowConfiguration<Integer> END_USER_COLLECTION_PORT_TIMEOUT = new NetFlowConfiguration<>("END_USER_COLLECTION_PORT_TIMEOUT", 5);

    /** Whether addresses are looked up in external services (whois). */
    public static final NetFlowConfiguration<Boolean> SHOULD_LOOKUP = new NetFlowConfiguration<>("SHOULD_LOOKUP", false);
    public static final NetFlowConfiguration<Boolean> DEDUPLICATION = new NetFlowConfiguration<>("DEDUPLICATION", false);

    /** Weeks the coarsest SQL traffic grain is kept. */
    public static final NetFlowConfiguration<Integer> DATABASE_MIN_WEEKS = new NetFlowConfiguration<>("DATABASE_MIN_WEEKS", 52);

    /** Whether counters are written to Elasticsearch. */
    public static final NetFlowConfiguration<Boolean> ELASTICSEARCH = new NetFlowConfiguration<>("ELASTICSEARCH", true);
    /** Limits of the netflow indices; 0 is no limit. */
    public static final NetFlowConfiguration<Double> ELASTIC_MAX_SIZE_GB = new NetFlowConfiguration<>("ELASTIC_MAX_SIZE_GB", 0.0);
    public static final NetFlowConfiguration<Integer> ELASTIC_MAX_SIZE_DAYS = new NetFlowConfiguration<>("ELASTIC_MAX_SIZE_DAYS", 0);
    /** Limits of the raw-data indices; 0 is no limit. ELASTIC_DISK_RAW is a percentage of the disk. */
    public static final NetFlowConfiguration<Double> ELASTIC_MAX_SIZE_GB_RAW = new NetFlowConfiguration<>("ELASTIC_MAX_SIZE_RAW_GB", 0.0);
    public static final NetFlowConfiguration<Integer> ELASTIC_MAX_SIZE_DAYS_RAW = new NetFlowConfiguration<>("ELASTIC_MAX_SIZE_RAW_DAYS", 0);
    public static final NetFlowConfiguration<Integer> ELASTIC_DISK_RAW = new NetFlowConfiguration<>("ELASTIC_DISK_RAW", 0);

    /** Minutes per aggregation period: 1 or 5. */
    public static final NetFlowConfiguration<Integer> AGGREGATION_INTERVAL = new NetFlowConfiguration<>("AGGREGATION_INTERVAL", 1);
    /** Where raw traffic goes: "elastic", or "postgres", with which raw traffic is discarded. */
    public static final NetFlowConfiguration<String> RAWDATA_TYPE = new NetFlowConfiguration<>("RAWDATA_TYPE", "elastic");

    private FlowConfigurationDefaults() {
    }
}
