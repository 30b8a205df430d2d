package rs.zendenix.icmynet.elastic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.common.settings.Settings;

/**
 * Prepares the anomaly-metrics cluster: puts the index templates of the anomaly metrics, the
 * aggregated top data and the entropies. Time is a date in "yyyy-MM-dd HH:mm:ss z"; the keys the
 * anomaly score query selects on (traffic class, aggregation key, attribute) are keyword; the
 * metric values, which the writer sends as text, are double (the anomaly score sums them).
 */
public class BidirectionalFlowAnomalyMetricsElasticSettingsManager {

    private static final Logger logger = LogManager.getLogger(BidirectionalFlowAnomalyMetricsElasticSettingsManager.class);

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    private final RestHighLevelClient client;

    public BidirectionalFlowAnomalyMetricsElasticSettingsManager(RestHighLevelClient client) {
        this.client = client;
    }

    /**
     * Puts (or replaces) the three templates; a failure is logged.
     */
    public void prepareElasticDatabase() {
        try {
            Map<String, Object> anomaly = common();
            for (String field : new String[] { "agg_key", "attribute", "feature" }) {
                anomaly.put(field, ElasticSettingsManager.type("keyword"));
            }
            for (String field : new String[] { "entropy", "behaviour", "alarm", "anomaly_score_alarm" }) {
                anomaly.put(field, ElasticSettingsManager.type("boolean"));
            }
            for (String field : new String[] { "value", "baseline", "std", "std_baseline", "threshold_lower",
                    "threshold_upper", "norm_value", "anomaly_score_delta", "anomaly_score" }) {
                anomaly.put(field, ElasticSettingsManager.number("double"));
            }
            put(ElasticEntropyIndicesConstants.ANOMALY_METRICS, ElasticSettingsManager.mapping(anomaly, "keyword"));

            Map<String, Object> aggregated = common();
            for (String field : new String[] { "agg_key_name", "agg_key_value", "attribute_name" }) {
                aggregated.put(field, ElasticSettingsManager.type("keyword"));
            }
            aggregated.put("attribute_value", ElasticSettingsManager.number("double"));
            put(ElasticEntropyIndicesConstants.AGGREGATED_DATA, ElasticSettingsManager.mapping(aggregated, "keyword"));

            // an entropy document has one field per mapped header pair, each a value sent as text
            put(ElasticEntropyIndicesConstants.ENTROPY, ElasticSettingsManager.mapping(common(), "double"));
        } catch (Exception e) {
            logger.error("Could not put the Elasticsearch index templates of the anomaly metrics", e);
        }
    }

    private Map<String, Object> common() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("time", ElasticSettingsManager.date(TIME_FORMAT));
        properties.put("tenant_id", ElasticSettingsManager.type("integer"));
        properties.put("traffic_class_id", ElasticSettingsManager.type("keyword"));
        return properties;
    }

    private void put(ElasticEntropyIndicesConstants index, Map<String, Object> mapping) throws Exception {
        String name = index.getIndexPrefix().replaceAll("_$", "");
        PutIndexTemplateRequest request = new PutIndexTemplateRequest(name)
                .patterns(List.of(index.getIndexPrefix() + "*"))
                .settings(Settings.builder().put("index.number_of_shards", 1))
                .mapping(mapping);
        client.indices().putTemplate(request, RequestOptions.DEFAULT);
        logger.info("Elasticsearch index template " + name + " is in place");
    }
}
