/*
 * Turns per-user traffic counters into Elasticsearch documents and sends each traffic kind as at
 * most one bulk request per write call. addCounters sorts incoming counters into inherited lists
 * by their concrete user-mapping type. Each of the seven write methods then walks its own list,
 * builds one flat key-value document per traffic entry (per counter for totals), and indexes it
 * into one grain index named from the grain start time. All seven writers share the inherited
 * counted total and nodeSet, updating them once per counter with data.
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
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleHostCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingAsCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingHostCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingQosCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingTotalCounter;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

/**
 * Writer for user-mapping counters built on ElasticCounterWriter8x. The counter lists, counted,
 * nodeSet, client and both formatters it uses are inherited, not declared here.
 */
public class ElasticUserMappingWriter8x extends ElasticCounterWriter8x {
    
    private static final Logger log = LogManager.getLogger(ElasticUserMappingWriter8x.class);

    /**
     * Routes each counter to the list for its concrete type through an if-else chain, so a counter
     * lands in at most one list. Counters of any other type are skipped without a log line. Lists
     * are only appended to here, and a null argument list throws NullPointerException at the loop.
     */
    @Override
    public void addCounters(List<SmartCounter> counters) {
        
        for (SmartCounter counter : counters) {
            if (counter instanceof UserMappingHostCounter) {
                this.hostCounters.add(counter);
            } else if (counter instanceof UserMappingTotalCounter) {
                this.totalCounters.add(counter);
            } else if (counter instanceof UserMappingServiceCounter) {
                this.serviceCounters.add(counter);
            } else if (counter instanceof UserMappingProtocolCounter) {
                this.protocolCounters.add(counter);
            } else if (counter instanceof UserMappingAsCounter) {
                this.asCounters.add(counter);
            } else if (counter instanceof UserMappingQosCounter) {
                this.qosCounters.add(counter);
            } else if (counter instanceof UserMappingConversationCounter) {
                this.conversationCounters.add(counter);
            }
        }
    }

    /**
     * Writes autonomous-system traffic. For each AS counter with entries it adds one document per
     * AS entry, carrying the user id, AS number and the up and down volumes. All of them go into
     * one bulk request that is sent at the end.
     */
    @Override
    protected void writeAs() {
        BulkRequest.Builder bulkBuilder=new BulkRequest.Builder();
        // The grain start time is read once, so every document and the index name in this call
        // share the same instant.
        LocalDateTime time = getGrainStartTime();
        String suffix=suffixFormatter.format(time);
        // All seven writers target this same index for a given grain, and documents of different
        // kinds are told apart only by INDEX_TAG. The suffix comes from suffixFormatter applied to
        // the grain time, so that time decides which dated index receives the batch.
        String tableName=ElasticGrainIndices.NETFLOW_G1_1.getIndexName()+suffix;

        boolean hasOperations = false;
        for (SmartCounter counter : asCounters) {
            UserMappingAsCounter userMappingCounter = (UserMappingAsCounter) counter;
            var trafficCollection = userMappingCounter.getAsTraffic();
            // Counters with no AS entries add no documents and do not count toward counted or
            // nodeSet.
            if (trafficCollection.isEmpty())
                continue;

            // counted grows once per counter with entries, not once per document. A counter with
            // three AS entries adds 1 here but three documents below.
            counted++;
            nodeSet.add(getNodeKey(counter));

            // The counter's scope id (text) is stored as the user id, parsed to a Long.
            Long uid = Long.valueOf(userMappingCounter.getScopeId());
            hasOperations = true;
            for (var traffic : trafficCollection) {
                // A new map is built for each entry, so each bulk operation is given its own
                // document map.
                HashMap<String, Object> kvMap = new HashMap<>();
                kvMap.put(TIME, time.format(elkTimeFormatter));
                kvMap.put(USER_ID, uid);
                kvMap.put(AS, traffic.getAsNumber());
                // Download fields come from the destination volume's inbound counts, and upload
                // fields from the source volume's outbound counts. The other halves of the two
                // volumes are not written.
                kvMap.put(BYTE_DOWNLOAD, traffic.getDestinationVolume().getBytesIn());
                kvMap.put(PACK_DOWNLOAD, traffic.getDestinationVolume().getPacketsIn());
                kvMap.put(FLOW_DOWNLOAD, traffic.getDestinationVolume().getFlowsIn());
                kvMap.put(BYTE_UPLOAD, traffic.getSourceVolume().getBytesOut());
                kvMap.put(PACK_UPLOAD, traffic.getSourceVolume().getPacketsOut());
                kvMap.put(FLOW_UPLOAD, traffic.getSourceVolume().getFlowsOut());
                kvMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_AS.getTagName());
                
                // The provider is asked up to twice per document. GRAIN is the interval times 60:
                // interval 1 stores 60 and interval 5 stores 300. Any other interval leaves GRAIN
                // out of the document entirely.
                if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                    kvMap.put(GRAIN, 60);
                } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                    kvMap.put(GRAIN, 300);
                }
                
                // Every document gets tenant id 1, whatever the counter.
                kvMap.put(TENANT_ID, 1);
                // tableName and kvMap are effectively final locals, which lets the lambda capture
                // them. Each call appends one index operation to the shared builder.
                bulkBuilder.operations(op -> op.index(idx -> idx.index(tableName).document(kvMap)));
            }
        }
        // Only the send sits inside the try, and the documents were already built above. An
        // IOException therefore loses this whole batch, while counted and nodeSet keep what the
        // loop added.
        try {
            // hasOperations becomes true only for a counter that has at least one traffic entry, so a grain
            // with no traffic builds and sends no request.
            if (hasOperations) {
                BulkRequest bulkRequest = bulkBuilder.build();
                // Sends nothing when the built request holds no operations. The outer
                // hasOperations test already keeps build() away from a builder that had nothing
                // added.
                if (!bulkRequest.operations().isEmpty()) { 
                    BulkResponse result = client.bulk(bulkRequest);
                    // errors() is true when at least one item in the batch failed. Only a warning
                    // is logged, without naming or retrying the failed items, and the method
                    // returns normally.
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // The exception is logged and swallowed, so callers of writeAs never see the failure.
            log.error("Errors while indexing user mapping as traffic: {}", e);
        }
    }

    /**
     * Writes conversation traffic, one document per conversation entry. Each document holds the
     * user id, both addresses, a service port, the protocol number, the volumes and the
     * isSourceInitiator flag, and all of them are sent as one bulk request.
     */
    @Override
    protected void writeConversation() {
        BulkRequest.Builder bulkBuilder=new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String suffix=suffixFormatter.format(time);
        String tableName=ElasticGrainIndices.NETFLOW_G1_1.getIndexName()+suffix;

        boolean hasOperations = false;
        for (SmartCounter counter : conversationCounters) {
            UserMappingConversationCounter userMappingCounter = (UserMappingConversationCounter) counter;
            var trafficCollection = userMappingCounter.getConversationTraffic();
            if (trafficCollection.isEmpty())
                continue;

            counted++;
            nodeSet.add(getNodeKey(counter));

            // Long.valueOf throws NumberFormatException for a scope id that is not a decimal long.
            // That exception is unchecked and is not caught by the IOException handler below, and
            // counted and nodeSet have already been updated by then.
            Long uid = Long.valueOf(userMappingCounter.getScopeId());
            hasOperations = true;
            for (var traffic : trafficCollection) {
                HashMap<String, Object> kvMap = new HashMap<>();
                kvMap.put(TIME, time.format(elkTimeFormatter));
                kvMap.put(USER_ID, uid);
                // Both addresses are stored as their toString text.
                kvMap.put(SOURCE, traffic.getFirstAddress().toString());
                kvMap.put(DESTINATION, traffic.getSecondAddress().toString());
                // Only the first port of the service's port list is written, so a service with
                // several ports is indexed by that one port alone.
                kvMap.put(SERVICE, traffic.getService().getServicePorts().get(0).getPort());
                kvMap.put(PROTOCOL, traffic.getProtocol().getProtocolNumber());

                // Unlike the AS, host and service writers, conversation, protocol and QoS entries
                // carry a single volume. Both directions come from that same object, inbound for
                // download and outbound for upload.
                kvMap.put(BYTE_DOWNLOAD, traffic.getVolume().getBytesIn());
                kvMap.put(BYTE_UPLOAD, traffic.getVolume().getBytesOut());
                kvMap.put(PACK_DOWNLOAD, traffic.getVolume().getPacketsIn());
                kvMap.put(PACK_UPLOAD, traffic.getVolume().getPacketsOut());
                kvMap.put(FLOW_DOWNLOAD, traffic.getVolume().getFlowsIn());
                kvMap.put(FLOW_UPLOAD, traffic.getVolume().getFlowsOut());
                kvMap.put(IS_SOURCE_INITIATOR, traffic.isSourceInitiator());

                kvMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_CONVERSATION.getTagName());
                
                if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                    kvMap.put(GRAIN, 60);
                } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                    kvMap.put(GRAIN, 300);
                }

                kvMap.put(TENANT_ID, 1);
                bulkBuilder.operations(op -> op.index(idx -> idx.index(tableName).document(kvMap)));
            }
        }
        try {
            if (hasOperations) {
                BulkRequest bulkRequest = bulkBuilder.build();
                if (!bulkRequest.operations().isEmpty()) { 
                    BulkResponse result = client.bulk(bulkRequest);
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // As in the other writers, the failure is only logged, and the conversation batch for
            // this grain is not resent here.
            log.error("Errors while indexing user mapping conversation traffic: {}", e);
        }
    }

    /**
     * Writes per-host traffic: one document per host entry of each host counter, keyed by the user
     * id and the host address text.
     */
    @Override
    protected void writeHost() {
        BulkRequest.Builder bulkBuilder=new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String suffix=suffixFormatter.format(time);
        String tableName=ElasticGrainIndices.NETFLOW_G1_1.getIndexName()+suffix;

        boolean hasOperations = false;
        for (SmartCounter counter : hostCounters) {
            UserMappingHostCounter userMappingCounter = (UserMappingHostCounter) counter;
            // The entries are typed SingleHostCounter, which lets the loop below read separate
            // source and destination volumes.
            Collection<SingleHostCounter> trafficCollection = userMappingCounter.getHostTraffic();
            if (trafficCollection.isEmpty())
                continue;

            counted++;
            nodeSet.add(getNodeKey(counter));

            Long uid = Long.valueOf(userMappingCounter.getScopeId());
            hasOperations = true;
            for (SingleHostCounter traffic: trafficCollection) {
                HashMap<String, Object> kvMap = new HashMap<>();
                kvMap.put(TIME, time.format(elkTimeFormatter));
                kvMap.put(USER_ID, uid);
                kvMap.put(HOST, traffic.getHostAddress().toString());
                // Upload numbers come from the source volume's outbound side and download numbers
                // from the destination volume's inbound side. This is the same split as in writeAs
                // and writeService.
                kvMap.put(BYTE_UPLOAD, traffic.getSourceVolume().getBytesOut());
                kvMap.put(BYTE_DOWNLOAD, traffic.getDestinationVolume().getBytesIn());
                kvMap.put(PACK_UPLOAD, traffic.getSourceVolume().getPacketsOut());
                kvMap.put(PACK_DOWNLOAD, traffic.getDestinationVolume().getPacketsIn());
                kvMap.put(FLOW_UPLOAD, traffic.getSourceVolume().getFlowsOut());
                kvMap.put(FLOW_DOWNLOAD, traffic.getDestinationVolume().getFlowsIn());
                kvMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_HOST.getTagName());
                
                if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                    kvMap.put(GRAIN, 60);
                } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                    kvMap.put(GRAIN, 300);
                }

                kvMap.put(TENANT_ID, 1);
                bulkBuilder.operations(op -> op.index(idx -> idx.index(tableName).document(kvMap)));
            }
        }
        try {
            if (hasOperations) {
                BulkRequest bulkRequest = bulkBuilder.build();
                if (!bulkRequest.operations().isEmpty()) { 
                    BulkResponse result = client.bulk(bulkRequest);
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            log.error("Errors while indexing user mapping host traffic: {}", e);
        }
    }

    /**
     * Writes protocol traffic: one document per protocol entry, with the protocol number and both
     * directions taken from the entry's single volume.
     */
    @Override
    protected void writeProtocol() {
        BulkRequest.Builder bulkBuilder=new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String suffix=suffixFormatter.format(time);
        String tableName=ElasticGrainIndices.NETFLOW_G1_1.getIndexName()+suffix;

        boolean hasOperations = false;
        // The cast below relies on this list holding only UserMappingProtocolCounter instances, as
        // addCounters puts there. An element of any other type would fail with ClassCastException.
        for (var counter: protocolCounters) {
            UserMappingProtocolCounter userMappingCounter = (UserMappingProtocolCounter) counter;
            var trafficCollection = userMappingCounter.getProtocolTraffic();
            if (trafficCollection.isEmpty())
                continue;

            counted++;
            nodeSet.add(getNodeKey(counter));

            Long uid = Long.valueOf(userMappingCounter.getScopeId());
            hasOperations = true;
            for (var traffic : trafficCollection) {
                HashMap<String, Object> kvMap = new HashMap<>();
                kvMap.put(TIME, time.format(elkTimeFormatter));
                kvMap.put(USER_ID, uid);
                kvMap.put(PROTOCOL, traffic.getProtocolNumber());
                kvMap.put(BYTE_DOWNLOAD, traffic.getVolume().getBytesIn());
                kvMap.put(PACK_DOWNLOAD, traffic.getVolume().getPacketsIn());
                kvMap.put(FLOW_DOWNLOAD, traffic.getVolume().getFlowsIn());
                kvMap.put(BYTE_UPLOAD, traffic.getVolume().getBytesOut());
                kvMap.put(PACK_UPLOAD, traffic.getVolume().getPacketsOut());
                kvMap.put(FLOW_UPLOAD, traffic.getVolume().getFlowsOut());
                kvMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_PROTOCOL.getTagName());
                
                if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                    kvMap.put(GRAIN, 60);
                } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                    kvMap.put(GRAIN, 300);
                }

                kvMap.put(TENANT_ID, 1);
                bulkBuilder.operations(op -> op.index(idx -> idx.index(tableName).document(kvMap)));
            }
        }
        try {
            if (hasOperations) {
                BulkRequest bulkRequest = bulkBuilder.build();
                if (!bulkRequest.operations().isEmpty()) { 
                    BulkResponse result = client.bulk(bulkRequest);
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // Logged and swallowed; counted and nodeSet already include the protocol counters of
            // the lost batch.
            log.error("Errors while indexing user mapping protocol traffic: {}", e);
        }
    }

    /**
     * Writes QoS traffic: one document per entry, with its TOS number stored under the TOS field
     * and the volumes taken from the entry's single volume.
     */
    @Override
    protected void writeQos() {
        BulkRequest.Builder bulkBuilder=new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String suffix=suffixFormatter.format(time);
        String tableName=ElasticGrainIndices.NETFLOW_G1_1.getIndexName()+suffix;

        boolean hasOperations = false;
        for (SmartCounter counter : qosCounters) {
            UserMappingQosCounter userMappingCounter= (UserMappingQosCounter) counter;
            var trafficCollection  = userMappingCounter.getQosTraffic();
            if (trafficCollection.isEmpty())
                continue;

            // As in every writer, the count is per counter with entries. Two QoS counters with
            // five entries each add 2 to counted and ten documents to the request.
            counted++;
            nodeSet.add(getNodeKey(counter));

            Long uid = Long.valueOf(userMappingCounter.getScopeId());
            hasOperations = true;
            for (var traffic : trafficCollection) {
                HashMap<String, Object> kvMap = new HashMap<>();
                kvMap.put(TIME, time.format(elkTimeFormatter));
                kvMap.put(USER_ID, uid);
                kvMap.put(TOS, traffic.getTosNumber());
                kvMap.put(BYTE_DOWNLOAD, traffic.getVolume().getBytesIn());
                kvMap.put(PACK_DOWNLOAD, traffic.getVolume().getPacketsIn());
                kvMap.put(FLOW_DOWNLOAD, traffic.getVolume().getFlowsIn());
                kvMap.put(BYTE_UPLOAD, traffic.getVolume().getBytesOut());
                kvMap.put(PACK_UPLOAD, traffic.getVolume().getPacketsOut());
                kvMap.put(FLOW_UPLOAD, traffic.getVolume().getFlowsOut());
                kvMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_QOS.getTagName());
                
                if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                    kvMap.put(GRAIN, 60);
                } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                    kvMap.put(GRAIN, 300);
                }

                kvMap.put(TENANT_ID, 1);
                bulkBuilder.operations(op -> op.index(idx -> idx.index(tableName).document(kvMap)));
            }
        }
        try {
            if (hasOperations) {
                BulkRequest bulkRequest = bulkBuilder.build();
                if (!bulkRequest.operations().isEmpty()) { 
                    BulkResponse result = client.bulk(bulkRequest);
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // The QoS batch is dropped on IOException; nothing here keeps it for a later attempt.
            log.error("Errors while indexing user mapping qos traffic: {}", e);
        }
    }

    /**
     * Writes service traffic: one document per service entry. The value from getService() is
     * stored under the PORT field, next to the split source and destination volumes.
     */
    @Override
    protected void writeService() {
        BulkRequest.Builder bulkBuilder=new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String suffix=suffixFormatter.format(time);
        String tableName=ElasticGrainIndices.NETFLOW_G1_1.getIndexName()+suffix;

        boolean hasOperations = false;
        for (SmartCounter counter: serviceCounters) {
            UserMappingServiceCounter userMappingCounter = (UserMappingServiceCounter) counter;
            Collection<SingleServiceCounter> trafficCollection = userMappingCounter.getServiceTraffic();
            if (trafficCollection.isEmpty())
                continue;

            counted++;
            nodeSet.add(getNodeKey(counter));

            Long uid = Long.valueOf(userMappingCounter.getScopeId());
            hasOperations = true;
            for (var traffic : trafficCollection) {
                HashMap<String, Object> kvMap = new HashMap<>();
                kvMap.put(TIME, time.format(elkTimeFormatter));
                kvMap.put(USER_ID, uid);
                // The getService() value goes straight into the PORT field with no conversion. The
                // conversation writer stores a port number taken from the service's first port
                // instead.
                kvMap.put(PORT, traffic.getService());
                kvMap.put(BYTE_DOWNLOAD, traffic.getDestinationVolume().getBytesIn());
                kvMap.put(PACK_DOWNLOAD, traffic.getDestinationVolume().getPacketsIn());
                kvMap.put(FLOW_DOWNLOAD, traffic.getDestinationVolume().getFlowsIn());
                kvMap.put(BYTE_UPLOAD, traffic.getSourceVolume().getBytesOut());
                kvMap.put(PACK_UPLOAD, traffic.getSourceVolume().getPacketsOut());
                kvMap.put(FLOW_UPLOAD, traffic.getSourceVolume().getFlowsOut());
                kvMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_SERVICE.getTagName());
                
                if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                    kvMap.put(GRAIN, 60);
                } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                    kvMap.put(GRAIN, 300);
                }

                kvMap.put(TENANT_ID, 1);
                bulkBuilder.operations(op -> op.index(idx -> idx.index(tableName).document(kvMap)));
            }
        }
        try {
            if (hasOperations) {
                BulkRequest bulkRequest = bulkBuilder.build();
                if (!bulkRequest.operations().isEmpty()) { 
                    BulkResponse result = client.bulk(bulkRequest);
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // Same handling as the other writers: the failure is logged and the method returns
            // normally.
            log.error("Errors while indexing user mapping service traffic: {}", e);
        }
    }

    /**
     * Writes total traffic: at most one document per counter, holding that user's aggregate up and
     * down volumes for the grain.
     */
    @Override
    protected void writeTotal() {
        BulkRequest.Builder bulkBuilder=new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String suffix=suffixFormatter.format(time);
        String tableName=ElasticGrainIndices.NETFLOW_G1_1.getIndexName()+suffix;

        boolean hasOperations = false;
        for (var counter : totalCounters) {
            UserMappingTotalCounter userMappingCounter = (UserMappingTotalCounter) counter;
            TotalTraffic trafficCollection = userMappingCounter.getTotalTraffic();
            // Totals use hasData() instead of an emptiness check. A counter without data is
            // skipped and adds nothing to counted or nodeSet.
            if (!trafficCollection.hasData())
                continue;

            counted++;
            nodeSet.add(getNodeKey(counter));

            Long uid = Long.valueOf(userMappingCounter.getScopeId());
            hasOperations = true;
            // There is no inner loop here: each counter with data adds exactly one document. So
            // whenever hasOperations is set, the request is not empty.
            HashMap<String, Object> kvMap = new HashMap<>();
            kvMap.put(TIME, time.format(elkTimeFormatter));
            kvMap.put(USER_ID, uid);
            // Upload and download both come from one volume, outbound for upload and inbound for
            // download. For example, 500 bytes out and 2000 bytes in store BYTE_UPLOAD 500 and
            // BYTE_DOWNLOAD 2000.
            kvMap.put(BYTE_UPLOAD, trafficCollection.getVolume().getBytesOut());
            kvMap.put(BYTE_DOWNLOAD, trafficCollection.getVolume().getBytesIn());
            kvMap.put(PACK_UPLOAD, trafficCollection.getVolume().getPacketsOut());
            kvMap.put(PACK_DOWNLOAD, trafficCollection.getVolume().getPacketsIn());
            kvMap.put(FLOW_UPLOAD, trafficCollection.getVolume().getFlowsOut());
            kvMap.put(FLOW_DOWNLOAD, trafficCollection.getVolume().getFlowsIn());
            kvMap.put(INDEX_TAG, ElasticIndicesTag.USER_MAPPING_TOTAL.getTagName());
            
            if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                kvMap.put(GRAIN, 60);
            } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                kvMap.put(GRAIN, 300);
            }

            kvMap.put(TENANT_ID, 1);
            // One operation per counter with data. Four such counters send a request of four
            // documents, all with the same TIME and index name.
            bulkBuilder.operations(op->op.index(idx -> idx.index(tableName).document(kvMap)));
        }
        try {
            if (hasOperations) {
                BulkRequest bulkRequest = bulkBuilder.build();
                if (!bulkRequest.operations().isEmpty()) { 
                    BulkResponse result = client.bulk(bulkRequest);
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            // Logged and swallowed like the other writers, and the totals for this grain are not
            // retried here.
            log.error("Errors while indexing user mapping total traffic: {}", e);
        }
    }
    
}
