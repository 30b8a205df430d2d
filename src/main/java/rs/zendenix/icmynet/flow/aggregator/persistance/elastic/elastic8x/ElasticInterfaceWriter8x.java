/*
 * Turns per-interface NetFlow counters into Elasticsearch documents and sends them in bulk, one
 * request per traffic kind. addCounters sorts a mixed list of counters into seven inherited lists
 * by concrete type. Each write method then walks its own list, builds one map document per traffic
 * entry (one per counter for totals) and indexes it into a single index whose name is a fixed base
 * plus a suffix formatted from the grain start time. Every document carries the exporter string,
 * interface number, grain time, an index tag naming the traffic kind, a grain length and a tenant
 * id. The write methods share the exporter-string cache and update the inherited counted field and
 * nodeSet, so addCounters must have filled a list before its write method can send anything.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.elastic8x;

import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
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
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceAsCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceHostCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceQosCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceTotalCounter;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

public class ElasticInterfaceWriter8x extends ElasticCounterWriter8x {

    private static final Logger log = LogManager.getLogger(ElasticInterfaceWriter8x.class);
    /**
     * Cache from exporter address to its string form, shared by all seven write methods of this
     * instance, so each distinct exporter is converted with toString only on its first lookup.
     * Entries are added and never removed here, so the map grows with the number of distinct
     * exporters seen over the writer's life.
     */
    private Map<IPAddress, String> ipToStringMap = new HashMap<>();

    /**
     * Routes each counter into the inherited list for its type using the first instanceof test
     * that matches, so a counter lands in at most one list. Counters of any other type are dropped
     * without a log line, and an empty input list leaves every list unchanged. The lists are only
     * appended to here.
     */
    @Override
    protected void addCounters(List<SmartCounter> counters) {
        for (SmartCounter counter : counters) {
            if (counter instanceof InterfaceAsCounter) {
                asCounters.add(counter);
            }
            else if (counter instanceof InterfaceConversationCounter) {
                conversationCounters.add(counter);
            }
            else if (counter instanceof InterfaceHostCounter) {
                hostCounters.add(counter);
            }
            else if (counter instanceof InterfaceProtocolCounter) {
                protocolCounters.add(counter);
            }
            else if (counter instanceof InterfaceQosCounter) {
                qosCounters.add(counter);
            }
            else if (counter instanceof InterfaceServiceCounter) {
                serviceCounters.add(counter);
            }
            else if (counter instanceof InterfaceTotalCounter) {
                totalCounters.add(counter);
            }
        }
    }

    /**
     * Indexes AS traffic as one document per AS entry of each interface counter. Each document
     * holds the AS number and the byte, packet and flow figures, in and out, split into
     * source-side and destination-side volumes. Example: two counters, one with three AS entries
     * and one with none, give three index operations. They raise counted by one and add one node
     * key.
     */
    @Override
    protected void writeAs() {
        BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
        // Read once, so every document in this call shares the same TIME value and the same index
        // name.
        LocalDateTime time = getGrainStartTime();
        String formatted = suffixFormatter.format(time);
        // The index name is the NETFLOW_G1_1 base with the formatted grain time appended. All
        // seven write methods target this same index, and only the INDEX_TAG value tells their
        // documents apart.
        String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + formatted;
        // Records whether any operation was queued, so a call where no counter has data neither
        // builds nor sends a request.
        boolean hasOperations = false;

        for (SmartCounter counter : asCounters) {
            InterfaceAsCounter typedCounter = (InterfaceAsCounter) counter;
            Collection<SingleAsCounter> traffic = typedCounter.getAsTraffic();
            
            // Counters with an empty AS collection add no documents and do not change counted or
            // nodeSet.
            if (!traffic.isEmpty()) {
                // counted rises once per counter with data, not once per document, and the
                // counter's node key goes into the inherited nodeSet.
                counted++;
                nodeSet.add(getNodeKey(counter));
                hasOperations = true;
                
                for (SingleAsCounter as : traffic) {

                    // A fresh map per entry is needed because each queued operation keeps a
                    // reference to its document until the request is built and sent. Reusing one
                    // map would make every operation carry the last entry's values.
                    HashMap<String, Object> hashMap = new HashMap<>();

                    // The exporter is the same for every entry of this counter, so after the first
                    // entry (or an earlier call) this lookup is a cache hit.
                    String s = ipToStringMap.get(typedCounter.getExporter());
                    if (s == null) {
                        s = typedCounter.getExporter().toString();
                        ipToStringMap.put(typedCounter.getExporter(), s);
                    }

                    // Time, exporter and interface number are the common key fields that every
                    // document written by this class starts with.
                    hashMap.put(TIME, time.format(elkTimeFormatter));
                    hashMap.put(EXPORTER, s);
                    hashMap.put(INTERFACE, typedCounter.getNumber());

                    hashMap.put(AS, as.getAsNumber());

                    // The SRC or DST part of each key follows the volume that is read: SRC keys
                    // come from getSourceVolume and DST keys from getDestinationVolume, while IN
                    // or OUT follows the getter.
                    hashMap.put(BYTE_IN_SRC, as.getSourceVolume().getBytesIn());
                    hashMap.put(BYTE_IN_DST, as.getDestinationVolume().getBytesIn());
                    hashMap.put(BYTE_OUT_SRC, as.getSourceVolume().getBytesOut());
                    hashMap.put(BYTE_OUT_DST, as.getDestinationVolume().getBytesOut());

                    hashMap.put(PACK_IN_SRC, as.getSourceVolume().getPacketsIn());
                    hashMap.put(PACK_IN_DST, as.getDestinationVolume().getPacketsIn());
                    hashMap.put(PACK_OUT_SRC, as.getSourceVolume().getPacketsOut());
                    hashMap.put(PACK_OUT_DST, as.getDestinationVolume().getPacketsOut());

                    hashMap.put(FLOW_IN_SRC, as.getSourceVolume().getFlowsIn());
                    hashMap.put(FLOW_IN_DST, as.getDestinationVolume().getFlowsIn());
                    hashMap.put(FLOW_OUT_SRC, as.getSourceVolume().getFlowsOut());
                    hashMap.put(FLOW_OUT_DST, as.getDestinationVolume().getFlowsOut());

                    // The tag names the traffic kind and separates these documents from the other
                    // kinds stored in the same index.
                    hashMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_AS.getTagName());

                    // The configured aggregation interval sets the grain length to the interval
                    // times 60: 1 gives 60 and 5 gives 300. For any other interval, no GRAIN key
                    // is written at all. The provider is asked once per document, and twice when
                    // the first test fails.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        hashMap.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        hashMap.put(GRAIN, 300);
                    }
                    // Tenant id is always the constant 1 in the documents of this class.
                    hashMap.put(TENANT_ID, 1);

                    // Queues one index operation into the shared request. No document id is set,
                    // so Elasticsearch assigns one, and writing the same grain again adds new
                    // documents rather than replacing the old ones.
                    bulkBuilder.operations(op -> op
                            .index(idx -> idx
                                    .index(tableName)
                                    .document(hashMap)
                            )
                    );
                }
            }
        }
        
        // An IOException from the bulk call is caught and logged. The grain's AS documents are
        // then dropped without retry, while counted and nodeSet keep the increments made in the
        // loop above.
        try {
            if (hasOperations) {
                BulkRequest bulkRequest = bulkBuilder.build();
                if (!bulkRequest.operations().isEmpty()) {
                    BulkResponse result = client.bulk(bulkRequest);
                    
                    // errors() only reports that at least one item failed. Which items failed and
                    // why is not read, and the call returns normally either way.
                    if (result.errors()) {
                        log.warn("Some bulk operations failed");
                    }
                }
            }
        } catch (IOException e) {
            log.error("Errors while indexing exporter interface as traffic: {}", e);
        }
    }

    /**
     * Indexes conversation traffic as one document per address pair on each interface counter.
     * Each document carries three volume groups: source-side in/out figures, destination-side
     * in/out figures, and initiator/responder figures from getVolumeInitResp. It also holds the
     * protocol number and whether the source was the initiator.
     */
    @Override
    protected void writeConversation() {
        BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String formatted = suffixFormatter.format(time);
        String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + formatted;
        boolean hasOperations = false;

        // Every element is cast to InterfaceConversationCounter, which holds because addCounters
        // only put counters of that type into this list.
        for (SmartCounter counter : conversationCounters) {
            InterfaceConversationCounter typedCounter = (InterfaceConversationCounter) counter;
            Collection<SingleConversationCounter> traffic = typedCounter.getConversationTraffic();
            
            // A counter with no conversations is skipped, including its counted and nodeSet
            // updates.
            if (!traffic.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(counter));
                hasOperations = true;
                
                for (SingleConversationCounter conversation : traffic) {

                    HashMap<String, Object> hashMap = new HashMap<>();

                    String s = ipToStringMap.get(typedCounter.getExporter());
                    if (s == null) {
                        s = typedCounter.getExporter().toString();
                        ipToStringMap.put(typedCounter.getExporter(), s);
                    }

                    hashMap.put(TIME, time.format(elkTimeFormatter));
                    hashMap.put(EXPORTER, s);
                    hashMap.put(INTERFACE, typedCounter.getNumber());

                    // The first address is stored as SOURCE and the second as DESTINATION, both as
                    // strings, so the document order follows the counter's own pair order.
                    hashMap.put(SOURCE, conversation.getFirstAddress().toString());
                    hashMap.put(DESTINATION, conversation.getSecondAddress().toString());
                    // Only the port at index 0 of the service's port list is stored, so this line
                    // assumes the list has at least one entry. Any further ports of the service do
                    // not reach the document.
                    hashMap.put(SERVICE, conversation.getService().getServicePorts().get(0).getPort());

                    // Here the key names put SRC or DST before IN or OUT, unlike the AS, host and
                    // service writers, which put the direction first.
                    hashMap.put(BYTE_SRC_IN, conversation.getSourceVolume().getBytesIn());
                    hashMap.put(BYTE_SRC_OUT, conversation.getSourceVolume().getBytesOut());
                    hashMap.put(PACK_SRC_IN, conversation.getSourceVolume().getPacketsIn());
                    hashMap.put(PACK_SRC_OUT, conversation.getSourceVolume().getPacketsOut());
                    hashMap.put(FLOW_SRC_IN, conversation.getSourceVolume().getFlowsIn());
                    hashMap.put(FLOW_SRC_OUT, conversation.getSourceVolume().getFlowsOut());

                    hashMap.put(BYTE_DST_IN, conversation.getDestinationVolume().getBytesIn());
                    hashMap.put(BYTE_DST_OUT, conversation.getDestinationVolume().getBytesOut());
                    hashMap.put(PACK_DST_IN, conversation.getDestinationVolume().getPacketsIn());
                    hashMap.put(PACK_DST_OUT, conversation.getDestinationVolume().getPacketsOut());
                    hashMap.put(FLOW_DST_IN, conversation.getDestinationVolume().getFlowsIn());
                    hashMap.put(FLOW_DST_OUT, conversation.getDestinationVolume().getFlowsOut());

                    // Initiator and responder figures come from a volume separate from the source
                    // and destination volumes above.
                    hashMap.put(BYTE_INIT, conversation.getVolumeInitResp().getBytesIni());
                    hashMap.put(BYTE_RESP, conversation.getVolumeInitResp().getBytesRes());
                    hashMap.put(PACK_INIT, conversation.getVolumeInitResp().getPacketsIni());
                    hashMap.put(PACK_RESP, conversation.getVolumeInitResp().getPacketsRes());
                    hashMap.put(FLOW_INIT, conversation.getVolumeInitResp().getFlowsIni());
                    hashMap.put(FLOW_RESP, conversation.getVolumeInitResp().getFlowsRes());

                    // The protocol is stored by number, and the initiator flag as a boolean.
                    hashMap.put(PROTOCOL, conversation.getProtocol().getProtocolNumber());
                    hashMap.put(IS_SOURCE_INITIATOR, conversation.isSourceInitiator());

                    hashMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_CONVERSATION.getTagName());

                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        hashMap.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        hashMap.put(GRAIN, 300);
                    }
                    hashMap.put(TENANT_ID, 1);

                    // Each conversation becomes its own index operation in the single request that
                    // is sent after the loop.
                    bulkBuilder.operations(op -> op
                            .index(idx -> idx
                                    .index(tableName)
                                    .document(hashMap)
                            )
                    );
                }
            }
        }
        
        // The send path matches the other writers: nothing is sent for an empty grain, and an
        // IOException is logged with the conversation message and swallowed.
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
            log.error("Errors while indexing exporter interface conversation traffic: {}", e);
        }
    }

    /**
     * Indexes per-host traffic as one document per host address seen on each interface counter.
     * The address is stored as a string, alongside the same twelve source and destination in/out
     * figures that the AS writer uses.
     */
    @Override
    protected void writeHost() {
        BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String formatted = suffixFormatter.format(time);
        String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + formatted;
        boolean hasOperations = false;

        for (SmartCounter counter : hostCounters) {
            InterfaceHostCounter typedCounter = (InterfaceHostCounter) counter;
            Collection<SingleHostCounter> traffic = typedCounter.getHostTraffic();
            
            // A counter with an empty host collection is skipped entirely and contributes no
            // document, count or node key.
            if (!traffic.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(counter));
                hasOperations = true;
                
                for (SingleHostCounter host : traffic) {

                    HashMap<String, Object> hashMap = new HashMap<>();

                    // The exporter string is fetched from the shared cache, so a host counter for
                    // an exporter already seen by another writer reuses that string.
                    String s = ipToStringMap.get(typedCounter.getExporter());
                    if (s == null) {
                        s = typedCounter.getExporter().toString();
                        ipToStringMap.put(typedCounter.getExporter(), s);
                    }

                    hashMap.put(TIME, time.format(elkTimeFormatter));
                    hashMap.put(EXPORTER, s);
                    hashMap.put(INTERFACE, typedCounter.getNumber());

                    // The host address string is the field that distinguishes these documents from
                    // each other within one interface and grain.
                    hashMap.put(HOST, host.getHostAddress().toString());

                    hashMap.put(BYTE_IN_SRC, host.getSourceVolume().getBytesIn());
                    hashMap.put(BYTE_IN_DST, host.getDestinationVolume().getBytesIn());
                    hashMap.put(BYTE_OUT_SRC, host.getSourceVolume().getBytesOut());
                    hashMap.put(BYTE_OUT_DST, host.getDestinationVolume().getBytesOut());

                    hashMap.put(PACK_IN_SRC, host.getSourceVolume().getPacketsIn());
                    hashMap.put(PACK_IN_DST, host.getDestinationVolume().getPacketsIn());
                    hashMap.put(PACK_OUT_SRC, host.getSourceVolume().getPacketsOut());
                    hashMap.put(PACK_OUT_DST, host.getDestinationVolume().getPacketsOut());

                    hashMap.put(FLOW_IN_SRC, host.getSourceVolume().getFlowsIn());
                    hashMap.put(FLOW_IN_DST, host.getDestinationVolume().getFlowsIn());
                    hashMap.put(FLOW_OUT_SRC, host.getSourceVolume().getFlowsOut());
                    hashMap.put(FLOW_OUT_DST, host.getDestinationVolume().getFlowsOut());

                    // Host documents are tagged so they can be told apart from the other kinds
                    // stored in the same index.
                    hashMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_HOST.getTagName());

                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        hashMap.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        hashMap.put(GRAIN, 300);
                    }
                    hashMap.put(TENANT_ID, 1);

                    bulkBuilder.operations(op -> op
                            .index(idx -> idx
                                    .index(tableName)
                                    .document(hashMap)
                            )
                    );
                }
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
            // An IOException here loses only the host request; the other traffic kinds are sent by
            // their own methods.
            log.error("Errors while indexing exporter interface host traffic: {}", e);
        }
    }

    /**
     * Indexes per-protocol traffic as one document per protocol entry on each counter. These
     * entries have a single volume, so only six figures are stored (bytes, packets and flows, each
     * in and out), with no source/destination split.
     */
    @Override
    protected void writeProtocol() {
        BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String formatted = suffixFormatter.format(time);
        String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + formatted;
        boolean hasOperations = false;

        for (SmartCounter counter : protocolCounters) {
            InterfaceProtocolCounter typedCounter = (InterfaceProtocolCounter) counter;
            Collection<SingleProtocolCounter> traffic = typedCounter.getProtocolTraffic();
            
            // Protocol counters with no entries add nothing to the request and are not counted.
            if (!traffic.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(counter));
                hasOperations = true;
                
                for (SingleProtocolCounter protocol : traffic) {

                    HashMap<String, Object> hashMap = new HashMap<>();

                    String s = ipToStringMap.get(typedCounter.getExporter());
                    if (s == null) {
                        s = typedCounter.getExporter().toString();
                        ipToStringMap.put(typedCounter.getExporter(), s);
                    }

                    hashMap.put(TIME, time.format(elkTimeFormatter));
                    hashMap.put(EXPORTER, s);
                    hashMap.put(INTERFACE, typedCounter.getNumber());

                    // The protocol number identifies the document within its interface and grain.
                    hashMap.put(PROTOCOL, protocol.getProtocolNumber());

                    // All six figures come from the one getVolume result, so the plain IN and OUT
                    // keys are used here instead of the SRC/DST variants.
                    hashMap.put(BYTE_IN, protocol.getVolume().getBytesIn());
                    hashMap.put(BYTE_OUT, protocol.getVolume().getBytesOut());

                    hashMap.put(PACK_IN, protocol.getVolume().getPacketsIn());
                    hashMap.put(PACK_OUT, protocol.getVolume().getPacketsOut());

                    hashMap.put(FLOW_IN, protocol.getVolume().getFlowsIn());
                    hashMap.put(FLOW_OUT, protocol.getVolume().getFlowsOut());

                    hashMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_PROTOCOL.getTagName());

                    // The grain mapping matches the other writers, so protocol documents from an
                    // interval other than 1 or 5 also lack GRAIN.
                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        hashMap.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        hashMap.put(GRAIN, 300);
                    }
                    hashMap.put(TENANT_ID, 1);

                    bulkBuilder.operations(op -> op
                            .index(idx -> idx
                                    .index(tableName)
                                    .document(hashMap)
                            )
                    );
                }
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
            log.error("Errors while indexing exporter interface protocol traffic: {}", e);
        }
    }

    /**
     * Indexes the entries from getQosTraffic as one document per SingleTosCounter entry, keyed by
     * its getTosNumber value under TOS. Each document holds the same six single-volume figures as
     * the protocol writer and is tagged as QOS.
     */
    @Override
    protected void writeQos() {
        BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String formatted = suffixFormatter.format(time);
        String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + formatted;
        boolean hasOperations = false;

        for (SmartCounter counter : qosCounters) {
            InterfaceQosCounter typedCounter = (InterfaceQosCounter) counter;
            Collection<SingleTosCounter> traffic = typedCounter.getQosTraffic();
            
            // Counters whose QoS collection is empty are left out, so an interface with no such
            // entries sends nothing for this kind.
            if (!traffic.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(counter));
                hasOperations = true;
                
                for (SingleTosCounter tos : traffic) {

                    HashMap<String, Object> hashMap = new HashMap<>();

                    String s = ipToStringMap.get(typedCounter.getExporter());
                    if (s == null) {
                        s = typedCounter.getExporter().toString();
                        ipToStringMap.put(typedCounter.getExporter(), s);
                    }

                    hashMap.put(TIME, time.format(elkTimeFormatter));
                    hashMap.put(EXPORTER, s);
                    hashMap.put(INTERFACE, typedCounter.getNumber());

                    // The TOS number is stored as returned, and each distinct entry of the counter
                    // becomes a separate document.
                    hashMap.put(TOS, tos.getTosNumber());

                    // These entries have one volume, so only the plain IN and OUT keys appear,
                    // with no source or destination split.
                    hashMap.put(BYTE_IN, tos.getVolume().getBytesIn());
                    hashMap.put(BYTE_OUT, tos.getVolume().getBytesOut());

                    hashMap.put(PACK_IN, tos.getVolume().getPacketsIn());
                    hashMap.put(PACK_OUT, tos.getVolume().getPacketsOut());

                    hashMap.put(FLOW_IN, tos.getVolume().getFlowsIn());
                    hashMap.put(FLOW_OUT, tos.getVolume().getFlowsOut());

                    hashMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_QOS.getTagName());

                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        hashMap.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        hashMap.put(GRAIN, 300);
                    }
                    hashMap.put(TENANT_ID, 1);

                    bulkBuilder.operations(op -> op
                            .index(idx -> idx
                                    .index(tableName)
                                    .document(hashMap)
                            )
                    );
                }
            }
        }
        
        // With hasOperations still false, the builder is never built and no network call is made
        // for this grain.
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
            log.error("Errors while indexing exporter interface qos traffic: {}", e);
        }
    }

    /**
     * Indexes per-service traffic as one document per service entry on each counter. The value
     * from getService is stored under PORT, together with twelve source/destination in/out figures
     * laid out like the AS and host documents.
     */
    @Override
    protected void writeService() {
        BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String formatted = suffixFormatter.format(time);
        String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + formatted;
        boolean hasOperations = false;

        for (SmartCounter counter : serviceCounters) {
            InterfaceServiceCounter typedCounter = (InterfaceServiceCounter) counter;
            Collection<SingleServiceCounter> traffic = typedCounter.getServiceTraffic();
            
            // Only counters that have service entries are counted and add their node key.
            if (!traffic.isEmpty()) {
                counted++;
                nodeSet.add(getNodeKey(counter));
                hasOperations = true;
                
                for (SingleServiceCounter service : traffic) {

                    HashMap<String, Object> hashMap = new HashMap<>();

                    String s = ipToStringMap.get(typedCounter.getExporter());
                    if (s == null) {
                        s = typedCounter.getExporter().toString();
                        ipToStringMap.put(typedCounter.getExporter(), s);
                    }

                    hashMap.put(TIME, time.format(elkTimeFormatter));
                    hashMap.put(EXPORTER, s);
                    hashMap.put(INTERFACE, typedCounter.getNumber());

                    // The service value is stored as getService returns it, under the PORT key,
                    // with no lookup or conversion.
                    hashMap.put(PORT, service.getService());

                    // The source-side figures come from getSourceVolume and the destination-side
                    // figures from getDestinationVolume, in the same key layout as the host
                    // documents.
                    hashMap.put(BYTE_IN_SRC, service.getSourceVolume().getBytesIn());
                    hashMap.put(BYTE_IN_DST, service.getDestinationVolume().getBytesIn());
                    hashMap.put(BYTE_OUT_SRC, service.getSourceVolume().getBytesOut());
                    hashMap.put(BYTE_OUT_DST, service.getDestinationVolume().getBytesOut());

                    hashMap.put(PACK_IN_SRC, service.getSourceVolume().getPacketsIn());
                    hashMap.put(PACK_IN_DST, service.getDestinationVolume().getPacketsIn());
                    hashMap.put(PACK_OUT_SRC, service.getSourceVolume().getPacketsOut());
                    hashMap.put(PACK_OUT_DST, service.getDestinationVolume().getPacketsOut());

                    hashMap.put(FLOW_IN_SRC, service.getSourceVolume().getFlowsIn());
                    hashMap.put(FLOW_IN_DST, service.getDestinationVolume().getFlowsIn());
                    hashMap.put(FLOW_OUT_SRC, service.getSourceVolume().getFlowsOut());
                    hashMap.put(FLOW_OUT_DST, service.getDestinationVolume().getFlowsOut());

                    hashMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_SERVICE.getTagName());

                    if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                        hashMap.put(GRAIN, 60);
                    }
                    else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                        hashMap.put(GRAIN, 300);
                    }
                    hashMap.put(TENANT_ID, 1);

                    bulkBuilder.operations(op -> op
                            .index(idx -> idx
                                    .index(tableName)
                                    .document(hashMap)
                            )
                    );
                }
            }
        }
        
        // A failed send is logged with the service message, and the documents built for this grain
        // are not kept for a later attempt.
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
            log.error("Errors while indexing exporter interface service traffic: {}", e);
        }
    }

    /**
     * Indexes interface totals. Unlike the other writers, each counter yields exactly one
     * document, and presence of data is tested with hasData rather than an empty collection. The
     * document holds six in/out figures and six initiator/responder figures, all read from the one
     * total volume. Example: five counters, two of them with data, give two operations and raise
     * counted by two.
     */
    @Override
    protected void writeTotal() {
        BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
        LocalDateTime time = getGrainStartTime();
        String formatted = suffixFormatter.format(time);
        String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + formatted;
        boolean hasOperations = false;

        for (SmartCounter counter : totalCounters) {
            InterfaceTotalCounter typedCounter = (InterfaceTotalCounter) counter;
            TotalTraffic traffic = typedCounter.getTotalTraffic();

            // Counters whose totals report no data are skipped, so they neither produce a document
            // nor count toward counted or nodeSet.
            if (traffic.hasData()) {
                counted++;
                nodeSet.add(getNodeKey(counter));
                hasOperations = true;

                // A map is built per counter for the same reason as in the other writers: each
                // queued operation keeps its own document.
                HashMap<String, Object> hashMap = new HashMap<>();

                String s = ipToStringMap.get(typedCounter.getExporter());
                if (s == null) {
                    s = typedCounter.getExporter().toString();
                    ipToStringMap.put(typedCounter.getExporter(), s);
                }

                hashMap.put(TIME, time.format(elkTimeFormatter));
                hashMap.put(EXPORTER, s);
                hashMap.put(INTERFACE, typedCounter.getNumber());

                hashMap.put(BYTE_IN, traffic.getVolume().getBytesIn());
                hashMap.put(BYTE_OUT, traffic.getVolume().getBytesOut());
                hashMap.put(PACK_IN, traffic.getVolume().getPacketsIn());
                hashMap.put(PACK_OUT, traffic.getVolume().getPacketsOut());
                hashMap.put(FLOW_IN, traffic.getVolume().getFlowsIn());
                hashMap.put(FLOW_OUT, traffic.getVolume().getFlowsOut());

                // Here the initiator and responder figures come from the same volume object as the
                // in/out figures, whereas conversations read them from a separate
                // getVolumeInitResp volume.
                hashMap.put(BYTE_INIT, traffic.getVolume().getBytesIni());
                hashMap.put(BYTE_RESP, traffic.getVolume().getBytesRes());
                hashMap.put(PACK_INIT, traffic.getVolume().getPacketsIni());
                hashMap.put(PACK_RESP, traffic.getVolume().getPacketsRes());
                hashMap.put(FLOW_INIT, traffic.getVolume().getFlowsIni());
                hashMap.put(FLOW_RESP, traffic.getVolume().getFlowsRes());

                // The total tag marks these documents as one-per-interface summaries among the
                // other kinds stored in the same index.
                hashMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_TOTAL.getTagName());

                // Same interval-to-grain mapping as the other writers; an interval other than 1 or
                // 5 leaves GRAIN out of the totals too.
                if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
                    hashMap.put(GRAIN, 60);
                }
                else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
                    hashMap.put(GRAIN, 300);
                }
                hashMap.put(TENANT_ID, 1);

                // One operation per counter with data, so the request size equals the number of
                // interfaces that reported totals in this grain.
                bulkBuilder.operations(op -> op
                        .index(idx -> idx
                                .index(tableName)
                                .document(hashMap)
                        )
                );
            }
        }

        // The request is built only if some counter had data. A failed send is logged with the
        // total-traffic message and not retried, and the counts made above stay in place.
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
            log.error("Errors while indexing exporter interface total traffic: {}", e);
        }
    }

}
