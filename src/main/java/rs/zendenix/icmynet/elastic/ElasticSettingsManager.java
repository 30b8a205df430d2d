package rs.zendenix.icmynet.elastic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.common.settings.Settings;

import rs.zendenix.icmynet.elastic.netflow.IndexFields;
import rs.zendenix.icmynet.elastic.netflow.IndexUnits;

/**
 * Prepares the netflow cluster for the counter writers: puts the index template of the netflow
 * grain indices (netflow_g1_*, netflow_g2_*, netflow_g3_*), so that each daily index gets its
 * field types when the first document creates it. Time is a date in "yyyy-MM-dd HH:mm:ss.S"
 * (UTC); the key fields that the roll-up and the volume alarms use in term queries and composite
 * terms are keyword or numeric; the volume units are long and the per-second maxima and minima of
 * the roll-up are double.
 */
public class ElasticSettingsManager {

    private static final Logger logger = LogManager.getLogger(ElasticSettingsManager.class);

    private static final String NETFLOW_TEMPLATE = "netflow";

    private static volatile boolean elasticInitialized = false;
    private static volatile boolean clearCacheAfterInitialization = false;

    private final RestHighLevelClient client;

    public ElasticSettingsManager(RestHighLevelClient client) {
        this.client = client;
    }

    /**
     * @return true when the cluster answers
     */
    public boolean pingElasticDatabase() {
        try {
            return client.ping(RequestOptions.DEFAULT);
        } catch (Exception e) {
            logger.warn("Elasticsearch does not answer: " + e.getMessage());
            return false;
        }
    }

    /**
     * Puts the template; the next counter write then clears the indices cache.
     */
    public void prepareElasticDatabase() {
        prepareElasticDatabase(true);
    }

    /**
     * Puts the template (again: an existing one is replaced). On success the cluster counts as
     * initialized; on failure it is logged and the next call tries again.
     *
     * @param clearCacheAfterInitialization whether the next counter write should clear the
     *                                      netflow indices cache (the writer that prepares the
     *                                      cluster itself clears it)
     */
    public void prepareElasticDatabase(boolean clearCacheAfterInitialization) {
        try {
            List<String> patterns = new ArrayList<>();
            for (ElasticGrainIndices grain : ElasticGrainIndices.values()) {
                if (!patterns.contains(grain.getIndexName() + "*")) {
                    patterns.add(grain.getIndexName() + "*");
                }
            }
            PutIndexTemplateRequest request = new PutIndexTemplateRequest(NETFLOW_TEMPLATE)
                    .patterns(patterns)
                    .settings(Settings.builder().put("index.number_of_shards", 1))
                    .mapping(netflowMapping());
            client.indices().putTemplate(request, RequestOptions.DEFAULT);
            elasticInitialized = true;
            if (clearCacheAfterInitialization) {
                ElasticSettingsManager.clearCacheAfterInitialization = true;
            }
            logger.info("Elasticsearch index template " + NETFLOW_TEMPLATE + " " + patterns + " is in place");
        } catch (Exception e) {
            logger.error("Could not put the Elasticsearch index template " + NETFLOW_TEMPLATE, e);
        }
    }

    public static boolean isElasticInitialized() {
        return elasticInitialized;
    }

    public static boolean shouldClearCacheAfterInitialization() {
        return clearCacheAfterInitialization;
    }

    public static void setShouldClearCacheAfterInitialization(boolean value) {
        clearCacheAfterInitialization = value;
    }

    private static Map<String, Object> netflowMapping() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put(IndexFields.TIME.getFieldName(), date("yyyy-MM-dd HH:mm:ss.S||epoch_millis"));
        for (IndexFields field : new IndexFields[] { IndexFields.EXPORTER, IndexFields.HOST, IndexFields.SOURCE,
                IndexFields.DESTINATION, IndexFields.INDEX_TAG }) {
            properties.put(field.getFieldName(), type("keyword"));
        }
        for (IndexFields field : new IndexFields[] { IndexFields.AS, IndexFields.PATTERN, IndexFields.SUBNET,
                IndexFields.SET, IndexFields.USER_ID }) {
            properties.put(field.getFieldName(), type("long"));
        }
        for (IndexFields field : new IndexFields[] { IndexFields.INTERFACE, IndexFields.PORT, IndexFields.SERVICE,
                IndexFields.PROTOCOL, IndexFields.TOS, IndexFields.GRAIN, IndexFields.TENANT_ID }) {
            properties.put(field.getFieldName(), type("integer"));
        }
        properties.put(IndexFields.IS_SOURCE_INITIATOR.getFieldName(), type("boolean"));
        for (IndexUnits unit : IndexUnits.values()) {
            properties.put(unit.getFieldName(), type("long"));
            properties.put(unit.getMaxFieldName(), type("double"));
            properties.put(unit.getMinFieldName(), type("double"));
        }
        return mapping(properties, "keyword");
    }

    /**
     * A mapping of the given fields; other string fields get the given type.
     */
    static Map<String, Object> mapping(Map<String, Object> properties, String otherStrings) {
        Map<String, Object> strings = new LinkedHashMap<>();
        strings.put("match_mapping_type", "string");
        strings.put("mapping", "keyword".equals(otherStrings) ? type(otherStrings) : number(otherStrings));
        Map<String, Object> mapping = new LinkedHashMap<>();
        mapping.put("dynamic_templates", List.of(Map.of("other_strings", strings)));
        mapping.put("properties", properties);
        return mapping;
    }

    static Map<String, Object> type(String type) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("type", type);
        return field;
    }

    /**
     * A numeric field that also takes numbers sent as text; a value that is no number leaves the
     * field out of the index (the document is still stored).
     */
    static Map<String, Object> number(String type) {
        Map<String, Object> field = type(type);
        field.put("ignore_malformed", true);
        return field;
    }

    static Map<String, Object> date(String format) {
        Map<String, Object> field = type("date");
        field.put("format", format);
        return field;
    }
}
