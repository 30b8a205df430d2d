package rs.zendenix.icmynet.elastic;

/**
 * The index_tag of a netflow counter document: which counter node (exporter device, exporter
 * interface, pattern/subnet/set, user mapping) and which view (AS, conversation, host, protocol,
 * QoS, service, total) it belongs to. The tag name is node + "_" + view, e.g. "ei_as".
 */
public enum ElasticIndicesTag {

    EXPORTER_DEVICE_AS("ed", "as"),
    EXPORTER_DEVICE_CONVERSATION("ed", "co"),
    EXPORTER_DEVICE_HOST("ed", "ho"),
    EXPORTER_DEVICE_PROTOCOL("ed", "pr"),
    EXPORTER_DEVICE_QOS("ed", "qs"),
    EXPORTER_DEVICE_SERVICE("ed", "se"),
    EXPORTER_DEVICE_TOTAL("ed", "to"),

    EXPORTER_INTERFACE_AS("ei", "as"),
    EXPORTER_INTERFACE_CONVERSATION("ei", "co"),
    EXPORTER_INTERFACE_HOST("ei", "ho"),
    EXPORTER_INTERFACE_PROTOCOL("ei", "pr"),
    EXPORTER_INTERFACE_QOS("ei", "qs"),
    EXPORTER_INTERFACE_SERVICE("ei", "se"),
    EXPORTER_INTERFACE_TOTAL("ei", "to"),

    PATTERN_SUBNET_AS("ps", "as"),
    PATTERN_SUBNET_CONVERSATION("ps", "co"),
    PATTERN_SUBNET_HOST("ps", "ho"),
    PATTERN_SUBNET_PROTOCOL("ps", "pr"),
    PATTERN_SUBNET_QOS("ps", "qs"),
    PATTERN_SUBNET_SERVICE("ps", "se"),
    PATTERN_SUBNET_TOTAL("ps", "to"),

    USER_MAPPING_AS("um", "as"),
    USER_MAPPING_CONVERSATION("um", "co"),
    USER_MAPPING_HOST("um", "ho"),
    USER_MAPPING_PROTOCOL("um", "pr"),
    USER_MAPPING_QOS("um", "qs"),
    USER_MAPPING_SERVICE("um", "se"),
    USER_MAPPING_TOTAL("um", "to");

    private final String tagName;

    ElasticIndicesTag(String node, String view) {
        this.tagName = node + "_" + view;
    }

    /**
     * @return the value of the index_tag field, e.g. "ed_to"
     */
    public String getTagName() {
        return tagName;
    }
}
