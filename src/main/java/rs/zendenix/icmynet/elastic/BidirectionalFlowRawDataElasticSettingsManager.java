/*
 * Puts the index template of the raw bidirectional flows on the raw-data cluster. CSV column names
 * are translated into document field names through RAW_DATA.getCellMappedFieldName, and each field
 * is given its Elasticsearch type. The properties are wrapped by ElasticSettingsManager.mapping,
 * placed in a template body with the index pattern and the shard setting, and serialised with
 * Jackson. The JSON is then sent as a plain PUT through the low-level REST client beneath the 8.x
 * client passed to the constructor.
 */
package rs.zendenix.icmynet.elastic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.Request;

import com.fasterxml.jackson.databind.ObjectMapper;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.transport.rest_client.RestClientTransport;

/**
 * Prepares the raw-data cluster: puts the index template of the raw bidirectional flows
 * (raw_data_*). Start and end are dates in "yyyy-MM-dd'T'HH:mm:ss.SSS z"; addresses are ip; ports,
 * volumes, flags, interfaces and AS numbers are long.
 */
public class BidirectionalFlowRawDataElasticSettingsManager {

    private static final Logger logger = LogManager.getLogger(BidirectionalFlowRawDataElasticSettingsManager.class);

    /**
     * Uses a literal 'T' and milliseconds; start and end values that do not follow this format are
     * refused by the date mapping.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS z";

    private final ElasticsearchClient client;

    public BidirectionalFlowRawDataElasticSettingsManager(ElasticsearchClient client) {
        this.client = client;
    }

    /**
     * Puts (or replaces) the template; a failure is logged.
     */
    public void prepareElasticDatabase() {
        ElasticEntropyIndicesConstants raw = ElasticEntropyIndicesConstants.RAW_DATA;
        try {
            Map<String, Object> properties = new LinkedHashMap<>();
            // getCellMappedFieldName renames the CSV names, so FLOW_START_MILLIS becomes "start"
            // and FLOW_END_MILLIS becomes "end".
            properties.put(raw.getCellMappedFieldName("FLOW_START_MILLIS"), ElasticSettingsManager.date(TIME_FORMAT));
            properties.put(raw.getCellMappedFieldName("FLOW_END_MILLIS"), ElasticSettingsManager.date(TIME_FORMAT));
            for (String column : new String[] { "IPV4_SRC_ADDR", "IPV4_DST_ADDR", "IPV4_NEXT_HOP", "DST_NEXT_HOP",
                    "src-dst IPV4_EXP_ADDR" }) {
                // The ip type takes both IPv4 and IPv6 text; "src-dst IPV4_EXP_ADDR" becomes the
                // field exporterIP.
                properties.put(raw.getCellMappedFieldName(column), ElasticSettingsManager.type("ip"));
            }
            for (String column : new String[] { "L4_SRC_PORT", "L4_DST_PORT", "PROTOCOL", "IN_BYTES", "IN_PKTS",
                    "OUT_BYTES", "OUT_PKTS", "TCP_FLAGS", "DST_FLAGS", "SRC_TOS", "DST_DSCP", "INPUT_SNMP",
                    "OUTPUT_SNMP", "DST_INPUT_SNMP", "DST_OUTPUT_SNMP", "SRC_AS", "DST_AS", "initiatingFlowsNum",
                    "respondingFlowsNum" }) {
                // The list includes the flow counts the raw writer adds, so initiatingFlowsNum is
                // mapped as initFlows.
                properties.put(raw.getCellMappedFieldName(column), ElasticSettingsManager.type("long"));
            }
            properties.put(raw.getCellMappedFieldName("FLOW_DURATION_MILLIS"), ElasticSettingsManager.type("double"));
            // IPversion and exportedBy hold the enum names as text (IPv4 or IPv6, netflow or
            // sflow).
            properties.put(raw.getCellMappedFieldName("IPversion"), ElasticSettingsManager.type("keyword"));
            properties.put(raw.getCellMappedFieldName("exportedBy"), ElasticSettingsManager.type("keyword"));
            // These four fields are named directly. tenant_id and traffic_class_id map to
            // themselves, and bidirectional and fromBuffer have no entry in the field table.
            properties.put("tenant_id", ElasticSettingsManager.type("integer"));
            properties.put("traffic_class_id", ElasticSettingsManager.type("keyword"));
            properties.put("bidirectional", ElasticSettingsManager.type("boolean"));
            properties.put("fromBuffer", ElasticSettingsManager.type("boolean"));

            // A LinkedHashMap keeps the keys of the JSON body in insertion order.
            Map<String, Object> template = new LinkedHashMap<>();
            // The pattern raw_data_* covers every daily index the writers create.
            template.put("index_patterns", List.of(raw.getIndexPrefix() + "*"));
            template.put("settings", Map.of("index.number_of_shards", 1));
            template.put("mappings", ElasticSettingsManager.mapping(properties, "keyword"));
            String json = new ObjectMapper().writeValueAsString(template);
            // The template name drops the trailing underscore, so "raw_data_" becomes "raw_data".
            String name = raw.getIndexPrefix().replaceAll("_$", "");
            // Sent as it is: the typed request would turn match_mapping_type into a list, which
            // Elasticsearch 7 rejects.
            Request request = new Request("PUT", "/_template/" + name);
            // The cast on the next line holds for clients built by
            // ElasticConnectionProvider.client8x, which wraps its RestClient in a
            // RestClientTransport.
            request.setJsonEntity(json);
            ((RestClientTransport) client._transport()).restClient().performRequest(request);
            logger.info("Elasticsearch index template " + name + " is in place");
        } catch (Exception e) {
            // Errors, including an error status, which performRequest throws as ResponseException,
            // are only logged, so the caller goes on without the template.
            logger.error("Could not put the Elasticsearch index template of the raw data", e);
        }
    }
}
