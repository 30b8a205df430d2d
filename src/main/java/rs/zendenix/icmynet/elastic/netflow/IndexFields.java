package rs.zendenix.icmynet.elastic.netflow;

/**
 * The key fields of the netflow counter documents (everything but the volume units of
 * {@link IndexUnits}). The field name is the constant's name in lower case, e.g. "index_tag".
 */
public enum IndexFields {

    AS,
    DESTINATION,
    EXPORTER,
    GRAIN,
    HOST,
    INDEX_TAG,
    INTERFACE,
    IS_SOURCE_INITIATOR,
    PATTERN,
    PORT,
    PROTOCOL,
    SERVICE,
    SET,
    SOURCE,
    SUBNET,
    TENANT_ID,
    TIME,
    TOS,
    USER_ID;

    private final String fieldName = name().toLowerCase();

    public String getFieldName() {
        return fieldName;
    }
}
