/*
 * Turns per-user traffic counters into Elasticsearch documents and sends them in bulk, one bulk
 * call per traffic category. addCounters sorts incoming counters by concrete type into seven lists
 * inherited from ElasticCounterWriter; each write method then reads only its own list, so counters
 * must be added before the writes run. Every write method follows the same path: take the grain
 * start time once, build the index name from it, turn each non-empty counter into one or more
 * maps, wrap each map in an index request, and send the batch. All seven categories go to the same
 * time-suffixed index and are told apart only by the INDEX_TAG field. The write methods also
 * update the inherited counted and nodeSet state once per counter that yields data.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;

import rs.zendenix.icmynet.elastic.ElasticGrainIndices;
import rs.zendenix.icmynet.elastic.ElasticIndicesTag;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.TotalTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleAsCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleHostCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleTosCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingAsCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingHostCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingQosCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingTotalCounter;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

/**
 * Specialises the inherited writer for user-mapping counters. The lists, client, formatters,
 * counted, nodeSet and the grain-time and node-key helpers all come from the superclass; this
 * class only fills the lists and defines the document layout for each category.
 */
public class ElasticUserMappingWriter extends ElasticCounterWriter {

    private static final Logger log = LogManager.getLogger(ElasticUserMappingWriter.class);

    /**
     * Routes each counter into exactly one category list by its runtime type, using an else-if
     * chain so the first matching check wins. A counter matching none of the seven user-mapping
     * types is silently dropped, and nothing here clears the lists, so repeated calls keep
     * appending. An empty input list leaves all lists unchanged.
     */
    public void addCounters(List<SmartCounter> counters) {
        for (SmartCounter counter : counters) {

            if (counter instanceof UserMappingHostCounter) {
                this.hostCounters.add(counter);
            }

            else if (counter instanceof UserMappingTotalCounter) {
                this.totalCounters.add(counter);
            }

            else if (counter instanceof UserMappingServiceCounter) {
                this.serviceCounters.add(counter);
            }

            else if (counter instanceof UserMappingProtocolCounter) {
                this.protocolCounters.add(counter);
            }

            else if (counter instanceof UserMappingAsCounter) {
                this.asCounters.add(counter);
            }

            else if (counter instanceof UserMappingQosCounter) {
                this.qosCounters.add(counter);
            }

            else if (counter instanceof UserMappingConversationCounter) {
                this.conversationCounters.add(counter);
            }
        }
    }

    /**
     * Writes one document per autonomous-system entry of every AS counter collected by
     * addCounters. For example, two counters holding three and zero AS entries yield three index
     * requests, while counted rises by one because the empty counter is skipped.
     */
    @Override
    protected void writeAs() {

        // A single bulk request gathers every document of this category so the whole batch costs
        // one round trip.
        BulkRequest bulkRequest = new BulkRequest();

        // The grain start is read once so every document in this batch shares the same TIME value
        // and lands in the same index even if the clock moves during the loop.
        LocalDateTime grainStartTime = getGrainStartTime();

        String timeSuffix = suffixFormatter.format(grainStartTime);
        // The index name is the base name of the NETFLOW_G1_1 grain index followed by the suffix
        // formatted from the grain start, so each time period gets its own index and all seven
        // categories share it.
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;

        for (SmartCounter smartCounter : asCounters) {
            UserMappingAsCounter item = (UserMappingAsCounter) smartCounter;

            Collection<SingleAsCounter> trafficPerAS = item.getAsTraffic();
            // Counters with no entries produce no documents and are not counted or added to
            // nodeSet, so counted reflects only counters that actually contributed data.
            if (!trafficPerAS.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(smartCounter));

                // The scope id of a user-mapping counter is written as the numeric user id,
                // converted to a Long once per counter and reused for all its entries.
                Long userId = Long.valueOf(item.getScopeId());

                for (SingleAsCounter singleAsCounter : trafficPerAS) {

                    // A fresh map per entry keeps each document limited to its own entry's values.
                    HashMap<String,Object> asCountersMap = new HashMap<>();
                    asCountersMap.put(TIME,grainStartTime.format(elkTimeFormatter));

                    asCountersMap.put(USER_ID,userId);
                    asCountersMap.put(AS,singleAsCounter.getAsNumber());
                    // Download figures come from the destination-side volume's inbound values and
                    // upload figures from the source-side volume's outbound values, so each
                    // direction is read from a different volume object.
                    asCountersMap.put(BYTE_DOWNLOAD,singleAsCounter.getDestinationVolume().getBytesIn());
                    asCountersMap.put(PACK_DOWNLOAD,singleAsCounter.getDestinationVolume().getPacketsIn());
                    asCountersMap.put(FLOW_DOWNLOAD,singleAsCounter.getDestinationVolume().getFlowsIn());
                    asCountersMap.put(BYTE_UPLOAD,singleAsCounter.getSourceVolume().getBytesOut());
                    asCountersMap.put(PACK_UPLOAD,singleAsCounter.getSourceVolume().getPacketsOut());
                    asCountersMap.put(FLOW_UPLOAD,singleAsCounter.getSourceVolume().getFlowsOut());

                    // Other fields
                    asCountersMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_AS.getTagName());
                    // GRAIN is the interval length in seconds: an aggregation interval of 1 gives
                    // 60 and 5 gives 300. For any other interval value no GRAIN field is put into
                    // the document.
                    if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        asCountersMap.put(GRAIN, 60);
                    } else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        asCountersMap.put(GRAIN, 300);
                    }
                    // Every document is written with tenant id 1.
                    asCountersMap.put(TENANT_ID, 1);

                    // No document id is set, so Elasticsearch assigns one; each call therefore
                    // adds new documents rather than overwriting earlier ones.
                    IndexRequest indexRequest = new IndexRequest(indexName).source(asCountersMap);
                    bulkRequest.add(indexRequest);
                }
            }
        }

        try {
            // An empty bulk request is not sent, which covers both an empty counter list and a
            // list whose counters all had no entries.
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                // Per-document failures inside a successful bulk call are only logged with the
                // combined failure message; nothing is retried or thrown.
                if (bulkResponse.hasFailures()) log.error("Errors while indexing user mapping as traffic: {}", bulkResponse.buildFailureMessage());
            }
        } catch (IOException e) {
            // A transport failure is logged and the method returns normally, so the caller cannot
            // see that this category was not written.
            log.error("Errors while indexing user mapping as traffic: {}", e);
        }
    }

    /**
     * Writes one document per conversation entry, recording both endpoints, the service port, the
     * protocol number and who started the exchange, using the same batch, counting and error
     * handling as the other write methods.
     */
    @Override
    protected void writeConversation() {

        BulkRequest bulkRequest = new BulkRequest();

        LocalDateTime grainStartTime = getGrainStartTime();

        String timeSuffix = suffixFormatter.format(grainStartTime);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;

        for (SmartCounter smartCounter : conversationCounters) {
            UserMappingConversationCounter item = (UserMappingConversationCounter) smartCounter;

            // Counters with an empty conversation collection are skipped and leave counted and
            // nodeSet untouched.
            Collection<SingleConversationCounter> trafficPerConversation = item.getConversationTraffic();
            if (!trafficPerConversation.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(smartCounter));

                Long userId = Long.valueOf(item.getScopeId());

                for (SingleConversationCounter singleConversationCounter : trafficPerConversation) {

                    HashMap<String,Object> singleConversationCountersMap = new HashMap<>();
                    singleConversationCountersMap.put(TIME,grainStartTime.format(elkTimeFormatter));

                    singleConversationCountersMap.put(USER_ID,userId);
                    // Both endpoint addresses are stored as the strings produced by their toString
                    // methods.
                    singleConversationCountersMap.put(SOURCE,singleConversationCounter.getFirstAddress().toString());
                    singleConversationCountersMap.put(DESTINATION,singleConversationCounter.getSecondAddress().toString());
                    // Only the first port in the service's port list is written, so a service with
                    // several ports is recorded under its first one.
                    singleConversationCountersMap.put(SERVICE,singleConversationCounter.getService().getServicePorts().get(0).getPort());
                    singleConversationCountersMap.put(PROTOCOL,singleConversationCounter.getProtocol().getProtocolNumber());
                    // Conversation entries carry one volume object, so both directions are read
                    // from it rather than from separate source and destination volumes.
                    singleConversationCountersMap.put(BYTE_DOWNLOAD,singleConversationCounter.getVolume().getBytesIn());
                    singleConversationCountersMap.put(BYTE_UPLOAD,singleConversationCounter.getVolume().getBytesOut());
                    singleConversationCountersMap.put(PACK_DOWNLOAD,singleConversationCounter.getVolume().getPacketsIn());
                    singleConversationCountersMap.put(PACK_UPLOAD,singleConversationCounter.getVolume().getPacketsOut());
                    singleConversationCountersMap.put(FLOW_DOWNLOAD,singleConversationCounter.getVolume().getFlowsIn());
                    singleConversationCountersMap.put(FLOW_UPLOAD,singleConversationCounter.getVolume().getFlowsOut());
                    // Records whether the first address is the side that started the conversation.
                    singleConversationCountersMap.put(IS_SOURCE_INITIATOR,singleConversationCounter.isSourceInitiator());

                    // Other fields
                    singleConversationCountersMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_CONVERSATION.getTagName());
                    if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        singleConversationCountersMap.put(GRAIN, 60);
                    } else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        singleConversationCountersMap.put(GRAIN, 300);
                    }
                    singleConversationCountersMap.put(TENANT_ID, 1);

                    IndexRequest indexRequest = new IndexRequest(indexName).source(singleConversationCountersMap);
                    bulkRequest.add(indexRequest);
                }
            }
        }

        try {
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) log.error("Errors while indexing user mapping conversation traffic: {}", bulkResponse.buildFailureMessage());
            }
        } catch (IOException e) {
            log.error("Errors while indexing user mapping conversation traffic: {}", e);
        }
    }

    /**
     * Writes one document per host entry of each host counter, with the same index, grain, tenant
     * and error handling as the AS writer.
     */
    @Override
    protected void writeHost() {

        BulkRequest bulkRequest = new BulkRequest();

        LocalDateTime grainStartTime = getGrainStartTime();

        String timeSuffix = suffixFormatter.format(grainStartTime);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;

        for (SmartCounter smartCounter : hostCounters) {
            UserMappingHostCounter item = (UserMappingHostCounter) smartCounter;

            Collection<SingleHostCounter> trafficPerHost = item.getHostTraffic();
            // Host counters with no entries are skipped and do not raise counted.
            if (!trafficPerHost.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(smartCounter));

                Long userId = Long.valueOf(item.getScopeId());

                for (SingleHostCounter singleHostCounter : trafficPerHost) {
                    // New document for every host address

                    HashMap<String,Object> hostCountersMap = new HashMap<>();
                    hostCountersMap.put(TIME,grainStartTime.format(elkTimeFormatter));

                    hostCountersMap.put(USER_ID,userId);
                    // The host address is stored as its string form.
                    hostCountersMap.put(HOST,singleHostCounter.getHostAddress().toString());
                    // Upload values are read from the source volume and download values from the
                    // destination volume, the same split used for AS and service documents.
                    hostCountersMap.put(BYTE_UPLOAD,singleHostCounter.getSourceVolume().getBytesOut());
                    hostCountersMap.put(BYTE_DOWNLOAD,singleHostCounter.getDestinationVolume().getBytesIn());
                    hostCountersMap.put(PACK_UPLOAD,singleHostCounter.getSourceVolume().getPacketsOut());
                    hostCountersMap.put(PACK_DOWNLOAD,singleHostCounter.getDestinationVolume().getPacketsIn());
                    hostCountersMap.put(FLOW_UPLOAD,singleHostCounter.getSourceVolume().getFlowsOut());
                    hostCountersMap.put(FLOW_DOWNLOAD,singleHostCounter.getDestinationVolume().getFlowsIn());

                    // Other fields
                    hostCountersMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_HOST.getTagName());
                    if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        hostCountersMap.put(GRAIN, 60);
                    } else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        hostCountersMap.put(GRAIN, 300);
                    }
                    hostCountersMap.put(TENANT_ID, 1);

                    IndexRequest indexRequest = new IndexRequest(indexName).source(hostCountersMap);
                    bulkRequest.add(indexRequest);
                }
            }
        }
        try {
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) log.error("Errors while indexing user mapping host traffic: {}", bulkResponse.buildFailureMessage());
            }
        } catch (IOException e) {
            log.error("Errors while indexing user mapping host traffic: {}", e);
        }
    }

    /**
     * Writes one document per protocol entry of each protocol counter, in the same batch-and-send
     * pattern as the other categories.
     */
    @Override
    protected void writeProtocol() {

        BulkRequest bulkRequest = new BulkRequest();

        LocalDateTime grainStartTime = getGrainStartTime();

        String timeSuffix = suffixFormatter.format(grainStartTime);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;

        for (SmartCounter smartCounter : protocolCounters) {
            UserMappingProtocolCounter item = (UserMappingProtocolCounter) smartCounter;

            Collection<SingleProtocolCounter> trafficPerProtocol = item.getProtocolTraffic();
            // An empty protocol collection means no document and no change to counted or nodeSet.
            if (!trafficPerProtocol.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(smartCounter));

                Long userId = Long.valueOf(item.getScopeId());

                for (SingleProtocolCounter singleProtocolCounter : trafficPerProtocol) {

                    HashMap<String,Object> protocolCountersMap = new HashMap<>();
                    protocolCountersMap.put(TIME,grainStartTime.format(elkTimeFormatter));

                    protocolCountersMap.put(USER_ID,userId);
                    // The protocol is stored by its number rather than by a name.
                    protocolCountersMap.put(PROTOCOL,singleProtocolCounter.getProtocolNumber());
                    // Protocol entries hold a single volume, so inbound values become the download
                    // fields and outbound values the upload fields of that one object.
                    protocolCountersMap.put(BYTE_DOWNLOAD,singleProtocolCounter.getVolume().getBytesIn());
                    protocolCountersMap.put(PACK_DOWNLOAD,singleProtocolCounter.getVolume().getPacketsIn());
                    protocolCountersMap.put(FLOW_DOWNLOAD,singleProtocolCounter.getVolume().getFlowsIn());
                    protocolCountersMap.put(BYTE_UPLOAD,singleProtocolCounter.getVolume().getBytesOut());
                    protocolCountersMap.put(PACK_UPLOAD,singleProtocolCounter.getVolume().getPacketsOut());
                    protocolCountersMap.put(FLOW_UPLOAD,singleProtocolCounter.getVolume().getFlowsOut());

                    // Other fields
                    protocolCountersMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_PROTOCOL.getTagName());
                    if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        protocolCountersMap.put(GRAIN, 60);
                    } else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        protocolCountersMap.put(GRAIN, 300);
                    }
                    protocolCountersMap.put(TENANT_ID, 1);

                    IndexRequest indexRequest = new IndexRequest(indexName).source(protocolCountersMap);
                    bulkRequest.add(indexRequest);
                }
            }
        }
        try {
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) log.error("Errors while indexing user mapping protocol traffic: {}", bulkResponse.buildFailureMessage());
            }
        } catch (IOException e) {
            log.error("Errors while indexing user mapping protocol traffic: {}", e);
        }
    }

    /**
     * Writes one document per type-of-service entry of each QoS counter, following the same steps
     * as the other write methods.
     */
    @Override
    protected void writeQos() {

        BulkRequest bulkRequest = new BulkRequest();

        LocalDateTime grainStartTime = getGrainStartTime();

        String timeSuffix = suffixFormatter.format(grainStartTime);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;

        for (SmartCounter smartCounter : qosCounters) {
            UserMappingQosCounter item = (UserMappingQosCounter) smartCounter;

            // The QoS counter's entries are type-of-service counters; an empty collection skips
            // the counter entirely.
            Collection<SingleTosCounter> trafficPerQos = item.getQosTraffic();
            if (!trafficPerQos.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(smartCounter));

                Long userId = Long.valueOf(item.getScopeId());

                for (SingleTosCounter singleTosCounter : trafficPerQos) {

                    HashMap<String,Object> qosCountersMap = new HashMap<>();
                    qosCountersMap.put(TIME,grainStartTime.format(elkTimeFormatter));

                    qosCountersMap.put(USER_ID,userId);
                    // The type-of-service number is written under the TOS field, while the tag
                    // below names the category as QoS.
                    qosCountersMap.put(TOS,singleTosCounter.getTosNumber());
                    // As with protocols, a single volume supplies both directions.
                    qosCountersMap.put(BYTE_DOWNLOAD,singleTosCounter.getVolume().getBytesIn());
                    qosCountersMap.put(PACK_DOWNLOAD,singleTosCounter.getVolume().getPacketsIn());
                    qosCountersMap.put(FLOW_DOWNLOAD,singleTosCounter.getVolume().getFlowsIn());
                    qosCountersMap.put(BYTE_UPLOAD,singleTosCounter.getVolume().getBytesOut());
                    qosCountersMap.put(PACK_UPLOAD,singleTosCounter.getVolume().getPacketsOut());
                    qosCountersMap.put(FLOW_UPLOAD,singleTosCounter.getVolume().getFlowsOut());

                    // Other fields
                    qosCountersMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_QOS.getTagName());
                    if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        qosCountersMap.put(GRAIN, 60);
                    } else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        qosCountersMap.put(GRAIN, 300);
                    }
                    qosCountersMap.put(TENANT_ID, 1);

                    IndexRequest indexRequest = new IndexRequest(indexName).source(qosCountersMap);
                    bulkRequest.add(indexRequest);
                }
            }
        }

        try {
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) log.error("Errors while indexing user mapping qos traffic: {}", bulkResponse.buildFailureMessage());
            }
        } catch (IOException e) {
            log.error("Errors while indexing user mapping qos traffic: {}", e);
        }
    }

    /**
     * Writes one document per service entry of each service counter, in the same batch-and-send
     * pattern as the other categories.
     */
    @Override
    protected void writeService() {

        BulkRequest bulkRequest = new BulkRequest();

        LocalDateTime grainStartTime = getGrainStartTime();

        String timeSuffix = suffixFormatter.format(grainStartTime);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;

        for (SmartCounter smartCounter : serviceCounters) {
            UserMappingServiceCounter item = (UserMappingServiceCounter) smartCounter;

            Collection<SingleServiceCounter> trafficPerService = item.getServiceTraffic();
            // Service counters with no entries are skipped without counting.
            if (!trafficPerService.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(smartCounter));

                Long userId = Long.valueOf(item.getScopeId());

                for (SingleServiceCounter singleServiceCounter : trafficPerService) {

                    HashMap<String,Object> serviceCountersMap = new HashMap<>();
                    serviceCountersMap.put(TIME,grainStartTime.format(elkTimeFormatter));

                    serviceCountersMap.put(USER_ID,userId);
                    // Whatever getService returns is stored as-is under PORT, with no conversion
                    // here.
                    serviceCountersMap.put(PORT,singleServiceCounter.getService());
                    // Download comes from the destination volume and upload from the source
                    // volume, matching the host and AS documents.
                    serviceCountersMap.put(BYTE_DOWNLOAD,singleServiceCounter.getDestinationVolume().getBytesIn());
                    serviceCountersMap.put(PACK_DOWNLOAD,singleServiceCounter.getDestinationVolume().getPacketsIn());
                    serviceCountersMap.put(FLOW_DOWNLOAD,singleServiceCounter.getDestinationVolume().getFlowsIn());
                    serviceCountersMap.put(BYTE_UPLOAD,singleServiceCounter.getSourceVolume().getBytesOut());
                    serviceCountersMap.put(PACK_UPLOAD,singleServiceCounter.getSourceVolume().getPacketsOut());
                    serviceCountersMap.put(FLOW_UPLOAD, singleServiceCounter.getSourceVolume().getFlowsOut());

                    // Other fields
                    serviceCountersMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_SERVICE.getTagName());
                    if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        serviceCountersMap.put(GRAIN, 60);
                    } else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        serviceCountersMap.put(GRAIN, 300);
                    }
                    serviceCountersMap.put(TENANT_ID, 1);

                    IndexRequest indexRequest = new IndexRequest(indexName).source(serviceCountersMap);
                    bulkRequest.add(indexRequest);
                }
            }
        }
        try {
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) log.error("Errors while indexing user mapping service traffic: {}", bulkResponse.buildFailureMessage());
            }
        } catch (IOException e) {
            log.error("Errors while indexing user mapping service traffic: {}", e);
        }
    }

    /**
     * Writes at most one document per total counter, holding the user's overall volume for the
     * grain, with the same index choice and error handling as the other categories.
     */
    @Override
    protected void writeTotal() {
        BulkRequest bulkRequest = new BulkRequest();

        LocalDateTime grainStartTime = getGrainStartTime();

        String timeSuffix = suffixFormatter.format(grainStartTime);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;

        for (SmartCounter smartCounter : totalCounters) {
            UserMappingTotalCounter item = (UserMappingTotalCounter) smartCounter;

            TotalTraffic trafficTotal = item.getTotalTraffic();
            // Total counters use hasData rather than an emptiness check; a counter without data
            // adds no document and does not raise counted.
            if (trafficTotal.hasData()) {
                counted++;
                nodeSet.add(getNodeKey(smartCounter));

                Long userId = Long.valueOf(item.getScopeId());
                // New document per user

                HashMap<String,Object> totalCountersMap = new HashMap<>();
                // Unlike the other categories there is no inner loop, so the number of documents
                // equals the number of total counters that have data.
                totalCountersMap.put(TIME,grainStartTime.format(elkTimeFormatter));

                totalCountersMap.put(USER_ID,userId);
                // Upload and download are both taken from the single total volume, outbound values
                // as upload and inbound values as download.
                totalCountersMap.put(BYTE_UPLOAD,trafficTotal.getVolume().getBytesOut());
                totalCountersMap.put(BYTE_DOWNLOAD,trafficTotal.getVolume().getBytesIn());
                totalCountersMap.put(PACK_UPLOAD,trafficTotal.getVolume().getPacketsOut());
                totalCountersMap.put(PACK_DOWNLOAD,trafficTotal.getVolume().getPacketsIn());
                totalCountersMap.put(FLOW_UPLOAD,trafficTotal.getVolume().getFlowsOut());
                totalCountersMap.put(FLOW_DOWNLOAD,trafficTotal.getVolume().getFlowsIn());

                // Other fields
                totalCountersMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_TOTAL.getTagName());
                if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                    totalCountersMap.put(GRAIN, 60);
                } else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                    totalCountersMap.put(GRAIN, 300);
                }
                totalCountersMap.put(TENANT_ID, 1);

                IndexRequest indexRequest = new IndexRequest(indexName).source(totalCountersMap);
                bulkRequest.add(indexRequest);
            }
        }
        try {
            // The batch is sent only when at least one total counter had data.
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                // Partial failures are logged with the combined message and otherwise ignored.
                if (bulkResponse.hasFailures()) log.error("Errors while indexing user mapping total traffic: {}", bulkResponse.buildFailureMessage());
            }
        } catch (IOException e) {
            // A transport failure is logged and the method still returns normally.
            log.error("Errors while indexing user mapping total traffic: {}", e);
        }
    }
}
