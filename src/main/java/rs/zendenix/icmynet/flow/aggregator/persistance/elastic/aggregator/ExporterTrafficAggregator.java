/*
 * Rolls up exporter traffic by running the shared aggregation once for each of seven exporter
 * tags, one after another. Each pass groups by exporter, plus one more dimension or a conversation
 * tuple, and totals a unit set chosen for that tag. Each pass pages and writes its own results
 * before the next pass starts.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.elastic.ElasticIndicesTag;
import rs.zendenix.icmynet.elastic.netflow.IndexFields;
import rs.zendenix.icmynet.elastic.netflow.IndexUnits;

public class ExporterTrafficAggregator extends ElasticDataAggregator {

    private static Logger logger = LogManager.getLogger(ExporterTrafficAggregator.class);

    /**
     * Every grouping starts with the exporter, so each output document belongs to one exporter.
     */
    private final static IndexFields[] GROUP_BY_AS = { IndexFields.EXPORTER, IndexFields.AS };
    private final static IndexFields[] GROUP_BY_HOST = { IndexFields.EXPORTER, IndexFields.HOST };
    private final static IndexFields[] GROUP_BY_PROTOCOL = { IndexFields.EXPORTER, IndexFields.PROTOCOL };
    private final static IndexFields[] GROUP_BY_QOS = { IndexFields.EXPORTER, IndexFields.TOS };
    private final static IndexFields[] GROUP_BY_SERVICE = { IndexFields.EXPORTER, IndexFields.PORT };
    private final static IndexFields[] GROUP_BY_CONVERSATION = { IndexFields.EXPORTER, IndexFields.SOURCE,
        IndexFields.DESTINATION, IndexFields.SERVICE, IndexFields.PROTOCOL, IndexFields.IS_SOURCE_INITIATOR };
    private final static IndexFields[] GROUP_BY_TOTAL = { IndexFields.EXPORTER };

    /**
     * Plain totals, used for the protocol and QoS tags.
     */
    private final static IndexUnits[] ONE_FIELD_UNITS = { IndexUnits.BYTE, IndexUnits.PACK, IndexUnits.FLOW };
    private final static IndexUnits[] SRC_DST_UNITS = { IndexUnits.BYTE_SRC, IndexUnits.BYTE_DST, IndexUnits.PACK_SRC,
        IndexUnits.PACK_DST, IndexUnits.FLOW_DST, IndexUnits.FLOW_SRC };
    /**
     * Adds the initiator and responder splits, used only for the total tag, which also gets the
     * per-second min and max.
     */
    private final static IndexUnits[] ONE_FIELD_INI_RES_UNITS = { IndexUnits.BYTE, IndexUnits.PACK, IndexUnits.FLOW,
        IndexUnits.BYTE_INIT, IndexUnits.BYTE_RESP, IndexUnits.PACK_INIT, IndexUnits.PACK_RESP, IndexUnits.FLOW_INIT,
        IndexUnits.FLOW_RESP };

    @Override
    public void aggregate(ElasticsearchClient client, ElasticAggregatorProperties aggregatorProps) throws Exception {
        // The index name is used only for the log lines: it comes from the start date, while the
        // documents themselves go to the daily index that matches each one's interval end.
        LocalDate from = aggregatorProps.getFromTime().toLocalDate();
        String suffix = suffixFormatter.format(from);
        String indexName = aggregatorProps.getDstIndex().getIndexName() + suffix;
        logger.debug("Starting aggregation of " + "exporters data into index " + indexName);
        aggregate(client, aggregatorProps, null, ElasticIndicesTag.EXPORTER_DEVICE_AS, GROUP_BY_AS, SRC_DST_UNITS);
        aggregate(client, aggregatorProps, null, ElasticIndicesTag.EXPORTER_DEVICE_CONVERSATION, GROUP_BY_CONVERSATION,
            SRC_DST_UNITS);
        aggregate(client, aggregatorProps, null, ElasticIndicesTag.EXPORTER_DEVICE_HOST, GROUP_BY_HOST, SRC_DST_UNITS);
        aggregate(client, aggregatorProps, null, ElasticIndicesTag.EXPORTER_DEVICE_PROTOCOL, GROUP_BY_PROTOCOL,
            ONE_FIELD_UNITS);
        aggregate(client, aggregatorProps, null, ElasticIndicesTag.EXPORTER_DEVICE_QOS, GROUP_BY_QOS,
            ONE_FIELD_UNITS);
        aggregate(client, aggregatorProps, null, ElasticIndicesTag.EXPORTER_DEVICE_SERVICE, GROUP_BY_SERVICE,
            SRC_DST_UNITS);
        // The total tag is the only one here that is listed in isTotalIndex.
        aggregate(client, aggregatorProps, null, ElasticIndicesTag.EXPORTER_DEVICE_TOTAL, GROUP_BY_TOTAL,
            ONE_FIELD_INI_RES_UNITS);
        logger.debug("Exporters data aggregated into index " + indexName);
    }

}
