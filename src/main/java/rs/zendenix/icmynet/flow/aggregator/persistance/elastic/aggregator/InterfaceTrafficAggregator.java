/*
 * Rolls up interface-level flow data in Elasticsearch by running seven grouped aggregations, one
 * per view: AS, conversation, host, protocol, QoS, service and total. Each view pairs a field
 * grouping with a set of byte, packet and flow units and hands them to the inherited aggregate
 * overload along with the client and properties. The views run in sequence, and because exceptions
 * propagate, a failure in one view means the later views are not run.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator;

import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import co.elastic.clients.elasticsearch.ElasticsearchClient;

import rs.zendenix.icmynet.elastic.ElasticIndicesTag;
import rs.zendenix.icmynet.elastic.netflow.IndexFields;
import rs.zendenix.icmynet.elastic.netflow.IndexUnits;

public class InterfaceTrafficAggregator extends ElasticDataAggregator {

    private static Logger logger = LogManager.getLogger(InterfaceTrafficAggregator.class);

    /**
     * Every grouping starts with EXPORTER and INTERFACE, so each view is keyed per exporter
     * interface, and then adds one view-specific field.
     */
    private static final IndexFields[] GROUP_BY_AS =
        new IndexFields[]{IndexFields.EXPORTER, IndexFields.INTERFACE, IndexFields.AS};

    private static final IndexFields[] GROUP_BY_HOST =
        new IndexFields[]{IndexFields.EXPORTER, IndexFields.INTERFACE, IndexFields.HOST};

    private static final IndexFields[] GROUP_BY_PROTOCOL =
        new IndexFields[]{IndexFields.EXPORTER, IndexFields.INTERFACE, IndexFields.PROTOCOL};

    private static final IndexFields[] GROUP_BY_QOS =
        new IndexFields[]{IndexFields.EXPORTER, IndexFields.INTERFACE, IndexFields.TOS};

    private static final IndexFields[] GROUP_BY_SERVICE =
        new IndexFields[]{IndexFields.EXPORTER, IndexFields.INTERFACE, IndexFields.PORT};

    /**
     * This is the finest key, with seven fields, so it is likely to produce the most buckets of
     * all the views.
     */
    private static final IndexFields[] GROUP_BY_CONVERSATION =
        new IndexFields[]{IndexFields.EXPORTER, IndexFields.INTERFACE, IndexFields.SOURCE, IndexFields.DESTINATION,
            IndexFields.SERVICE, IndexFields.PROTOCOL, IndexFields.IS_SOURCE_INITIATOR};

    /**
     * Only the exporter and interface are used here, so each interface gets a single row of
     * totals.
     */
    private static final IndexFields[] GROUP_BY_TOTAL =
          new IndexFields[] {IndexFields.EXPORTER, IndexFields.INTERFACE};

    /**
     * Twelve units covering bytes, packets and flows, split by direction and by source or
     * destination; shared by the AS, host and service views.
     */
    private static final IndexUnits[] OUT_IN_SRC_DST_UNITS =
        new IndexUnits[]{IndexUnits.BYTE_IN_SRC, IndexUnits.BYTE_IN_DST, IndexUnits.BYTE_OUT_SRC,
            IndexUnits.BYTE_OUT_DST, IndexUnits.PACK_IN_SRC, IndexUnits.PACK_IN_DST,
            IndexUnits.PACK_OUT_SRC, IndexUnits.PACK_OUT_DST, IndexUnits.FLOW_IN_SRC,
            IndexUnits.FLOW_IN_DST, IndexUnits.FLOW_OUT_SRC, IndexUnits.FLOW_OUT_DST};

    /**
     * Holds the same twelve measures with the source/destination part named first; used only by
     * the conversation view.
     */
    private static final IndexUnits[] SRC_DST_OUT_IN_UNITS =
        new IndexUnits[]{IndexUnits.BYTE_SRC_IN, IndexUnits.BYTE_DST_IN, IndexUnits.BYTE_SRC_OUT,
            IndexUnits.BYTE_DST_OUT, IndexUnits.PACK_SRC_IN, IndexUnits.PACK_DST_IN,
            IndexUnits.PACK_SRC_OUT, IndexUnits.PACK_DST_OUT, IndexUnits.FLOW_SRC_IN,
            IndexUnits.FLOW_DST_IN, IndexUnits.FLOW_SRC_OUT, IndexUnits.FLOW_DST_OUT};

    /**
     * Six direction-only units, used by the protocol and QoS views.
     */
    private static final IndexUnits[] OUT_IN_UNITS =
        new IndexUnits[]{IndexUnits.BYTE_IN, IndexUnits.BYTE_OUT, IndexUnits.PACK_IN,
            IndexUnits.PACK_OUT, IndexUnits.FLOW_IN, IndexUnits.FLOW_OUT};

    /**
     * Adds initiator and responder counts to in/out for each measure; used only by the total view.
     */
    private static final IndexUnits[] OUT_IN_INTI_RESP_UNITS =
        new IndexUnits[]{IndexUnits.BYTE_IN, IndexUnits.BYTE_OUT, IndexUnits.BYTE_INIT,
            IndexUnits.BYTE_RESP, IndexUnits.PACK_IN, IndexUnits.PACK_OUT, IndexUnits.PACK_INIT,
            IndexUnits.PACK_RESP, IndexUnits.FLOW_IN, IndexUnits.FLOW_OUT, IndexUnits.FLOW_INIT,
            IndexUnits.FLOW_RESP};

    @Override
    public void aggregate(ElasticsearchClient client, ElasticAggregatorProperties properties)
        throws Exception {

        // The suffix comes from the date of the start time alone, so a window that crosses
        // midnight is named after its starting day.
        LocalDate from = properties.getFromTime().toLocalDate();
        String suffix = suffixFormatter.format(from);
        // indexName appears only in the log messages; the aggregation calls take the destination
        // from properties themselves.
        String indexName = properties.getDstIndex().getIndexName() + suffix;

        logger.debug("Starting aggregation of intefaces data into index " + indexName);

        aggregate(client, properties, null, ElasticIndicesTag.EXPORTER_INTERFACE_AS, GROUP_BY_AS,
            OUT_IN_SRC_DST_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.EXPORTER_INTERFACE_CONVERSATION,
            GROUP_BY_CONVERSATION, SRC_DST_OUT_IN_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.EXPORTER_INTERFACE_HOST, GROUP_BY_HOST,
            OUT_IN_SRC_DST_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.EXPORTER_INTERFACE_PROTOCOL,
            GROUP_BY_PROTOCOL, OUT_IN_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.EXPORTER_INTERFACE_QOS, GROUP_BY_QOS,
            OUT_IN_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.EXPORTER_INTERFACE_SERVICE,
            GROUP_BY_SERVICE, OUT_IN_SRC_DST_UNITS);
        aggregate(client, properties, null, ElasticIndicesTag.EXPORTER_INTERFACE_TOTAL,
                  GROUP_BY_TOTAL, OUT_IN_INTI_RESP_UNITS);
        // Logged only when all seven aggregations have returned without throwing.
        logger.debug("Intefaces data aggregated into index " + indexName);
    }
}
