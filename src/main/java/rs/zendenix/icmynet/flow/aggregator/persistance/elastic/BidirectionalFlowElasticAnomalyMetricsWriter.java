/*
 * Turns entropy results and per-traffic-class anomaly metrics into Elasticsearch documents and
 * sends them as two bulk requests through the cluster3 client. For each metric it computes a
 * rolling anomaly score and flags an alarm when the score falls outside fixed bounds. The score
 * sums stored anomaly_score_delta values for the same traffic class, aggregation key and attribute
 * within a short time window, and adds the current delta and deltas of earlier records in the same
 * batch. Aggregated data tables are flattened into one document per cell. write() runs the metrics
 * pass first, then the aggregated data pass, and each record goes to an index for its own day.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.Sum;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticEntropyIndicesConstants;
import rs.zendenix.icmynet.flow.aggregator.persistance.AnomalyMetricsValue;
import rs.zendenix.icmynet.flow.aggregator.persistance.EntropyCalculationResults;

public class BidirectionalFlowElasticAnomalyMetricsWriter {

    private static Logger logger = LogManager.getLogger(BidirectionalFlowElasticAnomalyMetricsWriter.class);

    /**
     * Daily index suffix: each record's index is the prefix plus the year, month and day of its
     * time, so one bulk request can span several indices.
     */
    public static final String SUFFIX_TIME_FORMAT = "yyyyMMdd";
    private static final String ELASTICSEARCH_FIELD_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    /**
     * Window lengths in minutes, each counting the current minute. An anomalous norm value (below
     * 0 or above 1) looks back over 5 minutes, a normal one over 2.
     */
    private static final int anomaly_score_window_anomaly = 5;
    private static final int anomaly_score_window_normal = 2;
    /**
     * Exclusive bounds on the summed score: a score below -1 or above 2 raises
     * anomaly_score_alarm, while exactly -1 or 2 does not.
     */
    private static final int anomaly_score_threshold_lower = -1;
    private static final int anomaly_score_threshold_upper = 2;

    private List<Map<String, Map<String, AnomalyMetricsValue>>> anomalyMetricsByTrafficClassIdList;
    private List<List<EntropyCalculationResults>> aggregatedDataDistributionsAndEntropiesList;

    /**
     * Stores the caller's lists by reference; nothing is read until write() is called.
     */
    public BidirectionalFlowElasticAnomalyMetricsWriter(List<List<EntropyCalculationResults>> masterRadTopTalkersAsCsv,
                                                        List<Map<String, Map<String, AnomalyMetricsValue>>> anomalyMetricsByTrafficClassIdList) {
        this.aggregatedDataDistributionsAndEntropiesList = masterRadTopTalkersAsCsv;
        this.anomalyMetricsByTrafficClassIdList = anomalyMetricsByTrafficClassIdList;
    }

    /**
     * Builds one anomaly metrics document per non-null metric value that has both a mapped feature
     * and a norm value, then sends them all in one bulk request. IO errors are logged, not thrown.
     */
    private void writeAnomalyMetricsData(RestHighLevelClient cluster3Client) {
        BulkRequest bulkRequest = new BulkRequest();

        // Proceeds only when the entropy results list is non-null and non-empty.
        if (!Objects.isNull(this.aggregatedDataDistributionsAndEntropiesList) &&
                (!Objects.nonNull(aggregatedDataDistributionsAndEntropiesList) || !aggregatedDataDistributionsAndEntropiesList.isEmpty())
        ) {
            int brojEpoha = 0;
            // Each entry is {traffic class|agg key|attribute, record time, delta} for a record
            // already queued in this bulk request.
            List<Object[]> batchDeltas = new ArrayList<Object[]>();

            // brojEpoha goes up once per map in the list and is only logged.
            for (Map<String, Map<String, AnomalyMetricsValue>> anomalyMetricsByTrafficClassId : anomalyMetricsByTrafficClassIdList) {
                brojEpoha++;
                for (String trafficClassId : anomalyMetricsByTrafficClassId.keySet()) {
                    Map<String, AnomalyMetricsValue> anomalyMetricsMap = anomalyMetricsByTrafficClassId.get(trafficClassId);

                    for (AnomalyMetricsValue entropyCalculationResults : anomalyMetricsMap.values()) {

                        if (Objects.isNull(entropyCalculationResults)) {
                            logger.warn("Empty anomaly metrics results");
                            continue;
                        } else {

                            // SimpleDateFormat is not thread-safe, so new instances are made per
                            // record. Both use the JVM default time zone.
                            SimpleDateFormat elkTimeFormatter = new SimpleDateFormat(ELASTICSEARCH_FIELD_TIME_FORMAT);
                            SimpleDateFormat suffixFormatter = new SimpleDateFormat(SUFFIX_TIME_FORMAT);

                            String suffix = suffixFormatter.format(entropyCalculationResults.getTime());
                            String tableName = ElasticEntropyIndicesConstants.ANOMALY_METRICS.getIndexPrefix() + suffix;
                            String time = elkTimeFormatter.format(entropyCalculationResults.getTime());

                            HashMap<String, Object> row = new HashMap<String, Object>();
                            row.put(ElasticEntropyIndicesConstants.ANOMALY_METRICS.getCellMappedFieldName("time"), time);
                            row.put(ElasticEntropyIndicesConstants.ANOMALY_METRICS.getCellMappedFieldName("tenant_id"), 1);
                            row.put(ElasticEntropyIndicesConstants.ANOMALY_METRICS.getCellMappedFieldName("traffic_class_id"), entropyCalculationResults.getTrafficClassId());

                            // The feature lookup key is the aggregation key name, an underscore
                            // and the attribute name. A key with no mapped field name drops the
                            // record below.
                            String key = entropyCalculationResults.getAggKeyName() + "_" + entropyCalculationResults.getAttributeName();
                            String attribute =  entropyCalculationResults.getAttributeName();
                            // flowCount is stored as flows, and the window search queries this
                            // stored name, so the two stay in step.
                            attribute = "flowCount".equals(attribute) ? "flows" : attribute;
                            String fieldName = ElasticEntropyIndicesConstants.ANOMALY_METRICS.getCellMappedFieldName(key);
                            String agg_key = entropyCalculationResults.getAggKeyName();

                            // Records without a mapped field or a norm value are dropped before
                            // anything is searched or queued.
                            if(Objects.isNull(fieldName) || Objects.isNull(entropyCalculationResults.getNorm_value())){
                                continue;
                            }

                            boolean behaviour = entropyCalculationResults.getBehaviour();

                            row.put("agg_key", agg_key);
                            row.put("attribute", attribute);
                            row.put("entropy", true);
                            row.put("behaviour", behaviour);

                            String value = entropyCalculationResults.getValue().toString();

                            // Numeric fields are stored as strings with at most three decimals,
                            // rounded half up: 1.23456 becomes "1.235" and 2.0 becomes "2".
                            DecimalFormat df = new DecimalFormat("0.###");
                            df.setRoundingMode(RoundingMode.HALF_UP);

                            Double doubleValue = Double.valueOf(value);

                            row.put("feature", fieldName);
                            row.put("value", df.format(doubleValue));
                            row.put("baseline", df.format(entropyCalculationResults.getBaseline()));
                            row.put("std", df.format(entropyCalculationResults.getStd()));
                            row.put("std_baseline", df.format(entropyCalculationResults.getStd_baseline()));
                            row.put("threshold_lower", df.format(entropyCalculationResults.getThreshold_lower()));
                            row.put("threshold_upper", df.format(entropyCalculationResults.getThreshold_upper()));
                            row.put("norm_value", df.format(entropyCalculationResults.getNorm_value()));
                            row.put("alarm", entropyCalculationResults.getAlarm());

                            row.put("anomaly_score_delta", df.format(entropyCalculationResults.getAnomalyScoreDelta()));

                            // Anomaly score and anomaly score alarm: sum of recent score deltas within the window plus the current delta

                            Date date = null;
                            // The formatted time is parsed back, which gives the record time cut
                            // to whole seconds as the base for the window start.
                            try {
                                date = elkTimeFormatter.parse(time);
                            } catch (ParseException e) {
                                logger.error("Error parsing time anomaly detection",e );
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);

                            // Window start: an anomalous norm value goes back 5 - 1 = 4 minutes, a
                            // normal one 2 - 1 = 1 minute. For example, a record at 10:07:30 with
                            // norm value 1.4 gives 10:03:00 once the seconds are zeroed.
                            calendar.add(Calendar.MINUTE, entropyCalculationResults.getNorm_value() < 0 || entropyCalculationResults.getNorm_value() > 1 ? -1 * anomaly_score_window_anomaly + 1 : -1 * anomaly_score_window_normal + 1);
                            calendar.set(Calendar.SECOND, 0);
                            String newTime = elkTimeFormatter.format(calendar.getTime());

                            // Every anomaly_metrics_* index is searched, so a window crossing
                            // midnight covers both daily indices. Documents of this batch are not
                            // indexed yet, so deltas of earlier records in the batch are added from
                            // batchDeltas. The current delta is added explicitly.
                            SearchRequest searchRequest = new SearchRequest("anomaly_metrics_*");
                            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
                            // All four terms must match. The time bound is inclusive with no upper
                            // limit, so stored documents later than the record also count.
                            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                                    .must(QueryBuilders.termQuery("traffic_class_id", entropyCalculationResults.getTrafficClassId()))
                                    .must(QueryBuilders.termQuery("agg_key", agg_key))
                                    .must(QueryBuilders.termQuery("attribute", attribute))
                                    .must(QueryBuilders.rangeQuery("time").gte(newTime));

                            sourceBuilder.query(boolQueryBuilder);
                            // Only the sum of anomaly_score_delta over the matching documents is
                            // read from the response.
                            sourceBuilder.aggregation(AggregationBuilders.sum("anomaly_score_sum").field("anomaly_score_delta"));
                            searchRequest.source(sourceBuilder);
                            SearchResponse searchResponse = null;
                            try {
                                searchResponse = cluster3Client.search(searchRequest, RequestOptions.DEFAULT);
                            } catch (IOException e) {
                                logger.error("Error writing anomaly metrics", e);
                            }

                            // If the search failed, the response is null and the lookup below
                            // throws. The score then stays 0.0 and raises no alarm. Before the
                            // first anomaly metrics index exists the search has no aggregation:
                            // the window is empty and the score is the current delta.
                            double anomalyScore = 0.0;
                            try {
                                anomalyScore = (Objects.isNull(searchResponse.getAggregations()) ? 0.0
                                        : ((Sum) searchResponse.getAggregations().get("anomaly_score_sum")).getValue())
                                        + entropyCalculationResults.getAnomalyScoreDelta();
                            } catch (Exception e){
                                logger.error("Error calculating anomaly score", e);
                            }
                            // Uses the same key shape as the batchDeltas entries, so only deltas
                            // with the same traffic class, aggregation key and stored attribute
                            // name are added.
                            String deltaKey = entropyCalculationResults.getTrafficClassId() + "|" + agg_key + "|" + attribute;
                            for (Object[] batchDelta : batchDeltas) {
                                // An earlier batch delta counts when its time is at or after the
                                // window start. With a start of 10:03:00, a queued delta at
                                // 10:03:00 counts and one at 10:02:59 does not.
                                if (deltaKey.equals(batchDelta[0]) && !((Date) batchDelta[1]).before(calendar.getTime())) {
                                    anomalyScore += ((Number) batchDelta[2]).doubleValue();
                                }
                            }

                            // Example: a stored sum of 1.5, a current delta of 0.8 and one batch
                            // delta of 0.4 give 2.7, which is above 2, so the alarm is true.
                            boolean anomalyScoreAlarm = anomalyScore < anomaly_score_threshold_lower || anomalyScore > anomaly_score_threshold_upper;

                            row.put("anomaly_score", df.format(anomalyScore));
                            row.put("anomaly_score_alarm", anomalyScoreAlarm);

                            // The index is chosen from each record's own day, so records in one
                            // bulk request can land in different daily indices.
                            IndexRequest indexRequest = new IndexRequest(tableName).source(row);

                            if (Objects.nonNull(row.get( "norm_value")) && !"\uFFFD".equals(row.get( "norm_value")) &&
                                    !"\0".equals(row.get( "norm_value"))) {
                                bulkRequest.add(indexRequest);
                                // Only queued records are remembered, so a record rejected by the
                                // check above adds nothing to later windows in this batch.
                                batchDeltas.add(new Object[]{deltaKey, date, entropyCalculationResults.getAnomalyScoreDelta()});
                            }

                        }
                    }
                }
            }
            logger.debug("Writing AnomalyMetrics: broj epoha po jednom upisu " + brojEpoha);
            try {
                // An empty bulk request is not sent. Per-item failures are only logged at debug
                // level and do not stop the other items.
                if (bulkRequest.numberOfActions() > 0) {
                    BulkResponse bulkResponse = cluster3Client.bulk(bulkRequest, RequestOptions.DEFAULT);
                    for (BulkItemResponse item : bulkResponse.getItems()) {
                        if (Objects.nonNull(item.getFailureMessage())) {
                            logger.debug("Bulk response erro message no. " + item.getIndex() + ": failure " + item.getFailureMessage());
                        }
                    }
                } else {
                    logger.warn("No requests in anomaly metrics bulk request");
                }
            } catch (IOException e) {
                logger.error("Error writing anomaly metrics data", e);
            } finally {
                bulkRequest = new BulkRequest();
            }
        } else {
            logger.debug("Empty anomaly metrics");
        }
    }



    /**
     * Flattens the aggregated data tables of each non-empty entropy result into one document per
     * data row and feature column, all sent in one bulk request.
     */
    private void writeAggregatedData(RestHighLevelClient cluster3Client) {
        BulkRequest bulkRequest = new BulkRequest();

        if (!Objects.isNull(this.aggregatedDataDistributionsAndEntropiesList) &&
                (!Objects.nonNull(aggregatedDataDistributionsAndEntropiesList) || !aggregatedDataDistributionsAndEntropiesList.isEmpty())
        ) {
            int brojEpoha = 0;

            for (List<EntropyCalculationResults> aggregatedDataDistributinsAndEntropies : aggregatedDataDistributionsAndEntropiesList) {
                brojEpoha++;
                for (EntropyCalculationResults entropyCalculationResults : aggregatedDataDistributinsAndEntropies) {
                    // Null results and results that report empty data are skipped.
                    if (Objects.isNull(entropyCalculationResults) || (Objects.nonNull(entropyCalculationResults) && entropyCalculationResults.isEmptyData())) {
                        continue;
                    } else {

                        SimpleDateFormat elkTimeFormatter = new SimpleDateFormat(ELASTICSEARCH_FIELD_TIME_FORMAT);
                        SimpleDateFormat suffixFormatter = new SimpleDateFormat(SUFFIX_TIME_FORMAT);

                        String suffix = suffixFormatter.format(entropyCalculationResults.getTime());
                        String tableName = ElasticEntropyIndicesConstants.AGGREGATED_DATA.getIndexPrefix() + suffix;
                        String epochStartTime = elkTimeFormatter.format(entropyCalculationResults.getTime());

                        // Each table is a list of string arrays. Row 0 holds the aggregation key
                        // name in its first cell, row 1 holds the column headers, and rows from
                        // index 2 hold the data.
                        for (List<String[]> topDistributionElementsWithHeaders : entropyCalculationResults.getAggregatedData()) {
                            String[] headerRow1 = topDistributionElementsWithHeaders.get(0);
                            String aggKeyName = headerRow1[0];
                            // The dash-separated parts of the key name give the number of leading
                            // columns that form the key value. For key name "A-B", cells "x" and
                            // "y" are joined as "x-y".
                            int aggKeyFragmentsNum = aggKeyName.split("-").length;
                            String[] headerRow2 = topDistributionElementsWithHeaders.get(1);

                            for (int i = 2; i < topDistributionElementsWithHeaders.size(); i++) {
                                String[] csvRow = topDistributionElementsWithHeaders.get(i);
                                String aggKeyValue = csvRow[0];
                                for (int k = 1; k < aggKeyFragmentsNum; k++) {
                                    aggKeyValue = aggKeyValue + "-" + csvRow[k];
                                }
                                String epoch = csvRow[aggKeyFragmentsNum];
                                // Feature columns start two places after the key columns. With a
                                // two-part key, column 2 is the epoch, column 3 is skipped, and
                                // the first feature is column 4.
                                for (int j = aggKeyFragmentsNum + 2; j < headerRow2.length; j++) {
                                    String featureName = headerRow2[j];
                                    // replaceAll rewrites every occurrence, so srcBytes becomes
                                    // initBytes and dstPort becomes respPort.
                                    String mappedFeatureName = featureName.replaceAll("src", "init").replaceAll("dst", "resp");
                                    String featureValue = csvRow[j];

                                    // tenant_id is always 1, and time is the result's epoch start,
                                    // shared by every cell of that result.
                                    HashMap<String, Object> row = new HashMap<String, Object>();
                                    row.put(ElasticEntropyIndicesConstants.AGGREGATED_DATA.getCellMappedFieldName("time"), epochStartTime);
                                    row.put(ElasticEntropyIndicesConstants.AGGREGATED_DATA.getCellMappedFieldName("tenant_id"), 1);
                                    row.put(ElasticEntropyIndicesConstants.AGGREGATED_DATA.getCellMappedFieldName("traffic_class_id"), entropyCalculationResults.getTrafficClass());

                                    row.put("agg_key_name", aggKeyName);
                                    row.put("agg_key_value", aggKeyValue);
                                    row.put("attribute_name", mappedFeatureName);
                                    row.put("attribute_value", featureValue);

                                    IndexRequest indexRequest = new IndexRequest(tableName).source(row);
                                    bulkRequest.add(indexRequest);

                                }
                            }
                        }

                    }
                }
            }
            // Unlike the metrics pass, an empty bulk request here is skipped without a warning.
            try {
                if (bulkRequest.numberOfActions() > 0) {
                    BulkResponse bulkResponse = cluster3Client.bulk(bulkRequest, RequestOptions.DEFAULT);
                    for (BulkItemResponse item : bulkResponse.getItems()) {
                        if (Objects.nonNull(item.getFailureMessage())) {
                            logger.debug("Bulk response erro message no. " + item.getIndex() + ": failure " + item.getFailureMessage());
                        }
                    }
                }
            } catch (IOException e) {
                logger.error("Error writing aggregate anomaly data", e);
            } finally {
                bulkRequest = new BulkRequest();
            }
        } else {
            logger.debug("Empty anomaly metrics");
        }
    }

    /**
     * Runs the anomaly metrics pass, then the aggregated data pass, on one client. Each pass
     * catches its own IO errors, so a failed metrics bulk does not stop the aggregated data write.
     */
    public void write() {
        // The client comes from the provider's static ecpInstance and is not closed here.
        RestHighLevelClient cluster3Client = ElasticConnectionProvider.ecpInstance.getCluster3Client();
        this.writeAnomalyMetricsData(cluster3Client);

        this.writeAggregatedData(cluster3Client);
    }
}
