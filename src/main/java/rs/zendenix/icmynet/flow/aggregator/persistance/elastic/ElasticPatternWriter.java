/*
 * Turns aggregated pattern-subnet traffic counters into Elasticsearch documents and sends each
 * kind in one bulk call. Callers pass counters to addCounters, which files each one into one of
 * seven inherited lists by its runtime type. Each write method then walks its own list and builds
 * one flat key/value document per traffic entry, or one per counter for totals, and sends the
 * batch. Every document carries the grain start time, a target index made from the grain index
 * name plus a time-derived suffix, a tag naming its kind, a grain size derived from the configured
 * aggregation interval, and a tenant id of 1. Write methods also raise the inherited counted tally
 * and record node keys in nodeSet, so counters must be added before the write methods run.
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
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetAsCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetHostCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetQosCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetTotalCounter;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

public class ElasticPatternWriter extends ElasticCounterWriter
{
    /**
     * One logger shared by all instances; every failure path below reports through it.
     */
    private static final Logger log = LogManager.getLogger(ElasticPatternWriter.class);

    /**
     * Sorts a batch of counters into per-kind lists so that each write method later sees only its
     * own kind. A counter that is none of the seven pattern-subnet types is skipped without
     * notice, and so is a null entry, because instanceof is false for null. A null list throws
     * NullPointerException on the loop.
     */
    public void addCounters(List<SmartCounter> counters)
    {
        for (SmartCounter counter : counters)
        {
            // The checks run top to bottom and stop at the first matching type, so each counter is
            // filed into at most one list.
            if (counter instanceof PatternSubnetAsCounter) asCounters.add(counter);
            else if (counter instanceof PatternSubnetConversationCounter) conversationCounters.add(counter);
            else if (counter instanceof PatternSubnetHostCounter) hostCounters.add(counter);
            else if (counter instanceof PatternSubnetProtocolCounter) protocolCounters.add(counter);
            else if (counter instanceof PatternSubnetQosCounter) qosCounters.add(counter);
            else if (counter instanceof PatternSubnetServiceCounter) serviceCounters.add(counter);
            else if (counter instanceof PatternSubnetTotalCounter) totalCounters.add(counter);
        }
    }

    @Override
    protected void writeAs()
    {
        // One bulk request collects every AS document for this grain, so the whole kind reaches
        // Elasticsearch in a single round trip.
        BulkRequest bulkRequest = new BulkRequest();
        // Read once, so every document from this call carries the same TIME value and the same
        // index suffix.
        LocalDateTime time = getGrainStartTime();
        String hourlySuffix = suffixFormatter.format(time);
        // All seven kinds write into the same index for a given grain, and INDEX_TAG is what tells
        // their documents apart. For example, the AS documents and the total documents of one
        // grain share indexName and differ only in tag.
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + hourlySuffix;
        for (SmartCounter counter : asCounters)
        {
            // The cast relies on asCounters holding only PatternSubnetAsCounter, which addCounters
            // ensures for what it files. Any other type in the list would throw ClassCastException
            // and end the method before anything is sent.
            PatternSubnetAsCounter as = (PatternSubnetAsCounter)counter;
            Collection<SingleAsCounter> traffic = as.getAsTraffic();
            // A counter with no AS entries produces no documents and is left out of both counted
            // and nodeSet.
            if (!traffic.isEmpty())
            {
                // counted rises once per non-empty counter, not once per document. Two counters
                // holding three and five AS entries raise it by 2 while queuing 8 index requests.
                counted++;
                // Records the node key of each counter that produced data; getNodeKey and nodeSet
                // are both inherited.
                nodeSet.add(getNodeKey(counter));
                for (SingleAsCounter asTraffic : traffic)
                {
                    // A fresh map per entry gives each index request its own set of fields.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Time is stored as text formatted by elkTimeFormatter, not as a date object.
                    map.put(TIME, time.format(elkTimeFormatter));
                    // Pattern, subnet and set ids identify the owning counter and are repeated on
                    // the document of every entry it holds.
                    map.put(PATTERN, as.getPatternId());
                    map.put(SUBNET, as.getSubnetId());
                    map.put(SET, as.getSetId());
                    map.put(AS, asTraffic.getAsNumber());
                    // Volumes fill a fixed grid of in/out by source/destination. Bytes, packets
                    // and flows each take four fields, twelve in all, read from the entry's source
                    // and destination volume objects.
                    map.put(BYTE_IN_SRC, asTraffic.getSourceVolume().getBytesIn());
                    map.put(BYTE_IN_DST, asTraffic.getDestinationVolume().getBytesIn());
                    map.put(BYTE_OUT_SRC, asTraffic.getSourceVolume().getBytesOut());
                    map.put(BYTE_OUT_DST, asTraffic.getDestinationVolume().getBytesOut());
                    map.put(PACK_IN_SRC, asTraffic.getSourceVolume().getPacketsIn());
                    map.put(PACK_IN_DST, asTraffic.getDestinationVolume().getPacketsIn());
                    map.put(PACK_OUT_SRC, asTraffic.getSourceVolume().getPacketsOut());
                    map.put(PACK_OUT_DST, asTraffic.getDestinationVolume().getPacketsOut());
                    map.put(FLOW_IN_SRC, asTraffic.getSourceVolume().getFlowsIn());
                    map.put(FLOW_IN_DST, asTraffic.getDestinationVolume().getFlowsIn());
                    map.put(FLOW_OUT_SRC, asTraffic.getSourceVolume().getFlowsOut());
                    map.put(FLOW_OUT_DST, asTraffic.getDestinationVolume().getFlowsOut());
                    // The AS tag marks these documents within the shared index.
                    map.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_AS.getTagName());
                    // GRAIN is the interval times 60: an interval of 1 gives 60 and an interval of
                    // 5 gives 300. Any other configured value matches neither branch, so the
                    // document is indexed without a GRAIN field. The provider is asked again for
                    // every document.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
                    {
                        map.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
                    {
                        map.put(GRAIN, 300);
                    }
                    // The tenant id is the constant 1 on every document this class writes.
                    map.put(TENANT_ID, 1);
                    // No document id is set, so Elasticsearch generates one. Running the same
                    // write twice therefore adds duplicate documents instead of replacing earlier
                    // ones.
                    IndexRequest indexRequest = new IndexRequest(indexName).source(map);
                    bulkRequest.add(indexRequest);
                }
            }
        }
        try
        {
            // Sending is skipped when nothing was queued, because the client's validation rejects
            // a bulk request that has no actions.
            if (bulkRequest.numberOfActions() > 0)
            {
                // The call is synchronous and returns only after Elasticsearch answers the whole
                // batch.
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                // A bulk response can mix successes and failures. Items that succeeded stay
                // indexed, and only the combined failure message is logged, with no retry.
                if (bulkResponse.hasFailures())
                {
                    log.error("Errors while indexing pattern subnet as traffic: {}", bulkResponse.buildFailureMessage());
                }
            }
        }
        catch (IOException e)
        {
            // Only IOException is caught here; unchecked exceptions from the client or from
            // building documents propagate to the caller. After an I/O failure, the documents
            // queued by this call are not sent again.
            log.error("Errors while indexing pattern subnet as traffic: {}", e);
        }
    }

    /**
     * Builds one document per conversation entry. Besides the traffic counts, each document
     * records both endpoint addresses, a service port, the protocol number and whether the source
     * side started the conversation.
     */
    @Override
    protected void writeConversation()
    {
        BulkRequest bulkRequest = new BulkRequest();
        LocalDateTime time = getGrainStartTime();
        String hourlySuffix = suffixFormatter.format(time);
        // Same grain index as the other kinds; the conversation tag set below separates these
        // documents from the rest.
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + hourlySuffix;
        for (SmartCounter counter : conversationCounters)
        {
            PatternSubnetConversationCounter conversation = (PatternSubnetConversationCounter)counter;
            Collection<SingleConversationCounter> traffic = conversation.getConversationTraffic();
            if (!traffic.isEmpty())
            {
                // Only counters holding at least one conversation entry are counted and recorded
                // in nodeSet.
                counted++;
                nodeSet.add(getNodeKey(counter));
                for (SingleConversationCounter conversationTraffic : traffic)
                {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put(TIME, time.format(elkTimeFormatter));
                    map.put(PATTERN, conversation.getPatternId());
                    map.put(SUBNET, conversation.getSubnetId());
                    map.put(SET, conversation.getSetId());
                    // Both addresses are stored through toString(), so each field holds whatever
                    // text the address type renders, not a structured value.
                    map.put(SOURCE, conversationTraffic.getFirstAddress().toString());
                    map.put(DESTINATION, conversationTraffic.getSecondAddress().toString());
                    // Only the first of the service's ports is written. An entry whose service has
                    // an empty port list throws IndexOutOfBoundsException here. That exception is
                    // not caught, so it ends the method before the bulk request is sent and every
                    // conversation document of this call is lost.
                    map.put(SERVICE, conversationTraffic.getService().getServicePorts().get(0).getPort());
                    // Conversation documents use the direction-first key constants, such as
                    // BYTE_SRC_IN, rather than the BYTE_IN_SRC set used by AS, host and service
                    // documents. Queries over conversation data must use these keys.
                    map.put(BYTE_SRC_IN, conversationTraffic.getSourceVolume().getBytesIn());
                    map.put(BYTE_SRC_OUT, conversationTraffic.getSourceVolume().getBytesOut());
                    map.put(PACK_SRC_IN, conversationTraffic.getSourceVolume().getPacketsIn());
                    map.put(PACK_SRC_OUT, conversationTraffic.getSourceVolume().getPacketsOut());
                    map.put(FLOW_SRC_IN, conversationTraffic.getSourceVolume().getFlowsIn());
                    map.put(FLOW_SRC_OUT, conversationTraffic.getSourceVolume().getFlowsOut());
                    map.put(BYTE_DST_IN, conversationTraffic.getDestinationVolume().getBytesIn());
                    map.put(BYTE_DST_OUT, conversationTraffic.getDestinationVolume().getBytesOut());
                    map.put(PACK_DST_IN, conversationTraffic.getDestinationVolume().getPacketsIn());
                    map.put(PACK_DST_OUT, conversationTraffic.getDestinationVolume().getPacketsOut());
                    map.put(FLOW_DST_IN, conversationTraffic.getDestinationVolume().getFlowsIn());
                    map.put(FLOW_DST_OUT, conversationTraffic.getDestinationVolume().getFlowsOut());
                    // Protocol number and initiator flag exist only on conversation documents
                    // among the kinds written here.
                    map.put(PROTOCOL, conversationTraffic.getProtocol().getProtocolNumber());
                    map.put(IS_SOURCE_INITIATOR, conversationTraffic.isSourceInitiator());
                    map.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_CONVERSATION.getTagName());
                    // Same interval-to-grain mapping as the other kinds, so an interval other than
                    // 1 or 5 leaves GRAIN unset.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
                    {
                        map.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
                    {
                        map.put(GRAIN, 300);
                    }
                    map.put(TENANT_ID, 1);
                    IndexRequest indexRequest = new IndexRequest(indexName).source(map);
                    bulkRequest.add(indexRequest);
                }
            }
        }
        try
        {
            // An empty batch, meaning every conversation counter had no entries, sends nothing and
            // logs nothing.
            if (bulkRequest.numberOfActions() > 0)
            {
                // Blocks until the batch is answered, so the next write method starts only after
                // this kind is done.
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures())
                {
                    // Item failures are reported as one combined message, and the successful
                    // conversation documents remain indexed.
                    log.error("Errors while indexing pattern subnet conversation traffic: {}", bulkResponse.buildFailureMessage());
                }
            }
        }
        catch (IOException e)
        {
            // The message names the kind, so log lines from the seven methods can be told apart.
            log.error("Errors while indexing pattern subnet conversation traffic: {}", e);
        }
    }

    /**
     * Writes one document per host entry per counter. A host that appears under several
     * pattern/subnet/set counters yields one document for each of them.
     */
    @Override
    protected void writeHost()
    {
        BulkRequest bulkRequest = new BulkRequest();
        LocalDateTime time = getGrainStartTime();
        String hourlySuffix = suffixFormatter.format(time);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + hourlySuffix;
        for (SmartCounter counter : hostCounters)
        {
            PatternSubnetHostCounter host = (PatternSubnetHostCounter)counter;
            Collection<SingleHostCounter> traffic = host.getHostTraffic();
            // A counter whose host collection is empty contributes nothing, not even to counted.
            if (!traffic.isEmpty())
            {
                counted++;
                nodeSet.add(getNodeKey(counter));
                for (SingleHostCounter singleHostCounter : traffic)
                {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put(TIME, time.format(elkTimeFormatter));
                    map.put(PATTERN, host.getPatternId());
                    map.put(SUBNET, host.getSubnetId());
                    map.put(SET, host.getSetId());
                    // The host address is written in its string form, as conversation addresses
                    // are.
                    map.put(HOST, singleHostCounter.getHostAddress().toString());
                    // Host documents share the twelve-field source/destination grid and key names
                    // used for AS and service documents.
                    map.put(BYTE_IN_SRC, singleHostCounter.getSourceVolume().getBytesIn());
                    map.put(BYTE_IN_DST, singleHostCounter.getDestinationVolume().getBytesIn());
                    map.put(BYTE_OUT_SRC, singleHostCounter.getSourceVolume().getBytesOut());
                    map.put(BYTE_OUT_DST, singleHostCounter.getDestinationVolume().getBytesOut());
                    map.put(PACK_IN_SRC, singleHostCounter.getSourceVolume().getPacketsIn());
                    map.put(PACK_IN_DST, singleHostCounter.getDestinationVolume().getPacketsIn());
                    map.put(PACK_OUT_SRC, singleHostCounter.getSourceVolume().getPacketsOut());
                    map.put(PACK_OUT_DST, singleHostCounter.getDestinationVolume().getPacketsOut());
                    map.put(FLOW_IN_SRC, singleHostCounter.getSourceVolume().getFlowsIn());
                    map.put(FLOW_IN_DST, singleHostCounter.getDestinationVolume().getFlowsIn());
                    map.put(FLOW_OUT_SRC, singleHostCounter.getSourceVolume().getFlowsOut());
                    map.put(FLOW_OUT_DST, singleHostCounter.getDestinationVolume().getFlowsOut());
                    // The host tag is what lets readers pick these documents out of the shared
                    // index.
                    map.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_HOST.getTagName());
                    // An interval of 1 gives GRAIN 60 and 5 gives 300; other values add no GRAIN
                    // field.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
                    {
                        map.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
                    {
                        map.put(GRAIN, 300);
                    }
                    map.put(TENANT_ID, 1);
                    // Queued into the same bulk request as all other host documents from this
                    // call.
                    IndexRequest indexRequest = new IndexRequest(indexName).source(map);
                    bulkRequest.add(indexRequest);
                }
            }
        }
        try
        {
            // If every host counter was empty, no request is sent and nothing is logged.
            if (bulkRequest.numberOfActions() > 0)
            {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures())
                {
                    // Partial failures are logged only; they are not rethrown and not retried.
                    log.error("Errors while indexing pattern subnet host traffic: {}", bulkResponse.buildFailureMessage());
                }
            }
        }
        catch (IOException e)
        {
            log.error("Errors while indexing pattern subnet host traffic: {}", e);
        }
    }

    /**
     * Writes one document per protocol entry. Protocol entries carry a single volume, so the six
     * counts use the unsuffixed BYTE_IN to FLOW_OUT keys with no source/destination split.
     */
    @Override
    protected void writeProtocol()
    {
        BulkRequest bulkRequest = new BulkRequest();
        LocalDateTime time = getGrainStartTime();
        String hourlySuffix = suffixFormatter.format(time);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + hourlySuffix;
        for (SmartCounter counter : protocolCounters)
        {
            PatternSubnetProtocolCounter protocol = (PatternSubnetProtocolCounter)counter;
            Collection<SingleProtocolCounter> traffic = protocol.getProtocolTraffic();
            // Empty protocol collections are skipped without counting.
            if (!traffic.isEmpty())
            {
                counted++;
                nodeSet.add(getNodeKey(counter));
                for (SingleProtocolCounter singleProtocolCounter : traffic)
                {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put(TIME, time.format(elkTimeFormatter));
                    map.put(PATTERN, protocol.getPatternId());
                    map.put(SUBNET, protocol.getSubnetId());
                    map.put(SET, protocol.getSetId());
                    // The protocol number is passed into the document exactly as the entry returns
                    // it.
                    map.put(PROTOCOL, singleProtocolCounter.getProtocolNumber());
                    // Six fields, namely bytes, packets and flows each in and out, all read from
                    // one volume object.
                    map.put(BYTE_IN, singleProtocolCounter.getVolume().getBytesIn());
                    map.put(BYTE_OUT, singleProtocolCounter.getVolume().getBytesOut());
                    map.put(PACK_IN, singleProtocolCounter.getVolume().getPacketsIn());
                    map.put(PACK_OUT, singleProtocolCounter.getVolume().getPacketsOut());
                    map.put(FLOW_IN, singleProtocolCounter.getVolume().getFlowsIn());
                    map.put(FLOW_OUT, singleProtocolCounter.getVolume().getFlowsOut());
                    map.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_PROTOCOL.getTagName());
                    // Same grain mapping as the other kinds; the result is interval times 60 for
                    // intervals 1 and 5 only.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
                    {
                        map.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
                    {
                        map.put(GRAIN, 300);
                    }
                    map.put(TENANT_ID, 1);
                    IndexRequest indexRequest = new IndexRequest(indexName).source(map);
                    bulkRequest.add(indexRequest);
                }
            }
        }
        try
        {
            // The bulk call is made only when at least one protocol document was queued.
            if (bulkRequest.numberOfActions() > 0)
            {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures())
                {
                    // Failed items are described in a single log line, and the rest of the batch
                    // stays indexed.
                    log.error("Errors while indexing pattern subnet protocol traffic: {}", bulkResponse.buildFailureMessage());
                }
            }
        }
        catch (IOException e)
        {
            log.error("Errors while indexing pattern subnet protocol traffic: {}", e);
        }
    }

    /**
     * QoS counters hold per-TOS entries, and each entry becomes one document keyed by its TOS
     * number under the QoS tag.
     */
    @Override
    protected void writeQos()
    {
        BulkRequest bulkRequest = new BulkRequest();
        LocalDateTime time = getGrainStartTime();
        String hourlySuffix = suffixFormatter.format(time);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + hourlySuffix;
        for (SmartCounter counter : qosCounters)
        {
            PatternSubnetQosCounter qos = (PatternSubnetQosCounter)counter;
            // The entries are SingleTosCounter objects even though the counter and tag are named
            // for QoS.
            Collection<SingleTosCounter> traffic = qos.getQosTraffic();
            // A counter without TOS entries produces no document and is not counted.
            if (!traffic.isEmpty())
            {
                counted++;
                nodeSet.add(getNodeKey(counter));
                for (SingleTosCounter singleTosCounter : traffic)
                {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put(TIME, time.format(elkTimeFormatter));
                    map.put(PATTERN, qos.getPatternId());
                    map.put(SUBNET, qos.getSubnetId());
                    map.put(SET, qos.getSetId());
                    // The TOS number is the only per-entry key field; the volume follows the same
                    // single in/out layout as protocol documents.
                    map.put(TOS, singleTosCounter.getTosNumber());
                    map.put(BYTE_IN, singleTosCounter.getVolume().getBytesIn());
                    map.put(BYTE_OUT, singleTosCounter.getVolume().getBytesOut());
                    map.put(PACK_IN, singleTosCounter.getVolume().getPacketsIn());
                    map.put(PACK_OUT, singleTosCounter.getVolume().getPacketsOut());
                    map.put(FLOW_IN, singleTosCounter.getVolume().getFlowsIn());
                    map.put(FLOW_OUT, singleTosCounter.getVolume().getFlowsOut());
                    map.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_QOS.getTagName());
                    // GRAIN is 60 for interval 1 and 300 for interval 5; any other interval leaves
                    // it unset.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
                    {
                        map.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
                    {
                        map.put(GRAIN, 300);
                    }
                    map.put(TENANT_ID, 1);
                    IndexRequest indexRequest = new IndexRequest(indexName).source(map);
                    bulkRequest.add(indexRequest);
                }
            }
        }
        try
        {
            // An empty QoS batch skips the network call entirely.
            if (bulkRequest.numberOfActions() > 0)
            {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures())
                {
                    // Bulk item failures are logged, not rethrown, so callers do not learn that
                    // some QoS documents were not indexed.
                    log.error("Errors while indexing pattern subnet qos traffic: {}", bulkResponse.buildFailureMessage());
                }
            }
        }
        catch (IOException e)
        {
            // I/O errors end this method's send attempt without retry; the other write methods
            // still run independently.
            log.error("Errors while indexing pattern subnet qos traffic: {}", e);
        }
    }

    /**
     * Indexes service entries one per document, using the same twelve-field source/destination
     * grid as AS and host documents.
     */
    @Override
    protected void writeService()
    {
        BulkRequest bulkRequest = new BulkRequest();
        LocalDateTime time = getGrainStartTime();
        String hourlySuffix = suffixFormatter.format(time);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + hourlySuffix;
        for (SmartCounter counter : serviceCounters)
        {
            PatternSubnetServiceCounter service = (PatternSubnetServiceCounter)counter;
            Collection<SingleServiceCounter> traffic = service.getServiceTraffic();
            // Only counters with at least one service entry add documents, raise counted and
            // record a node key.
            if (!traffic.isEmpty())
            {
                counted++;
                nodeSet.add(getNodeKey(counter));
                for (SingleServiceCounter singleServiceCounter : traffic)
                {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put(TIME, time.format(elkTimeFormatter));
                    map.put(PATTERN, service.getPatternId());
                    map.put(SUBNET, service.getSubnetId());
                    map.put(SET, service.getSetId());
                    // PORT takes getService() as it is, unlike conversation documents, which
                    // extract the first port number from a service object.
                    map.put(PORT, singleServiceCounter.getService());
                    map.put(BYTE_IN_SRC, singleServiceCounter.getSourceVolume().getBytesIn());
                    map.put(BYTE_IN_DST, singleServiceCounter.getDestinationVolume().getBytesIn());
                    map.put(BYTE_OUT_SRC, singleServiceCounter.getSourceVolume().getBytesOut());
                    map.put(BYTE_OUT_DST, singleServiceCounter.getDestinationVolume().getBytesOut());
                    map.put(PACK_IN_SRC, singleServiceCounter.getSourceVolume().getPacketsIn());
                    map.put(PACK_IN_DST, singleServiceCounter.getDestinationVolume().getPacketsIn());
                    map.put(PACK_OUT_SRC, singleServiceCounter.getSourceVolume().getPacketsOut());
                    map.put(PACK_OUT_DST, singleServiceCounter.getDestinationVolume().getPacketsOut());
                    map.put(FLOW_IN_SRC, singleServiceCounter.getSourceVolume().getFlowsIn());
                    map.put(FLOW_IN_DST, singleServiceCounter.getDestinationVolume().getFlowsIn());
                    map.put(FLOW_OUT_SRC, singleServiceCounter.getSourceVolume().getFlowsOut());
                    map.put(FLOW_OUT_DST, singleServiceCounter.getDestinationVolume().getFlowsOut());
                    // The service tag separates these documents from the other kinds in the same
                    // index.
                    map.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_SERVICE.getTagName());
                    // Interval 1 maps to GRAIN 60 and interval 5 to 300; other values write no
                    // GRAIN.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
                    {
                        map.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
                    {
                        map.put(GRAIN, 300);
                    }
                    map.put(TENANT_ID, 1);
                    IndexRequest indexRequest = new IndexRequest(indexName).source(map);
                    bulkRequest.add(indexRequest);
                }
            }
        }
        try
        {
            // Nothing is sent when no service documents were built.
            if (bulkRequest.numberOfActions() > 0)
            {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures())
                {
                    // The failure message gathers every failed item into one log line.
                    log.error("Errors while indexing pattern subnet service traffic: {}", bulkResponse.buildFailureMessage());
                }
            }
        }
        catch (IOException e)
        {
            log.error("Errors while indexing pattern subnet service traffic: {}", e);
        }
    }

    /**
     * Totals yield at most one document per counter instead of one per entry, because each counter
     * holds a single TotalTraffic.
     */
    @Override
    protected void writeTotal()
    {
        BulkRequest bulkRequest = new BulkRequest();
        LocalDateTime time = getGrainStartTime();
        String hourlySuffix = suffixFormatter.format(time);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + hourlySuffix;
        for (SmartCounter counter : totalCounters)
        {
            PatternSubnetTotalCounter total = (PatternSubnetTotalCounter)counter;
            TotalTraffic totalTraffic = total.getTotalTraffic();
            // Emptiness is judged by hasData() rather than an empty collection. For example, four
            // total counters of which three report data raise counted by 3 and queue three
            // documents.
            if (totalTraffic.hasData())
            {
                counted++;
                nodeSet.add(getNodeKey(counter));
                // Built directly inside the counter loop, since there is no per-entry loop for
                // totals.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(TIME, time.format(elkTimeFormatter));
                map.put(PATTERN, total.getPatternId());
                map.put(SUBNET, total.getSubnetId());
                map.put(SET, total.getSetId());
                // Uses the same single-volume six-field layout as protocol and TOS documents.
                map.put(BYTE_IN, totalTraffic.getVolume().getBytesIn());
                map.put(BYTE_OUT, totalTraffic.getVolume().getBytesOut());
                map.put(PACK_IN, totalTraffic.getVolume().getPacketsIn());
                map.put(PACK_OUT, totalTraffic.getVolume().getPacketsOut());
                map.put(FLOW_IN, totalTraffic.getVolume().getFlowsIn());
                map.put(FLOW_OUT, totalTraffic.getVolume().getFlowsOut());
                map.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_TOTAL.getTagName());
                // Same grain mapping: 60 for interval 1, 300 for interval 5, and no GRAIN field
                // for any other interval.
                if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
                {
                    map.put(GRAIN, 60);
                }
                else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
                {
                    map.put(GRAIN, 300);
                }
                map.put(TENANT_ID, 1);
                IndexRequest indexRequest = new IndexRequest(indexName).source(map);
                bulkRequest.add(indexRequest);
            }
        }
        try
        {
            // When no counter had data, the bulk call is skipped and no error is logged.
            if (bulkRequest.numberOfActions() > 0)
            {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures())
                {
                    // Partial failures are reported once for the whole batch, and the successful
                    // total documents are kept.
                    log.error("Errors while indexing pattern subnet total traffic: {}", bulkResponse.buildFailureMessage());
                }
            }
        }
        catch (IOException e)
        {
            // Only I/O errors are handled here; the documents of this call are dropped after
            // logging.
            log.error("Errors while indexing pattern subnet total traffic: {}", e);
        }
    }
}
