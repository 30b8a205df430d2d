/*
 * Summarises traffic per user ID in Elasticsearch by AS, conversation, host, protocol, QoS,
 * service and total. The public aggregate method makes seven calls to the inherited six-argument
 * aggregate. Each call gets its own user-mapping tag, a grouping that starts with USER_ID and the
 * same six upload/download counters. It passes null for the filter argument and builds no query of
 * its own.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator;

import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import co.elastic.clients.elasticsearch.ElasticsearchClient;

import rs.zendenix.icmynet.elastic.ElasticIndicesTag;
import rs.zendenix.icmynet.elastic.netflow.IndexFields;
import rs.zendenix.icmynet.elastic.netflow.IndexUnits;

/**
 * Aggregate user mapping traffic data.
 */
public class UserMappingTrafficAggregator extends ElasticDataAggregator {
	
    private static Logger logger = LogManager.getLogger(UserMappingTrafficAggregator.class);

	/**
	 * Every grouping leads with USER_ID so results stay per user; GROUP_BY_TOTAL has no other
	 * field, giving one row per user.
	 */
	private static final IndexFields[] GROUP_BY_AS = new IndexFields[] 
    {IndexFields.USER_ID, IndexFields.AS};

	private static final IndexFields[] GROUP_BY_HOST = new IndexFields[] 
	    {IndexFields.USER_ID, IndexFields.HOST};

	private static final IndexFields[] GROUP_BY_PROTOCOL = new IndexFields[] 
        {IndexFields.USER_ID, IndexFields.PROTOCOL};

    private static final IndexFields[] GROUP_BY_QOS = new IndexFields[] 
        {IndexFields.USER_ID, IndexFields.TOS};

    private static final IndexFields[] GROUP_BY_SERVICE = new IndexFields[] 
        {IndexFields.USER_ID, IndexFields.PORT};

    private static final IndexFields[] GROUP_BY_CONVERSATION = new IndexFields[] 
        {IndexFields.USER_ID, IndexFields.SOURCE, IndexFields.DESTINATION, IndexFields.SERVICE, IndexFields.PROTOCOL, 
         IndexFields.IS_SOURCE_INITIATOR};

    private static final IndexFields[] GROUP_BY_TOTAL = new IndexFields[] 
        {IndexFields.USER_ID};

	/**
	 * Six counters: bytes, packets and flows, each split into upload and download. Every pass in
	 * this class sums this same set.
	 */
	private static final IndexUnits[] DOWNLOAD_UPLOAD_UNITS = {
	    IndexUnits.BYTE_UPLOAD, IndexUnits.BYTE_DOWNLOAD, IndexUnits.PACK_UPLOAD, IndexUnits.PACK_DOWNLOAD, 
        IndexUnits.FLOW_UPLOAD, IndexUnits.FLOW_DOWNLOAD};

	/**
	 * Aggregates user mapping traffic data for AS, conversation, host, protocol, QoS, service and total,
	 * and writes results to destination index.
	 *
	 * @param client		Elastic client
     * @param properties Aggregation properties
	 */
	@Override
	public void aggregate(ElasticsearchClient client, ElasticAggregatorProperties properties) throws Exception {

		// The date suffix comes from the start day only and is appended to the destination index
		// name, which is used for the log messages.
		final LocalDate from = properties.getFromTime().toLocalDate();
		final String suffix = suffixFormatter.format(from);
        final String indexName = properties.getDstIndex().getIndexName() + suffix;

        logger.debug("Starting aggregation of user mapping data into index " + indexName);

		// Unlike the pattern aggregator, each metric runs once, with its own tag. An exception
		// from any call ends the method and skips the remaining passes and the closing log line.
		aggregate(client, properties, null, ElasticIndicesTag.USER_MAPPING_AS, GROUP_BY_AS, DOWNLOAD_UPLOAD_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.USER_MAPPING_CONVERSATION, GROUP_BY_CONVERSATION, DOWNLOAD_UPLOAD_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.USER_MAPPING_HOST, GROUP_BY_HOST, DOWNLOAD_UPLOAD_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.USER_MAPPING_PROTOCOL, GROUP_BY_PROTOCOL, DOWNLOAD_UPLOAD_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.USER_MAPPING_QOS, GROUP_BY_QOS, DOWNLOAD_UPLOAD_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.USER_MAPPING_SERVICE, GROUP_BY_SERVICE, DOWNLOAD_UPLOAD_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.USER_MAPPING_TOTAL, GROUP_BY_TOTAL, DOWNLOAD_UPLOAD_UNITS);

        logger.debug("User mapping data aggregated into index " + indexName);
	}
}
