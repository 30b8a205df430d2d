/*
 * Rolls up pattern-keyed traffic documents in Elasticsearch into summaries by AS, conversation,
 * host, protocol, QoS, service and total. Each of these is done at three levels: pattern alone,
 * pattern plus subnet, and pattern plus set. The public aggregate method makes eighteen calls to
 * the inherited six-argument aggregate. Each call pairs a bool filter query with a result tag, an
 * array of fields to group by and an array of counters to sum. All grouping arrays, unit arrays
 * and filters are static final and shared by every call, and the class holds no instance fields of
 * its own.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator;

import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import rs.zendenix.icmynet.elastic.ElasticIndicesTag;
import rs.zendenix.icmynet.elastic.netflow.IndexFields;
import rs.zendenix.icmynet.elastic.netflow.IndexUnits;

/**
 * Aggregate pattern traffic data with subnet and set data.
 */
public class PatternTrafficAggregator extends ElasticDataAggregator {
	
    /**
     * Static logger shared by all instances; it is used only for the start and end debug messages.
     */
    private static Logger logger = LogManager.getLogger(PatternTrafficAggregator.class);

	/**
	 * Grouping keys for the pattern-only level. Every array here starts with PATTERN, and the
	 * subnet and set variants insert SUBNET or SET right after it, so the three levels of one
	 * metric differ by exactly one field.
	 */
	private static final IndexFields[] GROUP_BY_AS = new IndexFields[] 
    {IndexFields.PATTERN, IndexFields.AS};

	private static final IndexFields[] GROUP_BY_HOST = new IndexFields[] 
	    {IndexFields.PATTERN, IndexFields.HOST};

	private static final IndexFields[] GROUP_BY_PROTOCOL = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.PROTOCOL};

    private static final IndexFields[] GROUP_BY_QOS = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.TOS};

    private static final IndexFields[] GROUP_BY_SERVICE = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.PORT};

    /**
     * Conversation key of six fields, so two documents fall in the same bucket only when pattern,
     * source, destination, service, protocol and the initiator flag all match.
     */
    private static final IndexFields[] GROUP_BY_CONVERSATION = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SOURCE, IndexFields.DESTINATION, IndexFields.SERVICE, IndexFields.PROTOCOL, 
         IndexFields.IS_SOURCE_INITIATOR};

	private static final IndexFields[] GROUP_BY_AS_SUBNET = new IndexFields[] 
	    {IndexFields.PATTERN, IndexFields.SUBNET, IndexFields.AS};

	private static final IndexFields[] GROUP_BY_HOST_SUBNET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SUBNET, IndexFields.HOST};

    private static final IndexFields[] GROUP_BY_PROTOCOL_SUBNET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SUBNET, IndexFields.PROTOCOL};

    private static final IndexFields[] GROUP_BY_QOS_SUBNET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SUBNET, IndexFields.TOS};

    private static final IndexFields[] GROUP_BY_SERVICE_SUBNET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SUBNET, IndexFields.PORT};

    private static final IndexFields[] GROUP_BY_CONVERSATION_SUBNET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SUBNET, IndexFields.SOURCE, IndexFields.DESTINATION, IndexFields.SERVICE, 
         IndexFields.PROTOCOL, IndexFields.IS_SOURCE_INITIATOR};

	private static final IndexFields[] GROUP_BY_AS_SET = new IndexFields[] 
	    {IndexFields.PATTERN, IndexFields.SET, IndexFields.AS};

	private static final IndexFields[] GROUP_BY_HOST_SET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SET, IndexFields.HOST};

    private static final IndexFields[] GROUP_BY_PROTOCOL_SET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SET, IndexFields.PROTOCOL};

    private static final IndexFields[] GROUP_BY_QOS_SET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SET, IndexFields.TOS};

    private static final IndexFields[] GROUP_BY_SERVICE_SET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SET, IndexFields.PORT};

    private static final IndexFields[] GROUP_BY_CONVERSATION_SET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SET, IndexFields.SOURCE, IndexFields.DESTINATION, IndexFields.SERVICE, 
         IndexFields.PROTOCOL, IndexFields.IS_SOURCE_INITIATOR};

    /**
     * Total keys hold only the level fields, giving one summary per pattern, per pattern and
     * subnet, or per pattern and set.
     */
    private static final IndexFields[] GROUP_BY_TOTAL = new IndexFields[] 
        {IndexFields.PATTERN};

    private static final IndexFields[] GROUP_BY_TOTAL_SUBNET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SUBNET};

    private static final IndexFields[] GROUP_BY_TOTAL_SET = new IndexFields[] 
        {IndexFields.PATTERN, IndexFields.SET};

	/**
	 * Twelve counters: bytes, packets and flows, each split four ways by in/out and
	 * source/destination. The AS, host and service passes use this array.
	 */
	private static final IndexUnits[] OUT_IN_SRC_DST_UNITS = {
		IndexUnits.BYTE_IN_SRC, IndexUnits.BYTE_IN_DST, IndexUnits.BYTE_OUT_SRC, IndexUnits.BYTE_OUT_DST, 
		IndexUnits.PACK_IN_SRC, IndexUnits.PACK_IN_DST, IndexUnits.PACK_OUT_SRC, IndexUnits.PACK_OUT_DST, 
		IndexUnits.FLOW_IN_SRC, IndexUnits.FLOW_IN_DST, IndexUnits.FLOW_OUT_SRC, IndexUnits.FLOW_OUT_DST};

	/**
	 * The same twelve measures named in side-then-direction order; only the three conversation
	 * passes use this array.
	 */
	private static final IndexUnits[] SRC_DST_OUT_IN_UNITS = {
		IndexUnits.BYTE_SRC_IN, IndexUnits.BYTE_DST_IN, IndexUnits.BYTE_SRC_OUT, IndexUnits.BYTE_DST_OUT, 
		IndexUnits.PACK_SRC_IN, IndexUnits.PACK_DST_IN, IndexUnits.PACK_SRC_OUT, IndexUnits.PACK_DST_OUT, 
		IndexUnits.FLOW_SRC_IN, IndexUnits.FLOW_DST_IN, IndexUnits.FLOW_SRC_OUT, IndexUnits.FLOW_DST_OUT}; 

    /**
     * Six counters with no source/destination split, used by the protocol, QoS and total passes.
     */
    private static final IndexUnits[] OUT_IN_UNITS = {
        IndexUnits.BYTE_IN, IndexUnits.BYTE_OUT, IndexUnits.PACK_IN, IndexUnits.PACK_OUT, 
        IndexUnits.FLOW_IN, IndexUnits.FLOW_OUT}; 

    /**
     * Matches only documents that have neither a subnet field nor a set field, so the pattern-only
     * passes leave out documents tied to a subnet or set.
     */
    private static final Query FILTER_PATTERN = Query.of(q -> q.bool(b -> b.
            mustNot(m -> m.exists(e -> e.field(IndexFields.SUBNET.getFieldName()))).
            mustNot(m -> m.exists(e -> e.field(IndexFields.SET.getFieldName())))));

    /**
     * Drops only documents that carry a set field; documents with a subnet field, or with neither
     * field, still match.
     */
    private static final Query FILTER_SUBENT = Query.of(q -> q.bool(b -> b.
            mustNot(m -> m.exists(e -> e.field(IndexFields.SET.getFieldName())))));

    /**
     * Mirror of FILTER_SUBENT: drops documents carrying a subnet field and keeps those with a set
     * field or with neither field.
     */
    private static final Query FILTER_SET = Query.of(q -> q.bool(b -> b.
            mustNot(m -> m.exists(e -> e.field(IndexFields.SUBNET.getFieldName())))));

	/**
	 * Aggregates pattern, pattern/subnet and pattern/set traffic data for AS, conversation, host, protocol,
	 * QoS, service and total, and writes results to destination index.
	 *
	 * @param client		Elastic client
	 * @param properties Aggregation properties
	 */
	@Override
	public void aggregate(ElasticsearchClient client, ElasticAggregatorProperties properties) throws Exception {

		// Only the first day of the window picks the date suffix, so the logged index name follows
		// the start date even if the window runs past midnight.
		final LocalDate from = properties.getFromTime().toLocalDate();
		final String suffix = suffixFormatter.format(from);
		final String indexName = properties.getDstIndex().getIndexName() + suffix;

	    logger.debug("Starting aggregation of pattern/subnet/set data into index " + indexName);

		// Passes run metric by metric, each as pattern, subnet and set in that order, and all
		// three levels of a metric share one tag. Any exception ends the method at once, skipping
		// the remaining passes and the closing log line.
		aggregate(client, properties, FILTER_PATTERN, ElasticIndicesTag.PATTERN_SUBNET_AS, GROUP_BY_AS, OUT_IN_SRC_DST_UNITS);
        aggregate(client, properties, FILTER_SUBENT, ElasticIndicesTag.PATTERN_SUBNET_AS, GROUP_BY_AS_SUBNET, OUT_IN_SRC_DST_UNITS);
        aggregate(client, properties, FILTER_SET, ElasticIndicesTag.PATTERN_SUBNET_AS, GROUP_BY_AS_SET, OUT_IN_SRC_DST_UNITS);
		// The conversation passes are the only ones that sum SRC_DST_OUT_IN_UNITS.
		aggregate(client, properties, FILTER_PATTERN, ElasticIndicesTag.PATTERN_SUBNET_CONVERSATION, GROUP_BY_CONVERSATION, SRC_DST_OUT_IN_UNITS);
        aggregate(client, properties, FILTER_SUBENT, ElasticIndicesTag.PATTERN_SUBNET_CONVERSATION, GROUP_BY_CONVERSATION_SUBNET, SRC_DST_OUT_IN_UNITS);
        aggregate(client, properties, FILTER_SET, ElasticIndicesTag.PATTERN_SUBNET_CONVERSATION, GROUP_BY_CONVERSATION_SET, SRC_DST_OUT_IN_UNITS);
        aggregate(client, properties, FILTER_PATTERN, ElasticIndicesTag.PATTERN_SUBNET_HOST, GROUP_BY_HOST, OUT_IN_SRC_DST_UNITS);
        aggregate(client, properties, FILTER_SUBENT, ElasticIndicesTag.PATTERN_SUBNET_HOST, GROUP_BY_HOST_SUBNET, OUT_IN_SRC_DST_UNITS);
        aggregate(client, properties, FILTER_SET, ElasticIndicesTag.PATTERN_SUBNET_HOST, GROUP_BY_HOST_SET, OUT_IN_SRC_DST_UNITS);
		// The protocol, QoS and total passes sum only the six plain in/out counters.
		aggregate(client, properties, FILTER_PATTERN, ElasticIndicesTag.PATTERN_SUBNET_PROTOCOL, GROUP_BY_PROTOCOL, OUT_IN_UNITS);
        aggregate(client, properties, FILTER_SUBENT, ElasticIndicesTag.PATTERN_SUBNET_PROTOCOL, GROUP_BY_PROTOCOL_SUBNET, OUT_IN_UNITS);
        aggregate(client, properties, FILTER_SET, ElasticIndicesTag.PATTERN_SUBNET_PROTOCOL, GROUP_BY_PROTOCOL_SET, OUT_IN_UNITS);
		aggregate(client, properties, FILTER_PATTERN, ElasticIndicesTag.PATTERN_SUBNET_QOS, GROUP_BY_QOS, OUT_IN_UNITS);
        aggregate(client, properties, FILTER_SUBENT, ElasticIndicesTag.PATTERN_SUBNET_QOS, GROUP_BY_QOS_SUBNET, OUT_IN_UNITS);
        aggregate(client, properties, FILTER_SET, ElasticIndicesTag.PATTERN_SUBNET_QOS, GROUP_BY_QOS_SET, OUT_IN_UNITS);
		aggregate(client, properties, FILTER_PATTERN, ElasticIndicesTag.PATTERN_SUBNET_SERVICE, GROUP_BY_SERVICE, OUT_IN_SRC_DST_UNITS);
        aggregate(client, properties, FILTER_SUBENT, ElasticIndicesTag.PATTERN_SUBNET_SERVICE, GROUP_BY_SERVICE_SUBNET, OUT_IN_SRC_DST_UNITS);
        aggregate(client, properties, FILTER_SET, ElasticIndicesTag.PATTERN_SUBNET_SERVICE, GROUP_BY_SERVICE_SET, OUT_IN_SRC_DST_UNITS);
		aggregate(client, properties, FILTER_PATTERN, ElasticIndicesTag.PATTERN_SUBNET_TOTAL, GROUP_BY_TOTAL, OUT_IN_UNITS);
        aggregate(client, properties, FILTER_SUBENT, ElasticIndicesTag.PATTERN_SUBNET_TOTAL, GROUP_BY_TOTAL_SUBNET, OUT_IN_UNITS);
        aggregate(client, properties, FILTER_SET, ElasticIndicesTag.PATTERN_SUBNET_TOTAL, GROUP_BY_TOTAL_SET, OUT_IN_UNITS);

		// Reached only when all eighteen passes returned without throwing.
		logger.debug("Pattern/subnet/set data aggregated into index " + indexName);
	}
}
