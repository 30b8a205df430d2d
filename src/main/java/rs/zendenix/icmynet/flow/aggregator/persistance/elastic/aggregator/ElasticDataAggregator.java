/*
 * Rolls up time-series documents from the source daily indices into coarser time-grain documents
 * and writes them to the destination daily indices. A subclass's public aggregate calls the
 * protected overload once per index tag, passing the fields to group by and the units to total.
 * Each pass pages through a composite aggregation: processAggregations flattens one response into
 * maps and returns the next after key, and bulkIndexData writes those maps before the next page is
 * requested. Only the static formatters are shared state, so the protected aggregate,
 * processAggregations and bulkIndexData read and write no fields of the instance.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ErrorCause;
import co.elastic.clients.elasticsearch._types.ExpandWildcard;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeAggregation;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeAggregationSource;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;
import co.elastic.clients.elasticsearch._types.aggregations.DateHistogramAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.DateHistogramAggregation;
import co.elastic.clients.elasticsearch._types.aggregations.DateHistogramBucket;
import co.elastic.clients.elasticsearch._types.aggregations.MaxAggregation;
import co.elastic.clients.elasticsearch._types.aggregations.MinAggregation;
import co.elastic.clients.elasticsearch._types.aggregations.SumAggregation;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.json.JsonData;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.elastic.ElasticIndicesTag;
import rs.zendenix.icmynet.elastic.netflow.IndexFields;
import rs.zendenix.icmynet.elastic.netflow.IndexUnits;
import rs.zendenix.icmynet.manager.ElasticIndexUtils;

public abstract class ElasticDataAggregator {
    private static Logger logger = LogManager.getLogger(ElasticDataAggregator.class);

    /**
     * These two names tie the request built in aggregate to the lookups in processAggregations, so
     * a change here must be made in both places.
     */
    private static final String COMPOSITE_AGG_NAME = "compAgg";
    private static final String DATE_HISTOGRAM_AGG_NAME = "histoAgg";

    protected static final DateTimeFormatter suffixFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Formats the range bounds in the query and the interval end stored on each output document;
     * bulkIndexData parses that stored string back with this same formatter to pick the daily
     * index.
     */
    protected static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");

    /**
     * Budget for histogram buckets in one response; calculateBucketSize divides it by the number
     * of intervals each composite bucket can hold.
     */
    private final static int ELASTIC_MAX_BULK_SIZE = 10000;

    /**
     * Subclasses implement this by calling the protected aggregate once for each tag they roll up.
     */
    public abstract void aggregate(ElasticsearchClient client, ElasticAggregatorProperties aggregatorProps)
        throws Exception;

    // ==========================================================================
    // = Methods
    // ==========================================================================

    protected void aggregate(ElasticsearchClient client, ElasticAggregatorProperties props, Query filter,
        ElasticIndicesTag indexTag, IndexFields[] groupBy, IndexUnits[] units) throws IOException {
        // Pages through all group-by combinations for one tag in the range from fromTime up to
        // toTime, writing each page's results before asking for the next page.
        LocalDateTime fromTime = props.getFromTime();
        LocalDateTime toTime = props.getToTime();
        int grain = props.getGrain();
        // Open and closed lets wildcard index names also match closed indices.
        List<ExpandWildcard> wildcards = new ArrayList<>();
        wildcards.add(ExpandWildcard.Open);
        wildcards.add(ExpandWildcard.Closed);

        String formattedFrom = timeFormatter.format(fromTime);
        String formattedTo = timeFormatter.format(toTime);
        // The source index names come from ElasticIndexUtils, based on the source index and the
        // calendar dates of the two bounds.
        String[] indices = ElasticIndexUtils.getIndexList(props.getSrcIndex(), fromTime.toLocalDate(),
            toTime.toLocalDate());

        // A null after key means the first page is requested; the loop ends once
        // processAggregations returns null.
        Map<String, FieldValue> afterKey = null;

        do {
            // A new list for each page, so each bulk request holds only that page's documents.
            ArrayList<Map<String, FieldValue>> list = new ArrayList<>();
            SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
            BoolQuery.Builder filters = new BoolQuery.Builder();
            // The time range includes the start and excludes the end, so a document that lies
            // exactly on a boundary falls in only one of two adjacent runs.
            filters
                .filter(
                    q -> q.term(t -> t.value(indexTag.getTagName()).field(IndexFields.INDEX_TAG.getFieldName())))
                .filter(q -> q
                    .range(r -> r.field(IndexFields.TIME.getFieldName()).gte(JsonData.of(formattedFrom))
                        .lt(JsonData.of(formattedTo))));
            // An optional extra condition; ExporterTrafficAggregator passes null, so only the tag
            // and time filters apply.
            if (filter != null) {
                filters.filter(filter);
            }
            searchRequestBuilder.query(filters.build()._toQuery());
            searchRequestBuilder.index(Arrays.asList(indices));
            // Missing names in the list are skipped, while allowNoIndices(false) asks
            // Elasticsearch to reject a search that resolves to no index at all.
            searchRequestBuilder.ignoreUnavailable(true);
            searchRequestBuilder.allowNoIndices(false);
            searchRequestBuilder.expandWildcards(wildcards);

            CompositeAggregation.Builder compositeAggregationBuilder = new CompositeAggregation.Builder();
            List<Map<String, CompositeAggregationSource>> sourcesList = new ArrayList<>();
            // Each group-by field becomes its own terms source, named after the field and held in
            // its own single-entry map. The list order sets the key order, and the bucket keys
            // come back under the field names, which are copied into the output documents as they
            // are.
            for (int i = 0; i < groupBy.length; i++) {

                Map<String, CompositeAggregationSource> sources = new HashMap<>();

                String field = groupBy[i].getFieldName();

                CompositeAggregationSource.Builder termAggBuilder = new CompositeAggregationSource.Builder();

                termAggBuilder.terms(t -> t.field(field));

                sources.put(field, termAggBuilder.build());

                sourcesList.add(sources);
            }
            // For example, one hour at grain 300 gives 3600/300 + 2 = 14 intervals, so each page
            // asks for 10000/14 = 714 composite buckets.
            int size = this.calculateBucketSize(fromTime, toTime, grain);
            compositeAggregationBuilder.sources(sourcesList);
            compositeAggregationBuilder.size(size);

            // Resumes after the last bucket of the previous page.
            if (afterKey != null) {
                compositeAggregationBuilder.after(afterKey);
            }

            DateHistogramAggregation.Builder dateHistogramAggBuilder = new DateHistogramAggregation.Builder();
            dateHistogramAggBuilder.field(IndexFields.TIME.getFieldName());
            dateHistogramAggBuilder.format("yyyy-MM-dd HH:mm:ss.S");
            // Fixed intervals of grain seconds, for example "300s". A minimum doc count of 1 drops
            // empty intervals, so no zero-valued documents are written.
            dateHistogramAggBuilder.fixedInterval(t -> t.time(grain + "s"));
            dateHistogramAggBuilder.minDocCount(1);

            Map<String, Aggregation> subAggregations = new HashMap<>();
            // Each unit is summed under its own field name, so the output document keeps the
            // source field names.
            for (int i = 0; i < units.length; i++) {
                String unit = units[i].getFieldName();

                SumAggregation.Builder sumAggBuilder = new SumAggregation.Builder();
                sumAggBuilder.field(unit);
                subAggregations.put(unit, sumAggBuilder.build()._toAggregation());

                // Total tags also get the min and max of a per-second rate. Each source document's
                // unit value is divided by that document's own grain, and the cast to double
                // avoids integer division; for example, 6000 with grain 60 gives 100.0.
                if (isTotalIndex(indexTag)) {
                    Script perSec = Script.of(s -> s.inline(n -> n.source("(double)doc['" + unit + "'].value"
                        + " / " + "doc['" + IndexFields.GRAIN.getFieldName() + "'].value")));

                    String unitMax = units[i].getMaxFieldName();
                    MaxAggregation.Builder maxAggBuilder = new MaxAggregation.Builder();
                    maxAggBuilder.script(perSec);
                    subAggregations.put(unitMax, maxAggBuilder.build()._toAggregation());

                    String unitMin = units[i].getMinFieldName();
                    MinAggregation.Builder minAggBuilder = new MinAggregation.Builder();
                    minAggBuilder.script(perSec);
                    subAggregations.put(unitMin, minAggBuilder.build()._toAggregation());
                }
            }

            // Nesting is composite, then histogram inside each composite bucket, then sums and
            // min/max inside each histogram bucket.
            Aggregation allAggregations = Aggregation.of(a -> a
                .composite(compositeAggregationBuilder.build())
                .aggregations(DATE_HISTOGRAM_AGG_NAME, h -> h
                    .dateHistogram(dateHistogramAggBuilder.build())
                    .aggregations(subAggregations)));

            searchRequestBuilder.aggregations(COMPOSITE_AGG_NAME, allAggregations);

            SearchRequest searchRequest = searchRequestBuilder.build();

            SearchResponse<Object> response = client.search(searchRequest, Object.class);

            Map<String, Aggregate> aggregations = response.aggregations();
            afterKey = this.processAggregations(list, aggregations, grain);

            this.bulkIndexData(client, indexTag, props, list);
        } while (afterKey != null);
    }

    /**
     * Makes one output map for every pair of a composite bucket and a histogram bucket, and
     * returns the after key for the next page, or null to stop paging.
     */
    private Map<String, FieldValue> processAggregations(List<Map<String, FieldValue>> list,
        Map<String, Aggregate> aggs, int grain) {
        if (aggs == null || aggs.size() == 0) {
            return null;
        }
        Map<String, FieldValue> afterKey = null;
        // This assumes the composite aggregation is present whenever the aggregations map is not
        // empty.
        CompositeAggregate compositeAgg = aggs.get(COMPOSITE_AGG_NAME).composite();
        afterKey = compositeAgg.afterKey();
        List<CompositeBucket> buckets = compositeAgg.buckets().array();
        for (CompositeBucket bucket : buckets) {
            DateHistogramAggregate histogramAgg = bucket.aggregations().get(DATE_HISTOGRAM_AGG_NAME).dateHistogram();
            List<DateHistogramBucket> histograms = histogramAgg.buckets().array();
            for (DateHistogramBucket histogram : histograms) {
                Map<String, FieldValue> item = new HashMap<>();
                item.putAll(bucket.key());
                // The stored time is the end of the interval. A bucket keyed 10:00:00 UTC at grain
                // 300 is written as "10:05:00.0" on the same date.
                ZonedDateTime dateAtStart = Instant.ofEpochMilli(histogram.key())
                    .atZone(ZoneId.of("UTC"));
                ZonedDateTime dateAtEnd = dateAtStart.plusSeconds(grain);
                item.put(IndexFields.TIME.getFieldName(), FieldValue.of(timeFormatter.format(dateAtEnd)));
                Map<String, Aggregate> subAggs = histogram.aggregations();
                for (Entry<String, Aggregate> entry : subAggs.entrySet()) {
                    // The kind of sub-aggregation picks the accessor, and every kind other than
                    // Max or Min is read as a sum. All values are stored as doubles.
                    Aggregate.Kind aggKind = entry.getValue()._kind();
                    double value;
                    if (aggKind.equals(Aggregate.Kind.Max)) {
                        value = entry.getValue().max().value();
                    } else if (aggKind.equals(Aggregate.Kind.Min)) {
                        value = entry.getValue().min().value();
                    } else {
                        value = entry.getValue().sum().value();
                    }
                    item.put(entry.getKey(), FieldValue.of(value));
                }
                list.add(item);
            }
        }
        // An empty after key is treated like a missing one, which ends the loop in aggregate.
        return afterKey != null && !afterKey.isEmpty() ? afterKey : null;
    }

    /**
     * Only these tags get the per-second min and max fields in aggregate.
     */
    private boolean isTotalIndex(ElasticIndicesTag tag) {
        return tag == ElasticIndicesTag.EXPORTER_DEVICE_TOTAL
            || tag == ElasticIndicesTag.EXPORTER_INTERFACE_TOTAL
            || tag == ElasticIndicesTag.PATTERN_SUBNET_TOTAL
            || tag == ElasticIndicesTag.USER_MAPPING_TOTAL;
    }

    /**
     * Adds the tag, tenant and grain to each map, changing the caller's maps in place. It then
     * turns the typed values into plain Java values and sends all documents in one bulk request.
     */
    protected void bulkIndexData(ElasticsearchClient client, ElasticIndicesTag indexTag,
        ElasticAggregatorProperties props, List<Map<String, FieldValue>> list) throws IOException {
        if (list == null || list.isEmpty()) {
            return;
        }
        BulkRequest.Builder bulkRequestBuilder = new BulkRequest.Builder();
        list.forEach(item -> {
            item.put(IndexFields.INDEX_TAG.getFieldName(), FieldValue.of(indexTag.getTagName()));
            item.put(IndexFields.TENANT_ID.getFieldName(), FieldValue.of(props.getTenantId()));
            item.put(IndexFields.GRAIN.getFieldName(), FieldValue.of(props.getGrain()));
            String itemDate = item.get(IndexFields.TIME.getFieldName()).stringValue();
            // Only the date part is used. Because the stored time is the interval end, a bucket
            // from 23:55 at grain 300 ends at 00:00 and goes into the next day's index.
            LocalDate date = LocalDate.parse(itemDate, timeFormatter);
            String suffix = suffixFormatter.format(date);
            String indexName = props.getDstIndex().getIndexName() + suffix;
            Map<String, Object> document = new HashMap<>();
            for (Entry<String, FieldValue> element : item.entrySet()) {
                // Each kind of value is unwrapped to its plain Java value; a Null value is stored
                // as a null entry.
                switch (element.getValue()._kind()) {
                case Double:
                    document.put(element.getKey(), element.getValue().doubleValue());
                    break;
                case Long:
                    document.put(element.getKey(), element.getValue().longValue());
                    break;
                case Boolean:
                    document.put(element.getKey(), element.getValue().booleanValue());
                    break;
                case String:
                    document.put(element.getKey(), element.getValue().stringValue());
                    break;
                case Any:
                    document.put(element.getKey(), element.getValue().anyValue().toString());
                    break;
                case Null:
                    document.put(element.getKey(), null);
                default:
                    break;
                }
            }
            // each document goes to the daily index matching its own time
            bulkRequestBuilder
                .operations(o -> o.index(i -> i
                    .index(indexName)
                    .document(document)));
        });
        BulkRequest bulkRequest = bulkRequestBuilder.build();
        if (bulkRequest.operations().size() > 0) {
            BulkResponse response = client.bulk(bulkRequest);
            // Failed items are only logged, and the method returns normally, so paging in
            // aggregate goes on.
            if (response.errors()) {
                for (BulkResponseItem bulkItemResponse : response.items()) {
                    if (bulkItemResponse.error() != null) {
                        ErrorCause failure = bulkItemResponse.error();
                        logger.warn("Error indexing document {}", failure.reason());
                    }
                }
            }
        }
    }

    /**
     * A range that does not line up with the fixed intervals can touch one partial interval at
     * each end, hence the +2. A grain of 0 throws ArithmeticException, and more than 10000
     * intervals gives a size of 0.
     */
    private int calculateBucketSize(LocalDateTime fromTime, LocalDateTime toTime, int grain) {
        long secondsBetween = Duration.between(fromTime, toTime).getSeconds();
        long dateBuckets = (secondsBetween / grain) + 2;
        return ELASTIC_MAX_BULK_SIZE / (int) dateBuckets;
    }
}
