/*
 * Turns pattern-subnet traffic counters into Elasticsearch documents and sends each kind to the
 * cluster as one bulk request. addCounters sorts incoming counters by concrete type into seven
 * inherited lists, and each write method later walks one of those lists, turning every counter
 * that holds data into flat maps keyed by inherited field-name constants. All seven write methods
 * target the same index name, the NETFLOW_G1_1 base name plus a suffix formatted from the grain
 * start time, so the kinds are told apart only by their INDEX_TAG value. While walking, each
 * method also raises the inherited counted total and adds the counter's node key to nodeSet, state
 * it shares with the base class. addCounters has to run before the write methods for their lists
 * to hold anything, and nothing in this class removes entries from those lists.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.elastic8x;

import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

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

/**
 * Fills the base writer's per-kind lists and supplies the write step for each kind; the client,
 * the formatters, the lists and the counted and nodeSet state all come from
 * ElasticCounterWriter8x.
 */
public class ElasticPatternWriter8x extends ElasticCounterWriter8x {
    private static final Logger log = LogManager.getLogger(ElasticPatternWriter8x.class);

    /**
     * Checks each counter against the seven pattern-subnet types in turn and appends it to the
     * list of the first type it matches. A counter of any other type is skipped with no log line.
     * Because the lists are only appended to, counters passed in over several calls pile up in the
     * same lists.
     */
    @Override
    public void addCounters(List<SmartCounter> smartCounterList) {
        for (SmartCounter smartCounter : smartCounterList) {
            if (smartCounter instanceof PatternSubnetAsCounter) {
                asCounters.add(smartCounter);
            } else if (smartCounter instanceof PatternSubnetConversationCounter) {
                conversationCounters.add(smartCounter);
            } else if (smartCounter instanceof PatternSubnetHostCounter) {
                hostCounters.add(smartCounter);
            } else if (smartCounter instanceof PatternSubnetProtocolCounter) {
                protocolCounters.add(smartCounter);
            } else if (smartCounter instanceof PatternSubnetQosCounter) {
                qosCounters.add(smartCounter);
            } else if (smartCounter instanceof PatternSubnetServiceCounter) {
                serviceCounters.add(smartCounter);
            } else if (smartCounter instanceof PatternSubnetTotalCounter) {
                totalCounters.add(smartCounter);
            }
        }
    }

    /**
     * Emits one document per AS entry of every AS counter and sends them together. A counter whose
     * AS collection is empty adds no documents, is not counted and does not register its node.
     */
    @Override
    protected void writeAs() {
        BulkRequest.Builder br = new BulkRequest.Builder();

        // Reassigned for every entry, so it is not effectively final; that is why a final copy is
        // taken just before the lambda.
        HashMap<String, Object> asRecord = null;
        // The grain start is read once, so every document in this batch carries the same TIME and
        // goes to the same index, however long the loop takes.
        LocalDateTime currentTimestamp = this.getGrainStartTime();
        final String timestamp = suffixFormatter.format(currentTimestamp);
        // The same name is built in all seven write methods, so every pattern-subnet kind for one
        // suffix value lands in a single shared index.
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timestamp;

        // Set once any counter holds data; it controls whether a bulk request is built at all.
        boolean asFound = false;
        for (SmartCounter smartCounter : asCounters) {
            PatternSubnetAsCounter patternSubnetAsCounter = (PatternSubnetAsCounter) smartCounter;
            Collection<SingleAsCounter> singleAsCounterCollection = patternSubnetAsCounter.getAsTraffic();
            if (!singleAsCounterCollection.isEmpty()) {
                // counted goes up once per counter, not once per document: a counter with three AS
                // entries adds 1 to counted and three documents to the request.
                counted++;
                nodeSet.add(this.getNodeKey(smartCounter));
                asFound = true;
                for (SingleAsCounter singleAsCounter : singleAsCounterCollection) {
                    // A fresh map per entry is needed because the bulk operation keeps the map
                    // object until the request is sent; reusing one map would make every operation
                    // carry the last entry's values.
                    asRecord = new HashMap<String, Object>();
                    asRecord.put(TIME, currentTimestamp.format(elkTimeFormatter));
                    asRecord.put(PATTERN, patternSubnetAsCounter.getPatternId());
                    asRecord.put(SUBNET, patternSubnetAsCounter.getSubnetId());
                    asRecord.put(SET, patternSubnetAsCounter.getSetId());
                    asRecord.put(AS, singleAsCounter.getAsNumber());
                    // Source and destination volumes are written side by side for bytes, packets
                    // and flows, in and out, giving twelve numeric fields per AS document.
                    asRecord.put(BYTE_IN_SRC, singleAsCounter.getSourceVolume().getBytesIn());
                    asRecord.put(BYTE_IN_DST, singleAsCounter.getDestinationVolume().getBytesIn());
                    asRecord.put(BYTE_OUT_SRC, singleAsCounter.getSourceVolume().getBytesOut());
                    asRecord.put(BYTE_OUT_DST, singleAsCounter.getDestinationVolume().getBytesOut());
                    asRecord.put(PACK_IN_SRC, singleAsCounter.getSourceVolume().getPacketsIn());
                    asRecord.put(PACK_IN_DST, singleAsCounter.getDestinationVolume().getPacketsIn());
                    asRecord.put(PACK_OUT_SRC, singleAsCounter.getSourceVolume().getPacketsOut());
                    asRecord.put(PACK_OUT_DST, singleAsCounter.getDestinationVolume().getPacketsOut());
                    asRecord.put(FLOW_IN_SRC, singleAsCounter.getSourceVolume().getFlowsIn());
                    asRecord.put(FLOW_IN_DST, singleAsCounter.getDestinationVolume().getFlowsIn());
                    asRecord.put(FLOW_OUT_SRC, singleAsCounter.getSourceVolume().getFlowsOut());
                    asRecord.put(FLOW_OUT_DST, singleAsCounter.getDestinationVolume().getFlowsOut());
                    // The tag is the only field that tells an AS document apart from the other
                    // kinds sharing this index.
                    asRecord.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_AS.getTagName());
                    // GRAIN is 60 per interval unit: an interval of 1 gives 60 and 5 gives 300.
                    // Any other configured interval leaves the GRAIN key out of the document
                    // entirely, because there is no else branch.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        asRecord.put(GRAIN, 60);
                    } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        asRecord.put(GRAIN, 300);
                    }
                    // The tenant is always written as 1 in this writer.
                    asRecord.put(TENANT_ID, 1);
                    // The lambda below may only capture effectively final locals, and asRecord is
                    // reassigned on each pass.
                    HashMap<String, Object> finalAsRecord = asRecord;
                    // Each call appends one index operation to the builder. No document id is set,
                    // so Elasticsearch generates one, and sending the same data again adds new
                    // documents instead of replacing the old ones.
                    br.operations(op -> op
                            .index(idx -> idx
                                    .index(indexName)
                                    .document(finalAsRecord)
                            )
                    );
                }
            }
        }

        try {
            // Only reached with at least one operation added, because asFound is set just before
            // the entry loop of a non-empty collection.
            if (asFound) {
                BulkRequest b = br.build();
                BulkResponse result;
                // A second guard against sending a bulk request with no operations.
                if (!b.operations().isEmpty()) {
                    result = client.bulk(b);
                    // errors() is true when at least one item in the bulk failed. Only a generic
                    // warning is logged, with no item details and no retry, and the other items
                    // stay indexed.
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // A transport failure is logged and swallowed, so the caller carries on with the next
            // kind and this batch is lost.
            log.error("Errors while indexing pattern subnet as traffic: {}", e);
        }
    }

    /**
     * Emits one document per conversation entry. Unlike the AS and host documents, each one also
     * carries both endpoint addresses, one service port, the protocol number and which side
     * started the conversation.
     */
    @Override
    protected void writeConversation() {
        BulkRequest.Builder br = new BulkRequest.Builder();

        // Reassigned per entry; the final copy taken before the lambda exists for the same capture
        // rule as in writeAs.
        HashMap<String, Object> conversationRecord = null;
        LocalDateTime currentTimestamp = this.getGrainStartTime();
        final String timestamp = suffixFormatter.format(currentTimestamp);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timestamp;

        // Stays false when every conversation counter is empty, and in that case no request is
        // built or sent.
        boolean convFound = false;
        for (SmartCounter smartCounter : conversationCounters) {
            PatternSubnetConversationCounter patternSubnetConversationCounter = (PatternSubnetConversationCounter) smartCounter;
            Collection<SingleConversationCounter> singleConversationCounterCollection = patternSubnetConversationCounter.getConversationTraffic();
            if (!singleConversationCounterCollection.isEmpty()) {
                // Counted once per counter with data, whatever the number of conversations inside
                // it.
                counted++;
                nodeSet.add(this.getNodeKey(smartCounter));
                convFound = true;
                for (SingleConversationCounter singleConversationCounter : singleConversationCounterCollection) {
                    // A new map per conversation, since each operation holds on to its map until
                    // the bulk request is sent.
                    conversationRecord = new HashMap<String, Object>();
                    conversationRecord.put(TIME, currentTimestamp.format(elkTimeFormatter));
                    conversationRecord.put(PATTERN, patternSubnetConversationCounter.getPatternId());
                    conversationRecord.put(SUBNET, patternSubnetConversationCounter.getSubnetId());
                    conversationRecord.put(SET, patternSubnetConversationCounter.getSetId());
                    // The first address is stored as SOURCE and the second as DESTINATION, both as
                    // their string forms.
                    conversationRecord.put(SOURCE, singleConversationCounter.getFirstAddress().toString());
                    conversationRecord.put(DESTINATION, singleConversationCounter.getSecondAddress().toString());
                    // Only the first port of the service's port list is stored. The list must not
                    // be empty: get(0) would throw IndexOutOfBoundsException, which the
                    // IOException handler does not catch, so the whole batch would go unsent.
                    conversationRecord.put(SERVICE, singleConversationCounter.getService().getServicePorts().get(0).getPort());
                    // Conversation documents use the BYTE_SRC_IN style constants, which are
                    // distinct from the BYTE_IN_SRC style used by AS, host and service documents;
                    // queries over both kinds have to use the matching names.
                    conversationRecord.put(BYTE_SRC_IN, singleConversationCounter.getSourceVolume().getBytesIn());
                    conversationRecord.put(BYTE_SRC_OUT, singleConversationCounter.getSourceVolume().getBytesOut());
                    conversationRecord.put(PACK_SRC_IN, singleConversationCounter.getSourceVolume().getPacketsIn());
                    conversationRecord.put(PACK_SRC_OUT, singleConversationCounter.getSourceVolume().getPacketsOut());
                    conversationRecord.put(FLOW_SRC_IN, singleConversationCounter.getSourceVolume().getFlowsIn());
                    conversationRecord.put(FLOW_SRC_OUT, singleConversationCounter.getSourceVolume().getFlowsOut());
                    conversationRecord.put(BYTE_DST_IN, singleConversationCounter.getDestinationVolume().getBytesIn());
                    conversationRecord.put(BYTE_DST_OUT, singleConversationCounter.getDestinationVolume().getBytesOut());
                    conversationRecord.put(PACK_DST_IN, singleConversationCounter.getDestinationVolume().getPacketsIn());
                    conversationRecord.put(PACK_DST_OUT, singleConversationCounter.getDestinationVolume().getPacketsOut());
                    conversationRecord.put(FLOW_DST_IN, singleConversationCounter.getDestinationVolume().getFlowsIn());
                    conversationRecord.put(FLOW_DST_OUT, singleConversationCounter.getDestinationVolume().getFlowsOut());
                    // The protocol is stored by number, and isSourceInitiator is stored as a
                    // boolean field.
                    conversationRecord.put(PROTOCOL, singleConversationCounter.getProtocol().getProtocolNumber());
                    conversationRecord.put(IS_SOURCE_INITIATOR, singleConversationCounter.isSourceInitiator());
                    // The conversation tag separates these documents from the other kinds in the
                    // shared index.
                    conversationRecord.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_CONVERSATION.getTagName());
                    // Same GRAIN mapping as the other kinds: 1 gives 60, 5 gives 300, and any
                    // other value leaves the field out.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        conversationRecord.put(GRAIN, 60);
                    } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        conversationRecord.put(GRAIN, 300);
                    }
                    conversationRecord.put(TENANT_ID, 1);
                    HashMap<String, Object> finalConversationRecord = conversationRecord;
                    // Appends one index operation per conversation, with an id generated by
                    // Elasticsearch.
                    br.operations(op -> op
                            .index(idx -> idx
                                    .index(indexName)
                                    .document(finalConversationRecord)
                            )
                    );
                }
            }
        }

        try {
            // Only set after at least one conversation was added, so the bulk request is never
            // built empty.
            if (convFound) {
                BulkRequest b = br.build();
                BulkResponse result;
                if (!b.operations().isEmpty()) {
                    result = client.bulk(b);
                    // Item failures reach the log only as one generic warning, which does not name
                    // the conversation kind.
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // Transport failures are logged and swallowed, and the conversation batch for this
            // grain is lost.
            log.error("Errors while indexing pattern subnet conversation traffic: {}", e);
        }
    }

    /**
     * Emits one document per host entry, with the host address as a string and the same twelve
     * source and destination volume fields as the AS documents.
     */
    @Override
    protected void writeHost() {
        BulkRequest.Builder br = new BulkRequest.Builder();

        // Reassigned per host entry, so a final copy is needed before the lambda.
        HashMap<String, Object> hostRecord = null;
        LocalDateTime currentTimestamp = this.getGrainStartTime();
        final String timestamp = suffixFormatter.format(currentTimestamp);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timestamp;

        // Stays false when no host counter holds entries, and then nothing is sent.
        boolean hostFound = false;
        for (SmartCounter smartCounter : hostCounters) {
            PatternSubnetHostCounter patternSubnetHostCounter = (PatternSubnetHostCounter) smartCounter;
            Collection<SingleHostCounter> singleHostCounterCollection = patternSubnetHostCounter.getHostTraffic();
            if (!singleHostCounterCollection.isEmpty()) {
                // One increment and one node key per host counter with data, not per host.
                counted++;
                nodeSet.add(this.getNodeKey(smartCounter));
                hostFound = true;
                for (SingleHostCounter singleHostCounter : singleHostCounterCollection) {
                    // A new map per host, because each bulk operation keeps a reference to its own
                    // document.
                    hostRecord = new HashMap<String, Object>();
                    hostRecord.put(TIME, currentTimestamp.format(elkTimeFormatter));
                    hostRecord.put(PATTERN, patternSubnetHostCounter.getPatternId());
                    hostRecord.put(SUBNET, patternSubnetHostCounter.getSubnetId());
                    hostRecord.put(SET, patternSubnetHostCounter.getSetId());
                    // The address is stored through toString, so its text form depends on the
                    // address type.
                    hostRecord.put(HOST, singleHostCounter.getHostAddress().toString());
                    hostRecord.put(BYTE_IN_SRC, singleHostCounter.getSourceVolume().getBytesIn());
                    hostRecord.put(BYTE_IN_DST, singleHostCounter.getDestinationVolume().getBytesIn());
                    hostRecord.put(BYTE_OUT_SRC, singleHostCounter.getSourceVolume().getBytesOut());
                    hostRecord.put(BYTE_OUT_DST, singleHostCounter.getDestinationVolume().getBytesOut());
                    hostRecord.put(PACK_IN_SRC, singleHostCounter.getSourceVolume().getPacketsIn());
                    hostRecord.put(PACK_IN_DST, singleHostCounter.getDestinationVolume().getPacketsIn());
                    hostRecord.put(PACK_OUT_SRC, singleHostCounter.getSourceVolume().getPacketsOut());
                    hostRecord.put(PACK_OUT_DST, singleHostCounter.getDestinationVolume().getPacketsOut());
                    hostRecord.put(FLOW_IN_SRC, singleHostCounter.getSourceVolume().getFlowsIn());
                    hostRecord.put(FLOW_IN_DST, singleHostCounter.getDestinationVolume().getFlowsIn());
                    hostRecord.put(FLOW_OUT_SRC, singleHostCounter.getSourceVolume().getFlowsOut());
                    hostRecord.put(FLOW_OUT_DST, singleHostCounter.getDestinationVolume().getFlowsOut());
                    // The host tag is what separates host documents inside the shared index.
                    hostRecord.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_HOST.getTagName());
                    // 1 gives 60 and 5 gives 300; any other interval leaves GRAIN unset.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        hostRecord.put(GRAIN, 60);
                    } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        hostRecord.put(GRAIN, 300);
                    }
                    hostRecord.put(TENANT_ID, 1);
                    HashMap<String, Object> finalHostRecord = hostRecord;
                    // Appends one index operation per host entry to the shared builder.
                    br.operations(op -> op
                            .index(idx -> idx
                                    .index(indexName)
                                    .document(finalHostRecord)
                            )
                    );
                }
            }
        }

        try {
            // The builder is only built once at least one operation was added.
            if (hostFound) {
                BulkRequest b = br.build();
                BulkResponse result;
                if (!b.operations().isEmpty()) {
                    result = client.bulk(b);
                    // Failed items are reported only as a count-free warning.
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // The host batch is dropped on a transport error once this is logged.
            log.error("Errors while indexing pattern subnet host traffic: {}", e);
        }
    }

    /**
     * Emits one document per protocol entry. Protocol entries carry a single volume, so these
     * documents use the plain BYTE_IN and BYTE_OUT style keys with no source or destination split.
     */
    @Override
    protected void writeProtocol() {
        BulkRequest.Builder br = new BulkRequest.Builder();

        // Reassigned per entry, which is why the lambda captures a final copy.
        HashMap<String, Object> protocolRecord = null;
        LocalDateTime currentTimestamp = this.getGrainStartTime();
        final String timestamp = suffixFormatter.format(currentTimestamp);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timestamp;

        // Stays false when no protocol counter holds entries, and then nothing is sent.
        boolean protocolFound = false;
        for (SmartCounter smartCounter : protocolCounters) {
            PatternSubnetProtocolCounter patternSubnetProtocolCounter = (PatternSubnetProtocolCounter) smartCounter;
            Collection<SingleProtocolCounter> singleProtocolCounterCollection = patternSubnetProtocolCounter.getProtocolTraffic();
            if (!singleProtocolCounterCollection.isEmpty()) {
                // Counted once per protocol counter with data.
                counted++;
                nodeSet.add(this.getNodeKey(smartCounter));
                protocolFound = true;
                for (SingleProtocolCounter singleProtocolCounter : singleProtocolCounterCollection) {
                    // A fresh map per protocol entry, because each bulk operation keeps a
                    // reference to its own document.
                    protocolRecord = new HashMap<String, Object>();
                    protocolRecord.put(TIME, currentTimestamp.format(elkTimeFormatter));
                    protocolRecord.put(PATTERN, patternSubnetProtocolCounter.getPatternId());
                    protocolRecord.put(SUBNET, patternSubnetProtocolCounter.getSubnetId());
                    protocolRecord.put(SET, patternSubnetProtocolCounter.getSetId());
                    // Stored as the protocol number, not as a name.
                    protocolRecord.put(PROTOCOL, singleProtocolCounter.getProtocolNumber());
                    protocolRecord.put(BYTE_IN, singleProtocolCounter.getVolume().getBytesIn());
                    protocolRecord.put(BYTE_OUT, singleProtocolCounter.getVolume().getBytesOut());
                    protocolRecord.put(PACK_IN, singleProtocolCounter.getVolume().getPacketsIn());
                    protocolRecord.put(PACK_OUT, singleProtocolCounter.getVolume().getPacketsOut());
                    protocolRecord.put(FLOW_IN, singleProtocolCounter.getVolume().getFlowsIn());
                    protocolRecord.put(FLOW_OUT, singleProtocolCounter.getVolume().getFlowsOut());
                    // The protocol tag separates these documents from the other kinds in the
                    // shared index.
                    protocolRecord.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_PROTOCOL.getTagName());
                    // 1 gives 60 and 5 gives 300; other intervals leave GRAIN out.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        protocolRecord.put(GRAIN, 60);
                    } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        protocolRecord.put(GRAIN, 300);
                    }
                    protocolRecord.put(TENANT_ID, 1);
                    HashMap<String, Object> finalProtocolRecord = protocolRecord;
                    // One index operation per protocol entry.
                    br.operations(op -> op
                            .index(idx -> idx
                                    .index(indexName)
                                    .document(finalProtocolRecord)
                            )
                    );
                }
            }
        }

        try {
            // The request is only built after at least one operation was added.
            if (protocolFound) {
                BulkRequest b = br.build();
                BulkResponse result;
                if (!b.operations().isEmpty()) {
                    result = client.bulk(b);
                    // Only a generic warning is logged when items fail.
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // The protocol batch is lost on a transport error.
            log.error("Errors while indexing pattern subnet protocol traffic: {}", e);
        }
    }

    /**
     * Emits one document per type-of-service entry of each QoS counter, with a single volume like
     * the protocol documents and the TOS number as the key field.
     */
    @Override
    protected void writeQos() {
        BulkRequest.Builder br = new BulkRequest.Builder();

        // Reassigned per entry; the lambda captures a final copy.
        HashMap<String, Object> qosRecord = null;
        LocalDateTime currentTimestamp = this.getGrainStartTime();
        final String timestamp = suffixFormatter.format(currentTimestamp);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timestamp;

        // Stays false when no QoS counter holds entries, and then nothing is sent.
        boolean qosFound = false;
        for (SmartCounter smartCounter : qosCounters) {
            PatternSubnetQosCounter patternSubnetQosCounter = (PatternSubnetQosCounter) smartCounter;
            Collection<SingleTosCounter> singleTosCounterCollection = patternSubnetQosCounter.getQosTraffic();
            if (!singleTosCounterCollection.isEmpty()) {
                // Counted once per QoS counter with data.
                counted++;
                nodeSet.add(this.getNodeKey(smartCounter));
                qosFound = true;
                for (SingleTosCounter singleTosCounter : singleTosCounterCollection) {
                    // A fresh map per entry, since each bulk operation keeps a reference to its
                    // own document.
                    qosRecord = new HashMap<String, Object>();
                    qosRecord.put(TIME, currentTimestamp.format(elkTimeFormatter));
                    qosRecord.put(PATTERN, patternSubnetQosCounter.getPatternId());
                    qosRecord.put(SUBNET, patternSubnetQosCounter.getSubnetId());
                    qosRecord.put(SET, patternSubnetQosCounter.getSetId());
                    // The entry's TOS number is stored under the TOS key, while the document is
                    // tagged as QoS below.
                    qosRecord.put(TOS, singleTosCounter.getTosNumber());
                    qosRecord.put(BYTE_IN, singleTosCounter.getVolume().getBytesIn());
                    qosRecord.put(BYTE_OUT, singleTosCounter.getVolume().getBytesOut());
                    qosRecord.put(PACK_IN, singleTosCounter.getVolume().getPacketsIn());
                    qosRecord.put(PACK_OUT, singleTosCounter.getVolume().getPacketsOut());
                    qosRecord.put(FLOW_IN, singleTosCounter.getVolume().getFlowsIn());
                    qosRecord.put(FLOW_OUT, singleTosCounter.getVolume().getFlowsOut());
                    // The tag separates QoS documents from the other kinds in the shared index.
                    qosRecord.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_QOS.getTagName());
                    // 1 gives 60 and 5 gives 300; other intervals leave GRAIN out.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        qosRecord.put(GRAIN, 60);
                    } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        qosRecord.put(GRAIN, 300);
                    }
                    qosRecord.put(TENANT_ID, 1);
                    HashMap<String, Object> finalQosRecord = qosRecord;
                    // One index operation per TOS entry.
                    br.operations(op -> op
                            .index(idx -> idx
                                    .index(indexName)
                                    .document(finalQosRecord)
                            )
                    );
                }
            }
        }

        try {
            // The request is only built after at least one operation was added.
            if (qosFound) {
                BulkRequest b = br.build();
                BulkResponse result;
                if (!b.operations().isEmpty()) {
                    result = client.bulk(b);
                    // Only a generic warning is logged when items fail.
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // The QoS batch is lost on a transport error.
            log.error("Errors while indexing pattern subnet qos traffic: {}", e);
        }
    }

    /**
     * Emits one document per service entry with the split source and destination volumes, keyed by
     * the value returned by getService under PORT.
     */
    @Override
    protected void writeService() {
        BulkRequest.Builder br = new BulkRequest.Builder();

        // Reassigned per entry; the lambda captures a final copy.
        HashMap<String, Object> serviceRecord = null;
        LocalDateTime currentTimestamp = this.getGrainStartTime();
        final String timestamp = suffixFormatter.format(currentTimestamp);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timestamp;

        // Stays false when no service counter holds entries, and then nothing is sent.
        boolean serviceFound = false;
        for (SmartCounter smartCounter : serviceCounters) {
            PatternSubnetServiceCounter patternSubnetServiceCounter = (PatternSubnetServiceCounter) smartCounter;
            Collection<SingleServiceCounter> singleServiceCounterCollection = patternSubnetServiceCounter.getServiceTraffic();
            if (!singleServiceCounterCollection.isEmpty()) {
                // Counted once per service counter with data.
                counted++;
                nodeSet.add(this.getNodeKey(smartCounter));
                serviceFound = true;
                for (SingleServiceCounter singleServiceCounter : singleServiceCounterCollection) {
                    // A fresh map per entry, since each bulk operation keeps a reference to its
                    // own document.
                    serviceRecord = new HashMap<String, Object>();
                    serviceRecord.put(TIME, currentTimestamp.format(elkTimeFormatter));
                    serviceRecord.put(PATTERN, patternSubnetServiceCounter.getPatternId());
                    serviceRecord.put(SUBNET, patternSubnetServiceCounter.getSubnetId());
                    serviceRecord.put(SET, patternSubnetServiceCounter.getSetId());
                    // The getService value is stored under PORT as it is, unlike conversation
                    // documents, which pull a port number out of the service.
                    serviceRecord.put(PORT, singleServiceCounter.getService());
                    serviceRecord.put(BYTE_IN_SRC, singleServiceCounter.getSourceVolume().getBytesIn());
                    serviceRecord.put(BYTE_IN_DST, singleServiceCounter.getDestinationVolume().getBytesIn());
                    serviceRecord.put(BYTE_OUT_SRC, singleServiceCounter.getSourceVolume().getBytesOut());
                    serviceRecord.put(BYTE_OUT_DST, singleServiceCounter.getDestinationVolume().getBytesOut());
                    serviceRecord.put(PACK_IN_SRC, singleServiceCounter.getSourceVolume().getPacketsIn());
                    serviceRecord.put(PACK_IN_DST, singleServiceCounter.getDestinationVolume().getPacketsIn());
                    serviceRecord.put(PACK_OUT_SRC, singleServiceCounter.getSourceVolume().getPacketsOut());
                    serviceRecord.put(PACK_OUT_DST, singleServiceCounter.getDestinationVolume().getPacketsOut());
                    serviceRecord.put(FLOW_IN_SRC, singleServiceCounter.getSourceVolume().getFlowsIn());
                    serviceRecord.put(FLOW_IN_DST, singleServiceCounter.getDestinationVolume().getFlowsIn());
                    serviceRecord.put(FLOW_OUT_SRC, singleServiceCounter.getSourceVolume().getFlowsOut());
                    serviceRecord.put(FLOW_OUT_DST, singleServiceCounter.getDestinationVolume().getFlowsOut());
                    // The tag separates service documents from the other kinds in the shared
                    // index.
                    serviceRecord.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_SERVICE.getTagName());
                    // 1 gives 60 and 5 gives 300; other intervals leave GRAIN out.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        serviceRecord.put(GRAIN, 60);
                    } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        serviceRecord.put(GRAIN, 300);
                    }
                    serviceRecord.put(TENANT_ID, 1);
                    HashMap<String, Object> finalServiceRecord = serviceRecord;
                    // One index operation per service entry.
                    br.operations(op -> op
                            .index(idx -> idx
                                    .index(indexName)
                                    .document(finalServiceRecord)
                            )
                    );
                }
            }
        }

        try {
            // The request is only built after at least one operation was added.
            if (serviceFound) {
                BulkRequest b = br.build();
                BulkResponse result;
                if (!b.operations().isEmpty()) {
                    result = client.bulk(b);
                    // Only a generic warning is logged when items fail.
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // The service batch is lost on a transport error.
            log.error("Errors while indexing pattern subnet service traffic: {}", e);
        }
    }

    /**
     * Emits exactly one document per total counter whose traffic has data, holding that counter's
     * whole in and out volume, instead of one per element.
     */
    @Override
    protected void writeTotal() {
        BulkRequest.Builder br = new BulkRequest.Builder();

        // Reassigned per counter; the lambda captures a final copy.
        HashMap<String, Object> totalRecord = null;
        LocalDateTime currentTimestamp = this.getGrainStartTime();
        final String timestamp = suffixFormatter.format(currentTimestamp);
        String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timestamp;

        // Stays false when no total counter has data, and then nothing is sent.
        boolean totalFound = false;
        for (SmartCounter smartCounter : totalCounters) {
            PatternSubnetTotalCounter patternSubnetTotalCounter = (PatternSubnetTotalCounter) smartCounter;
            TotalTraffic totalTraffic = patternSubnetTotalCounter.getTotalTraffic();
            // hasData plays the role the empty-collection check plays in the other methods; a
            // counter without data is neither counted nor written.
            if (totalTraffic.hasData()) {
                counted++;
                nodeSet.add(this.getNodeKey(smartCounter));
                totalFound = true;
                // One map per counter, built here rather than inside an inner loop.
                totalRecord = new HashMap<String, Object>();
                totalRecord.put(TIME, currentTimestamp.format(elkTimeFormatter));
                totalRecord.put(PATTERN, patternSubnetTotalCounter.getPatternId());
                totalRecord.put(SUBNET, patternSubnetTotalCounter.getSubnetId());
                totalRecord.put(SET, patternSubnetTotalCounter.getSetId());
                totalRecord.put(BYTE_IN, totalTraffic.getVolume().getBytesIn());
                totalRecord.put(BYTE_OUT, totalTraffic.getVolume().getBytesOut());
                totalRecord.put(PACK_IN, totalTraffic.getVolume().getPacketsIn());
                totalRecord.put(PACK_OUT, totalTraffic.getVolume().getPacketsOut());
                totalRecord.put(FLOW_IN, totalTraffic.getVolume().getFlowsIn());
                totalRecord.put(FLOW_OUT, totalTraffic.getVolume().getFlowsOut());
                // The total tag separates these documents from the other kinds in the shared
                // index.
                totalRecord.put(INDEX_TAG, ElasticIndicesTag.PATTERN_SUBNET_TOTAL.getTagName());
                // 1 gives 60 and 5 gives 300; other intervals leave GRAIN out.
                if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                    totalRecord.put(GRAIN, 60);
                } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                    totalRecord.put(GRAIN, 300);
                }
                // The tenant is fixed at 1, as in every other kind.
                totalRecord.put(TENANT_ID, 1);
                HashMap<String, Object> finalTotalRecord = totalRecord;
                // One index operation per total counter, with an id generated by Elasticsearch.
                br.operations(op -> op
                        .index(idx -> idx
                                .index(indexName)
                                .document(finalTotalRecord)
                        )
                );
            }
        }

        try {
            // The request is only built after at least one total document was added.
            if (totalFound) {
                BulkRequest b = br.build();
                BulkResponse result;
                if (!b.operations().isEmpty()) {
                    result = client.bulk(b);
                    // Item failures produce only a generic warning.
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // Transport errors are logged and swallowed, and the total batch for this grain is
            // lost.
            log.error("Errors while indexing pattern subnet total traffic: {}", e);
        }
    }
}
