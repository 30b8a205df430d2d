package rs.zendenix.icmynet.elastic;

import java.util.HashMap;
import java.util.Map;

/**
 * The indices of the bidirectional-flow analysis: entropies (monthly), aggregated top data and
 * anomaly metrics (daily, anomaly-metrics cluster) and raw bidirectional flows (daily, raw-data
 * cluster). Each gives its index prefix and maps the names the writers hold (CSV column names,
 * "aggregation key_attribute" header pairs) to document field names.
 */
public enum ElasticEntropyIndicesConstants {

    ENTROPY("entropy_", true),
    AGGREGATED_DATA("aggregated_data_", false),
    ANOMALY_METRICS("anomaly_metrics_", true),
    RAW_DATA("raw_data_", false);

    /** IP version of a raw flow; the name travels as text through the Chronicle queue. */
    public enum IPversion {
        IPv4, IPv6
    }

    /** What exported a raw flow; the name travels as text through the Chronicle queue. */
    public enum exportedBy {
        netflow, sflow
    }

    /** The fields every index of this family has under the same name. */
    private static final String[] COMMON_FIELDS = { "time", "tenant_id", "traffic_class_id" };

    /**
     * Raw flows: the 24 CSV columns (initiator side = source, responder side = destination) and
     * the values the raw writer adds.
     */
    private static final String[][] RAW_DATA_FIELDS = {
        { "FLOW_START_MILLIS", "start" }, { "FLOW_END_MILLIS", "end" },
        { "IPV4_SRC_ADDR", "initIP" }, { "L4_SRC_PORT", "initPort" },
        { "IPV4_DST_ADDR", "respIP" }, { "L4_DST_PORT", "respPort" },
        { "PROTOCOL", "protocol" }, { "FLOW_DURATION_MILLIS", "duration" },
        { "IN_BYTES", "initBytes" }, { "IN_PKTS", "initPackets" },
        { "OUT_BYTES", "respBytes" }, { "OUT_PKTS", "respPackets" },
        { "IPV4_NEXT_HOP", "initNextHop" }, { "DST_NEXT_HOP", "respNextHop" },
        { "TCP_FLAGS", "initFlags" }, { "DST_FLAGS", "respFlags" },
        { "SRC_TOS", "initTOS" }, { "DST_DSCP", "respTOS" },
        { "INPUT_SNMP", "initInterfaceIn" }, { "OUTPUT_SNMP", "initInterfaceOut" },
        { "DST_INPUT_SNMP", "respInterfaceIn" }, { "DST_OUTPUT_SNMP", "respInterfaceOut" },
        { "SRC_AS", "initAS" }, { "DST_AS", "respAS" },
        { "initiatingFlowsNum", "initFlows" }, { "respondingFlowsNum", "respFlows" },
        { "IPversion", "IPversion" }, { "exportedBy", "exportedBy" },
        { "src-dst IPV4_EXP_ADDR", "exporterIP" } };

    private final String indexPrefix;
    /** Whether "aggregation key_attribute" header pairs map to fields (entropy results). */
    private final boolean headerFields;
    private final Map<String, String> fields = new HashMap<>();

    ElasticEntropyIndicesConstants(String indexPrefix, boolean headerFields) {
        this.indexPrefix = indexPrefix;
        this.headerFields = headerFields;
    }

    static {
        for (ElasticEntropyIndicesConstants index : values()) {
            for (String field : COMMON_FIELDS) {
                index.fields.put(field, field);
            }
        }
        for (String[] pair : RAW_DATA_FIELDS) {
            RAW_DATA.fields.put(pair[0], pair[1]);
        }
    }

    /**
     * @return the prefix of the index names; the writers append the date
     */
    public String getIndexPrefix() {
        return indexPrefix;
    }

    /**
     * Field name of a cell. For the entropy and anomaly-metrics indices a header pair such as
     * "src-dst_E(D(bytes))" becomes "src_dst_E_D_bytes" (every run of characters other than
     * letters and digits turns into one underscore).
     *
     * @return the field name, or null when the name has no field in this index
     */
    public String getCellMappedFieldName(String name) {
        if (name == null) {
            return null;
        }
        String field = fields.get(name);
        if (field != null || !headerFields) {
            return field;
        }
        field = name.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
        return field.isEmpty() ? null : field;
    }
}
