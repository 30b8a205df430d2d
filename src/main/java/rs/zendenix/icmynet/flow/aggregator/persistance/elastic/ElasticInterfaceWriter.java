/*
 * Sorts interface-level traffic counters by their concrete type into the inherited per-category
 * lists, then each write method turns one list into Elasticsearch documents sent in a single bulk
 * request. addCounters has to run before the write methods, because they read only those lists.
 * Each write method takes the grain start time once, builds the index name from a base index name
 * plus a formatted time suffix, skips counters without data, and records every counter that has
 * data in counted and nodeSet. A conversation, host, AS, protocol, QoS or service counter yields
 * one document per traffic element, and a total counter yields one document. Exporter address
 * strings are cached in ipToStringMap for the life of the instance, and bulk item failures and
 * IOExceptions are logged rather than thrown.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;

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
import rs.zendenix.icmynet.model.mapping.ServicePort;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

/**
 * ElasticInterfaceWriter records all counters for Interfaces
 *
 */
public class ElasticInterfaceWriter extends ElasticCounterWriter {

	private static final Logger log = LogManager.getLogger(ElasticInterfaceWriter.class);
	/**
	 * Caches each exporter's string form so toString runs once per distinct exporter address
	 * rather than once per document. Lookups depend on IPAddress equals and hashCode. Nothing in
	 * this class ever clears the map, so it grows with the number of distinct exporters seen. It
	 * is a plain HashMap, so concurrent write calls on one instance would share it unsynchronized.
	 */
	private Map<IPAddress, String> ipToStringMap = new HashMap<>();
	
	/**
	 * Routes each counter to the list for its category by instanceof, and the first matching type
	 * wins. Counters of any other type, and null elements (instanceof is false for null), are
	 * dropped silently. A null list throws NullPointerException. Counters are appended, so passing
	 * the same counter twice makes its documents be written twice.
	 */
	public void addCounters(List<SmartCounter> counters) {
		for (SmartCounter counter : counters) {
			if (counter instanceof InterfaceAsCounter) {
				asCounters.add(counter);
			} else if (counter instanceof InterfaceConversationCounter) {
				conversationCounters.add(counter);
			} else if (counter instanceof InterfaceHostCounter) {
				hostCounters.add(counter);
			} else if (counter instanceof InterfaceProtocolCounter) {
				protocolCounters.add(counter);
			} else if (counter instanceof InterfaceQosCounter) {
				qosCounters.add(counter);
			} else if (counter instanceof InterfaceServiceCounter) {
				serviceCounters.add(counter);
			} else if (counter instanceof InterfaceTotalCounter) {
				totalCounters.add(counter);
			}
		}
	}

	@Override
	protected void writeAs() {
		BulkRequest bulkRequest = new BulkRequest();
		// Read once, so every document from this call carries the same timestamp and goes to the
		// same index, even if the grain boundary passes while the loop runs.
		LocalDateTime time = getGrainStartTime();
		String timeSuffix = suffixFormatter.format(time);
		// All seven write methods target this same base index with the same suffix. The INDEX_TAG
		// field is what tells the categories apart within it.
		String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;
		
		for (SmartCounter c : asCounters) {
			// The cast holds because addCounters puts only InterfaceAsCounter instances into
			// asCounters.
			InterfaceAsCounter counter = (InterfaceAsCounter) c;
			Collection<SingleAsCounter> traffic = counter.getAsTraffic();
			// counted grows once per non-empty counter, not once per document. For example, a
			// counter with three AS entries adds 1 to counted and 3 index requests to the bulk.
			if (!traffic.isEmpty()) { // Only record non-empty
				counted++;
				// nodeSet is a set, so the same node key reached from several counters or
				// categories is recorded once.
				nodeSet.add(getNodeKey(c));
				
				for (SingleAsCounter sac : traffic) {
					Map<String, Object> jsonMap = new HashMap<>();
					
					// The lookup sits inside the inner loop, but only the first miss for an
					// exporter calls toString and stores the result. Later documents reuse the
					// cached string.
					String exporter = ipToStringMap.get(counter.getExporter());
					if(exporter == null) {
						exporter = counter.getExporter().toString();
						ipToStringMap.put(counter.getExporter(), exporter);
					}
					
					// Formatted again for each document, but the result is always the same because
					// time does not change inside the call.
					jsonMap.put(TIME, time.format(elkTimeFormatter));
					jsonMap.put(EXPORTER, exporter);
					jsonMap.put(INTERFACE, counter.getNumber());
					jsonMap.put(AS, sac.getAsNumber());
					// The source and destination volumes are flattened into separate in/out fields
					// for bytes, packets and flows, twelve numeric fields in all.
					jsonMap.put(BYTE_IN_SRC, sac.getSourceVolume().getBytesIn());
					jsonMap.put(BYTE_IN_DST, sac.getDestinationVolume().getBytesIn());
					jsonMap.put(BYTE_OUT_SRC, sac.getSourceVolume().getBytesOut());
					jsonMap.put(BYTE_OUT_DST, sac.getDestinationVolume().getBytesOut());
					jsonMap.put(PACK_IN_SRC, sac.getSourceVolume().getPacketsIn());
					jsonMap.put(PACK_IN_DST, sac.getDestinationVolume().getPacketsIn());
					jsonMap.put(PACK_OUT_SRC, sac.getSourceVolume().getPacketsOut());
					jsonMap.put(PACK_OUT_DST, sac.getDestinationVolume().getPacketsOut());
					jsonMap.put(FLOW_IN_SRC, sac.getSourceVolume().getFlowsIn());
					jsonMap.put(FLOW_IN_DST, sac.getDestinationVolume().getFlowsIn());
					jsonMap.put(FLOW_OUT_SRC, sac.getSourceVolume().getFlowsOut());
					jsonMap.put(FLOW_OUT_DST, sac.getDestinationVolume().getFlowsOut());
					
					// Marks the document as AS traffic so readers of the shared index can filter
					// by category.
					jsonMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_AS.getTagName());
					
					// GRAIN is the interval in seconds: 1 becomes 60 and 5 becomes 300. Any other
					// configured interval leaves GRAIN out of the document. The singleton is
					// queried per document, and twice when the interval is not 1.
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						jsonMap.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						jsonMap.put(GRAIN, 300);
					}
					
					// Every document is written with tenant id 1.
					jsonMap.put(TENANT_ID, 1);
					
					// No document id is set, so Elasticsearch generates one. Writing the same
					// grain again adds duplicate documents instead of replacing the old ones.
					IndexRequest indexRequest = new IndexRequest(indexName).source(jsonMap);
					bulkRequest.add(indexRequest);
				}
			}
		}
		
		try {
			// A bulk with no actions is rejected by the client's request validation, so the call
			// is skipped when every counter was empty.
			if(bulkRequest.numberOfActions() > 0) {
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				// hasFailures reports item-level rejections. Items that succeeded stay indexed,
				// and the failure message lists the failed items.
				if(bulkResponse.hasFailures()) {
					log.error("Errors while indexing exporter interface as traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		} catch (IOException e) {
			// The exception is logged and the method returns normally, so this category's
			// documents for this grain are lost without a retry.
			log.error("Errors while indexing exporter interface as traffic: {}", e);
		}
	}

	@Override
	protected void writeConversation() {
		BulkRequest bulkRequest = new BulkRequest();
		LocalDateTime time = getGrainStartTime();
		String timeSuffix = suffixFormatter.format(time);
		String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;
		
		for (SmartCounter c : conversationCounters) {
			// Safe because addCounters only adds InterfaceConversationCounter instances to
			// conversationCounters.
			InterfaceConversationCounter counter = (InterfaceConversationCounter) c;
			Collection<SingleConversationCounter> traffic = counter.getConversationTraffic();
			if (!traffic.isEmpty()) { // Only record non-empty
				counted++;
				nodeSet.add(getNodeKey(c));
				for (SingleConversationCounter scc : traffic) {
					Map<String, Object> jsonMap = new HashMap<>();
					
					String exporter = ipToStringMap.get(counter.getExporter());
					if(exporter == null) {
						exporter = counter.getExporter().toString();
						ipToStringMap.put(counter.getExporter(), exporter);
					}
					
					jsonMap.put(TIME, time.format(elkTimeFormatter));
					jsonMap.put(EXPORTER, exporter);
					jsonMap.put(INTERFACE, counter.getNumber());
					// Both endpoint addresses are stored as strings through toString, unlike the
					// numeric interface and protocol fields.
					jsonMap.put(SOURCE, scc.getFirstAddress().toString());
					jsonMap.put(DESTINATION, scc.getSecondAddress().toString());
					// Only the first entry of the service's port list is stored, read as a
					// ServicePort. The service must have at least one port, or get(0) throws and
					// the rest of this batch is never sent.
					jsonMap.put(SERVICE, scc.getService().getServicePorts().get(0).getPort());
					// Source-side and destination-side volumes are written with the direction
					// first in the field name (BYTE_SRC_IN and so on), a different set of keys
					// from the AS, host and service documents.
					jsonMap.put(BYTE_SRC_IN, scc.getSourceVolume().getBytesIn());
					jsonMap.put(BYTE_SRC_OUT, scc.getSourceVolume().getBytesOut());
					jsonMap.put(PACK_SRC_IN, scc.getSourceVolume().getPacketsIn());
					jsonMap.put(PACK_SRC_OUT, scc.getSourceVolume().getPacketsOut());
					jsonMap.put(FLOW_SRC_IN, scc.getSourceVolume().getFlowsIn());
					jsonMap.put(FLOW_SRC_OUT, scc.getSourceVolume().getFlowsOut());
					jsonMap.put(BYTE_DST_IN, scc.getDestinationVolume().getBytesIn());
					jsonMap.put(BYTE_DST_OUT, scc.getDestinationVolume().getBytesOut());
					jsonMap.put(PACK_DST_IN, scc.getDestinationVolume().getPacketsIn());
					jsonMap.put(PACK_DST_OUT, scc.getDestinationVolume().getPacketsOut());
					jsonMap.put(FLOW_DST_IN, scc.getDestinationVolume().getFlowsIn());
					jsonMap.put(FLOW_DST_OUT, scc.getDestinationVolume().getFlowsOut());
					// The initiator/responder split comes from a separate volume object, written
					// alongside the per-endpoint volumes.
					jsonMap.put(BYTE_INIT, scc.getVolumeInitResp().getBytesIni());
					jsonMap.put(BYTE_RESP, scc.getVolumeInitResp().getBytesRes());
					jsonMap.put(PACK_INIT, scc.getVolumeInitResp().getPacketsIni());
					jsonMap.put(PACK_RESP, scc.getVolumeInitResp().getPacketsRes());
					jsonMap.put(FLOW_INIT, scc.getVolumeInitResp().getFlowsIni());
					jsonMap.put(FLOW_RESP, scc.getVolumeInitResp().getFlowsRes());
					jsonMap.put(PROTOCOL, scc.getProtocol().getProtocolNumber());
					// Stored as a boolean, telling which endpoint the initiator fields refer to.
					jsonMap.put(IS_SOURCE_INITIATOR, scc.isSourceInitiator());
					
					jsonMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_CONVERSATION.getTagName());
					
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						jsonMap.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						jsonMap.put(GRAIN, 300);
					}
					
					jsonMap.put(TENANT_ID, 1);
					
					IndexRequest indexRequest = new IndexRequest(indexName).source(jsonMap);
					bulkRequest.add(indexRequest);
				}
			}
		}
		
		try {
			if(bulkRequest.numberOfActions() > 0) {
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures()) {
					log.error("Errors while indexing exporter interface conversation traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		} catch (IOException e) {
			log.error("Errors while indexing exporter interface conversation traffic: {}", e);
		}
	}

	@Override
	protected void writeHost() {
		BulkRequest bulkRequest = new BulkRequest();
		LocalDateTime time = getGrainStartTime();
		String timeSuffix = suffixFormatter.format(time);
		String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;
		
		for (SmartCounter c : hostCounters) {
			// Safe because only InterfaceHostCounter instances reach hostCounters.
			InterfaceHostCounter counter = (InterfaceHostCounter) c;
			Collection<SingleHostCounter> traffic = counter.getHostTraffic();
			if (!traffic.isEmpty()) {
				counted++;
				nodeSet.add(getNodeKey(c));
				for (SingleHostCounter shc : traffic) {
					Map<String, Object> jsonMap = new HashMap<>();
					
					String exporter = ipToStringMap.get(counter.getExporter());
					if(exporter == null) {
						exporter = counter.getExporter().toString();
						ipToStringMap.put(counter.getExporter(), exporter);
					}
					
					jsonMap.put(TIME, time.format(elkTimeFormatter));
					jsonMap.put(EXPORTER, exporter);
					jsonMap.put(INTERFACE, counter.getNumber());
					// Each document is keyed by a single host address string, with that host's
					// traffic split into source and destination volumes.
					jsonMap.put(HOST, shc.getHostAddress().toString());
					jsonMap.put(BYTE_IN_SRC, shc.getSourceVolume().getBytesIn());
					jsonMap.put(BYTE_IN_DST, shc.getDestinationVolume().getBytesIn());
					jsonMap.put(BYTE_OUT_SRC, shc.getSourceVolume().getBytesOut());
					jsonMap.put(BYTE_OUT_DST, shc.getDestinationVolume().getBytesOut());
					jsonMap.put(PACK_IN_SRC, shc.getSourceVolume().getPacketsIn());
					jsonMap.put(PACK_IN_DST, shc.getDestinationVolume().getPacketsIn());
					jsonMap.put(PACK_OUT_SRC, shc.getSourceVolume().getPacketsOut());
					jsonMap.put(PACK_OUT_DST, shc.getDestinationVolume().getPacketsOut());
					jsonMap.put(FLOW_IN_SRC, shc.getSourceVolume().getFlowsIn());
					jsonMap.put(FLOW_IN_DST, shc.getDestinationVolume().getFlowsIn());
					jsonMap.put(FLOW_OUT_SRC, shc.getSourceVolume().getFlowsOut());
					jsonMap.put(FLOW_OUT_DST, shc.getDestinationVolume().getFlowsOut());
					
					jsonMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_HOST.getTagName());

					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						jsonMap.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						jsonMap.put(GRAIN, 300);
					}
					
					jsonMap.put(TENANT_ID, 1);
					
					IndexRequest indexRequest = new IndexRequest(indexName).source(jsonMap);
					bulkRequest.add(indexRequest);
				}
			}
		}
		
		try {
			if(bulkRequest.numberOfActions() > 0) {
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures()) {
					log.error("Errors while indexing exporter interface host traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		} catch (IOException e) {
			log.error("Errors while indexing exporter interface host traffic: {}", e);
		}		
	}

	@Override
	protected void writeProtocol() {
		BulkRequest bulkRequest = new BulkRequest();
		LocalDateTime time = getGrainStartTime();
		String timeSuffix = suffixFormatter.format(time);
		String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;
		
		for (SmartCounter c : protocolCounters) {
			// Safe because only InterfaceProtocolCounter instances reach protocolCounters.
			InterfaceProtocolCounter counter = (InterfaceProtocolCounter) c;
			Collection<SingleProtocolCounter> traffic = counter.getProtocolTraffic();
			if (!traffic.isEmpty()) {
				counted++;
				nodeSet.add(getNodeKey(c));
				for (SingleProtocolCounter spc : traffic) {
					Map<String, Object> jsonMap = new HashMap<>();
					
					String exporter = ipToStringMap.get(counter.getExporter());
					if(exporter == null) {
						exporter = counter.getExporter().toString();
						ipToStringMap.put(counter.getExporter(), exporter);
					}
					
					jsonMap.put(TIME, time.format(elkTimeFormatter));
					jsonMap.put(EXPORTER, exporter);
					jsonMap.put(INTERFACE, counter.getNumber());
					// Protocol documents carry one volume with plain in/out fields, with no source
					// or destination split.
					jsonMap.put(PROTOCOL, spc.getProtocolNumber());
					jsonMap.put(BYTE_IN, spc.getVolume().getBytesIn());
					jsonMap.put(BYTE_OUT, spc.getVolume().getBytesOut());
					jsonMap.put(PACK_IN, spc.getVolume().getPacketsIn());
					jsonMap.put(PACK_OUT, spc.getVolume().getPacketsOut());
					jsonMap.put(FLOW_IN, spc.getVolume().getFlowsIn());
					jsonMap.put(FLOW_OUT, spc.getVolume().getFlowsOut());
					
					jsonMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_PROTOCOL.getTagName());

					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						jsonMap.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						jsonMap.put(GRAIN, 300);
					}
					
					jsonMap.put(TENANT_ID, 1);
					
					IndexRequest indexRequest = new IndexRequest(indexName).source(jsonMap);
					bulkRequest.add(indexRequest);
				}
			}
		}
		
		try {
			if(bulkRequest.numberOfActions() > 0) {
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures()) {
					log.error("Errors while indexing exporter interface protocol traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		} catch (IOException e) {
			log.error("Errors while indexing exporter interface protocol traffic: {}", e);
		}		
	}

	@Override
	protected void writeQos() {
		BulkRequest bulkRequest = new BulkRequest();
		LocalDateTime time = getGrainStartTime();
		String timeSuffix = suffixFormatter.format(time);
		String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;
		
		for (SmartCounter c : qosCounters) {
			// Safe because only InterfaceQosCounter instances reach qosCounters.
			InterfaceQosCounter counter = (InterfaceQosCounter) c;
			Collection<SingleTosCounter> traffic = counter.getQosTraffic();
			if (!traffic.isEmpty()) {
				counted++;
				nodeSet.add(getNodeKey(c));
				for (SingleTosCounter stc : traffic) {
					Map<String, Object> jsonMap = new HashMap<>();
					
					String exporter = ipToStringMap.get(counter.getExporter());
					if(exporter == null) {
						exporter = counter.getExporter().toString();
						ipToStringMap.put(counter.getExporter(), exporter);
					}
					
					jsonMap.put(TIME, time.format(elkTimeFormatter));
					jsonMap.put(EXPORTER, exporter);
					jsonMap.put(INTERFACE, counter.getNumber());
					// The value from getTosNumber is stored under the TOS key, while the document
					// is tagged as QoS traffic.
					jsonMap.put(TOS, stc.getTosNumber());
					jsonMap.put(BYTE_IN, stc.getVolume().getBytesIn());
					jsonMap.put(BYTE_OUT, stc.getVolume().getBytesOut());
					jsonMap.put(PACK_IN, stc.getVolume().getPacketsIn());
					jsonMap.put(PACK_OUT, stc.getVolume().getPacketsOut());
					jsonMap.put(FLOW_IN, stc.getVolume().getFlowsIn());
					jsonMap.put(FLOW_OUT, stc.getVolume().getFlowsOut());
					
					jsonMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_QOS.getTagName());
					
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						jsonMap.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						jsonMap.put(GRAIN, 300);
					}
					
					jsonMap.put(TENANT_ID, 1);
					
					IndexRequest indexRequest = new IndexRequest(indexName).source(jsonMap);
					bulkRequest.add(indexRequest);
				}
			}
		}
		
		try {
			if(bulkRequest.numberOfActions() > 0) {
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures()) {
					log.error("Errors while indexing exporter interface qos traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		} catch (IOException e) {
			log.error("Errors while indexing exporter interface qos traffic: {}", e);
		}
	}

	@Override
	protected void writeService() {
		BulkRequest bulkRequest = new BulkRequest();
		LocalDateTime time = getGrainStartTime();
		String timeSuffix = suffixFormatter.format(time);
		String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;

		for (SmartCounter c : serviceCounters) {
			// Safe because only InterfaceServiceCounter instances reach serviceCounters.
			InterfaceServiceCounter counter = (InterfaceServiceCounter) c;
			Collection<SingleServiceCounter> traffic = counter.getServiceTraffic();
			if (!traffic.isEmpty()) {
				counted++;
				nodeSet.add(getNodeKey(c));
				for (SingleServiceCounter cc : traffic) {
					Map<String, Object> jsonMap = new HashMap<>();
					
					String exporter = ipToStringMap.get(counter.getExporter());
					if(exporter == null) {
						exporter = counter.getExporter().toString();
						ipToStringMap.put(counter.getExporter(), exporter);
					}
					
					jsonMap.put(TIME, time.format(elkTimeFormatter));
					jsonMap.put(EXPORTER, exporter);
					jsonMap.put(INTERFACE, counter.getNumber());
					// PORT receives the object returned by getService as is, not a port number
					// pulled from it as in writeConversation. How it appears in the document
					// depends on how the client serializes that type.
					jsonMap.put(PORT, cc.getService());
					jsonMap.put(BYTE_IN_SRC, cc.getSourceVolume().getBytesIn());
					jsonMap.put(BYTE_IN_DST, cc.getDestinationVolume().getBytesIn());
					jsonMap.put(BYTE_OUT_SRC, cc.getSourceVolume().getBytesOut());
					jsonMap.put(BYTE_OUT_DST, cc.getDestinationVolume().getBytesOut());
					jsonMap.put(PACK_IN_SRC, cc.getSourceVolume().getPacketsIn());
					jsonMap.put(PACK_IN_DST, cc.getDestinationVolume().getPacketsIn());
					jsonMap.put(PACK_OUT_SRC, cc.getSourceVolume().getPacketsOut());
					jsonMap.put(PACK_OUT_DST, cc.getDestinationVolume().getPacketsOut());
					jsonMap.put(FLOW_IN_SRC, cc.getSourceVolume().getFlowsIn());
					jsonMap.put(FLOW_IN_DST, cc.getDestinationVolume().getFlowsIn());
					jsonMap.put(FLOW_OUT_SRC, cc.getSourceVolume().getFlowsOut());
					jsonMap.put(FLOW_OUT_DST, cc.getDestinationVolume().getFlowsOut());

					jsonMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_SERVICE.getTagName());
					
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						jsonMap.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						jsonMap.put(GRAIN, 300);
					}
					
					jsonMap.put(TENANT_ID, 1);
					
					IndexRequest indexRequest = new IndexRequest(indexName).source(jsonMap);
					bulkRequest.add(indexRequest);
				}
			}
		}
		
		try {
			if(bulkRequest.numberOfActions() > 0) {
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures()) {
					log.error("Errors while indexing exporter interface service traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		} catch (IOException e) {
			log.error("Errors while indexing exporter interface service traffic: {}", e);
		}
	}

	@Override
	protected void writeTotal() {
		BulkRequest bulkRequest = new BulkRequest();
		LocalDateTime time = getGrainStartTime();
		String timeSuffix = suffixFormatter.format(time);
		String indexName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + timeSuffix;
		
		for (SmartCounter c : totalCounters) {
			// Safe because only InterfaceTotalCounter instances reach totalCounters.
			InterfaceTotalCounter counter = (InterfaceTotalCounter) c;
			TotalTraffic traffic = counter.getTotalTraffic();
			// Total traffic is one aggregate per interface, so hasData replaces the isEmpty check
			// and at most one document is produced per counter.
			if (traffic.hasData()) {
				counted++;
				nodeSet.add(getNodeKey(c));
				
				Map<String, Object> jsonMap = new HashMap<>();
				
				String exporter = ipToStringMap.get(counter.getExporter());
				if(exporter == null) {
					exporter = counter.getExporter().toString();
					ipToStringMap.put(counter.getExporter(), exporter);
				}
			
				jsonMap.put(TIME, time.format(elkTimeFormatter));
				jsonMap.put(EXPORTER, exporter);
				jsonMap.put(INTERFACE, counter.getNumber());
				// Direction totals and initiator/responder totals both come from the same volume
				// object, giving twelve counters in one document.
				jsonMap.put(BYTE_IN, traffic.getVolume().getBytesIn());
				jsonMap.put(BYTE_OUT, traffic.getVolume().getBytesOut());
				jsonMap.put(PACK_IN, traffic.getVolume().getPacketsIn());
				jsonMap.put(PACK_OUT, traffic.getVolume().getPacketsOut());
				jsonMap.put(FLOW_IN, traffic.getVolume().getFlowsIn());
				jsonMap.put(FLOW_OUT, traffic.getVolume().getFlowsOut());
				jsonMap.put(BYTE_INIT, traffic.getVolume().getBytesIni());
				jsonMap.put(BYTE_RESP, traffic.getVolume().getBytesRes());
				jsonMap.put(PACK_INIT, traffic.getVolume().getPacketsIni());
				jsonMap.put(PACK_RESP, traffic.getVolume().getPacketsRes());
				jsonMap.put(FLOW_INIT, traffic.getVolume().getFlowsIni());
				jsonMap.put(FLOW_RESP, traffic.getVolume().getFlowsRes());
				
				jsonMap.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_INTERFACE_TOTAL.getTagName());

				// Same grain rule as the other categories: only intervals 1 and 5 produce a GRAIN
				// field.
				if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
					jsonMap.put(GRAIN, 60);
				} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
					jsonMap.put(GRAIN, 300);
				}
				
				jsonMap.put(TENANT_ID, 1);
				
				IndexRequest indexRequest = new IndexRequest(indexName).source(jsonMap);
				bulkRequest.add(indexRequest);
			}
		}
		
		try {
			if(bulkRequest.numberOfActions() > 0) {
				// One bulk request per call covers every interface total for this grain, so a
				// single IOException drops all of them together.
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures()) {
					log.error("Errors while indexing exporter interface total traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		} catch (IOException e) {
			log.error("Errors while indexing exporter interface total traffic: {}", e);
		}		
	}

}
