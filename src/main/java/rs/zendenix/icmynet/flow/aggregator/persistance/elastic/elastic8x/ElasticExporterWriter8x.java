/*
 * Turns per-exporter flow counters into Elasticsearch documents and sends them in bulk, one bulk
 * request per traffic kind per call. addCounters first sorts incoming counters into the per-kind
 * lists held by the parent writer. Each write method then walks its list and builds one document
 * per traffic entry, or one per counter for totals. It indexes them into the grain index named
 * from the grain start time. The write methods share the exporter-string cache and add to the
 * parent's counted tally and nodeSet. addCounters has to run before the write methods for those
 * counters to be written.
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
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterAsCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterHostCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterQosCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterTotalCounter;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

/**
 * Writer for counters keyed by an exporter device; it uses the lists, formatters, field-name
 * constants and client inherited from ElasticCounterWriter8x and adds the exporter-specific
 * sorting and row layouts.
 */
public class ElasticExporterWriter8x extends ElasticCounterWriter8x {

	private static final Logger log = LogManager.getLogger(ElasticExporterWriter8x.class);

	// Caches the string form of each exporter address
	private Map<IPAddress, String> ipToStringMap = new HashMap<>();

	/**
	 * Routes each counter by its concrete exporter type into the matching inherited list. A
	 * counter of any other SmartCounter type matches no branch and is dropped without notice.
	 * Duplicates are kept, so a counter passed twice is written twice, and a null list fails in
	 * the loop.
	 */
	@Override
	public void addCounters(List<SmartCounter> counters) {
		for (SmartCounter counter : counters) {
			if (counter instanceof ExporterAsCounter as) {
				asCounters.add(as);
			} else if (counter instanceof ExporterConversationCounter conversation) {
				conversationCounters.add(conversation);
			} else if (counter instanceof ExporterHostCounter host) {
				hostCounters.add(host);
			} else if (counter instanceof ExporterProtocolCounter protocol) {
				protocolCounters.add(protocol);
			} else if (counter instanceof ExporterQosCounter tos) {
				qosCounters.add(tos);
			} else if (counter instanceof ExporterServiceCounter service) {
				serviceCounters.add(service);
			} else if (counter instanceof ExporterTotalCounter total) {
				totalCounters.add(total);
			}
		}
	}

	/**
	 * Sends one document per AS entry of each exporter counter; an exporter with no AS entries
	 * adds nothing to the request and is not counted.
	 */
	@Override
	protected void writeAs() {
		// One builder collects every document of this call, so all AS rows for all exporters go
		// out in a single bulk request.
		BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
		// The grain start is read once here, so every row of this call gets the same timestamp and
		// lands in the same index.
		LocalDateTime time = getGrainStartTime();

		String suffix = suffixFormatter.format(time);
		// The index name is the shared grain index base plus a suffix formatted from the grain
		// start. Every write method in this class targets this same index, and the INDEX_TAG field
		// is what tells the row kinds apart.
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
		boolean hasOperations = false;

		for (SmartCounter asCounterObj : asCounters) {
			// The cast relies on asCounters holding only ExporterAsCounter objects, which is what
			// addCounters puts there; any other type in the list throws ClassCastException here,
			// outside the try block.
			ExporterAsCounter as = (ExporterAsCounter) asCounterObj;
			Collection<SingleAsCounter> asTraffic = as.getAsTraffic();

			if (!asTraffic.isEmpty()) {
				// counted goes up once per exporter counter that has traffic, not once per
				// document; a counter with three AS entries adds 1 here but three rows to the
				// request.
				counted++;
				// Records in the parent's nodeSet the node key of each counter that produced rows,
				// before the request is sent.
				nodeSet.add(getNodeKey(asCounterObj));
				hasOperations = true;

				for (SingleAsCounter asMetrics : asTraffic) {
					Map<String, Object> row = new HashMap<>();
					// The exporter address text comes from the cache and is built with toString
					// only on a miss. Later rows for the same exporter, in this or any other write
					// method, reuse the stored string. The lookup depends on IPAddress equality
					// and hashing, and entries are not removed here.
					String exporterToString = ipToStringMap.get(as.getExporter());

					if (exporterToString == null) {
						exporterToString = as.getExporter().toString();
						ipToStringMap.put(as.getExporter(), exporterToString);
					}

					// The time is formatted again for every row, but the result is the same string
					// throughout the call because time does not change.
					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					row.put(AS, asMetrics.getAsNumber());
					row.put(BYTE_SRC, asMetrics.getSourceVolume().getBytesOut());
					row.put(BYTE_DST, asMetrics.getDestinationVolume().getBytesOut());
					row.put(PACK_SRC, asMetrics.getSourceVolume().getPacketsOut());
					row.put(PACK_DST, asMetrics.getDestinationVolume().getPacketsOut());
					row.put(FLOW_SRC, asMetrics.getSourceVolume().getFlowsOut());
					row.put(FLOW_DST, asMetrics.getDestinationVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_AS.getTagName());
					// GRAIN is the aggregation interval times 60: an interval of 1 gives 60 and 5
					// gives 300. Any other interval matches neither branch, and the row is sent
					// without a GRAIN field. The provider is asked again for each row and each
					// branch.
					if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						row.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						row.put(GRAIN, 300);
					}
					// Every row is tagged with tenant 1.
					row.put(TENANT_ID, 1);

					// A fresh row map is made for each entry because each operation keeps the map
					// it is given until the request is built and sent. Reusing one map would make
					// every operation refer to the last values written.
					bulkBuilder.operations(op -> op
							.index(idx -> idx
									.index(tableName)
									.document(row)
							)
					);
				}
			}
		}

		try {
			// hasOperations is set only when some counter had traffic, so a call with no data
			// neither builds nor sends a request.
			if (hasOperations) {
				BulkRequest bulkRequest = bulkBuilder.build();

				// With hasOperations set, at least one operation was added, so this check holds
				// whenever it is reached.
				if (!bulkRequest.operations().isEmpty()) {
					BulkResponse result = client.bulk(bulkRequest);

					// A bulk call can succeed as a whole while single items fail. Such failures
					// get only a generic warning; which documents failed is not reported and none
					// are resent.
					if (result.errors()) {
						log.warn("Some bulk operations failed");
					}
				}
			}
		} catch (IOException e) {
			// An IOException from the client is logged and not rethrown, so the caller carries on
			// and this call's AS rows are not resent. counted and nodeSet have already been
			// updated by this point.
			log.error("Errors while indexing exporter device as traffic: {}", e);
		}
	}

	/**
	 * Same flow as writeAs with conversation entries as rows. What differs is the address pair,
	 * the protocol and service fields, and the initiator/responder counters.
	 */
	@Override
	protected void writeConversation() {
		BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
		LocalDateTime time = getGrainStartTime();

		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
		boolean hasOperations = false;

		for (SmartCounter conversationCounterObj : conversationCounters) {
			ExporterConversationCounter conv = (ExporterConversationCounter) conversationCounterObj;
			Collection<SingleConversationCounter> convTraffic = conv.getConversationTraffic();

			if (!convTraffic.isEmpty()) {
				counted++;
				nodeSet.add(getNodeKey(conversationCounterObj));
				hasOperations = true;

				for (SingleConversationCounter convCounter : convTraffic) {
					Map<String, Object> row = new HashMap<>();
					String exporterToString = ipToStringMap.get(conv.getExporter());

					if (exporterToString == null) {
						exporterToString = conv.getExporter().toString();
						ipToStringMap.put(conv.getExporter(), exporterToString);
					}

					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// Both endpoint addresses are stored as text, in the order the conversation
					// counter gives them.
					row.put(SOURCE, convCounter.getFirstAddress().toString());
					row.put(DESTINATION, convCounter.getSecondAddress().toString());
					// The service field takes the port of the first service port only. The list
					// needs at least one entry, since get(0) on an empty list throws before
					// anything is sent, and that exception is not caught by the IOException
					// handler.
					row.put(SERVICE, convCounter.getService().getServicePorts().get(0).getPort());
					row.put(BYTE_SRC, convCounter.getSourceVolume().getBytesOut());
					row.put(BYTE_DST, convCounter.getDestinationVolume().getBytesOut());
					row.put(PACK_SRC, convCounter.getSourceVolume().getPacketsOut());
					row.put(PACK_DST, convCounter.getDestinationVolume().getPacketsOut());
					row.put(FLOW_SRC, convCounter.getSourceVolume().getFlowsOut());
					row.put(FLOW_DST, convCounter.getDestinationVolume().getFlowsOut());
					row.put(PROTOCOL, convCounter.getProtocol().getProtocolNumber());
					// Whether the source side started the conversation is stored as a flag next to
					// the address pair.
					row.put(IS_SOURCE_INITIATOR, convCounter.isSourceInitiator());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_CONVERSATION.getTagName());
					// Conversation rows carry two splits of the same traffic. Source/destination
					// counts come from the two direction volumes above, and initiator/responder
					// counts come from the separate init-resp volume.
					row.put(BYTE_INIT, convCounter.getVolumeInitResp().getBytesIni());
					row.put(BYTE_RESP, convCounter.getVolumeInitResp().getBytesRes());
					row.put(PACK_INIT, convCounter.getVolumeInitResp().getPacketsIni());
					row.put(PACK_RESP, convCounter.getVolumeInitResp().getPacketsRes());
					row.put(FLOW_INIT, convCounter.getVolumeInitResp().getFlowsIni());
					row.put(FLOW_RESP, convCounter.getVolumeInitResp().getFlowsRes());
					if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						row.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);

					bulkBuilder.operations(op -> op
							.index(idx -> idx
									.index(tableName)
									.document(row)
							)
					);
				}
			}
		}

		try {
			// The send step is the same as in writeAs: no request without rows, a warning only for
			// item failures, and an IOException logged and swallowed.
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
			log.error("Errors while indexing exporter device conversation traffic: {}", e);
		}
	}

	/**
	 * Same flow as writeAs, with one row per host address seen by the exporter.
	 */
	@Override
	protected void writeHost() {
		BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
		LocalDateTime time = getGrainStartTime();

		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
		boolean hasOperations = false;

		for (SmartCounter hostCounterObj : hostCounters) {
			ExporterHostCounter host = (ExporterHostCounter) hostCounterObj;
			Collection<SingleHostCounter> hostTraffic = host.getHostTraffic();

			if (!hostTraffic.isEmpty()) {
				counted++;
				nodeSet.add(getNodeKey(hostCounterObj));
				hasOperations = true;

				for (SingleHostCounter hostMetrics : hostTraffic) {
					Map<String, Object> row = new HashMap<>();
					String exporterToString = ipToStringMap.get(host.getExporter());

					if (exporterToString == null) {
						exporterToString = host.getExporter().toString();
						ipToStringMap.put(host.getExporter(), exporterToString);
					}

					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// The host address is converted with toString for every row; unlike the
					// exporter, it does not go through the cache.
					row.put(HOST, hostMetrics.getHostAddress().toString());
					row.put(BYTE_SRC, hostMetrics.getSourceVolume().getBytesOut());

					row.put(BYTE_DST, hostMetrics.getDestinationVolume().getBytesOut());
					row.put(PACK_SRC, hostMetrics.getSourceVolume().getPacketsOut());
					row.put(PACK_DST, hostMetrics.getDestinationVolume().getPacketsOut());
					row.put(FLOW_SRC, hostMetrics.getSourceVolume().getFlowsOut());
					row.put(FLOW_DST, hostMetrics.getDestinationVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_HOST.getTagName());
					if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						row.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);

					bulkBuilder.operations(op -> op
							.index(idx -> idx
									.index(tableName)
									.document(row)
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
			log.error("Errors while indexing exporter device host traffic: {}", e);
		}
	}

	/**
	 * Same flow as writeAs, with one row per protocol number.
	 */
	@Override
	protected void writeProtocol() {
		BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
		LocalDateTime time = getGrainStartTime();

		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
		boolean hasOperations = false;

		for (SmartCounter protocolCounterObj : protocolCounters) {
			ExporterProtocolCounter protocol = (ExporterProtocolCounter) protocolCounterObj;
			Collection<SingleProtocolCounter> protocolTraffic = protocol.getProtocolTraffic();

			if (!protocolTraffic.isEmpty()) {
				counted++;
				nodeSet.add(getNodeKey(protocolCounterObj));
				hasOperations = true;

				for (SingleProtocolCounter protocolMetrics : protocolTraffic) {
					Map<String, Object> row = new HashMap<>();
					String exporterToString = ipToStringMap.get(protocol.getExporter());

					if (exporterToString == null) {
						exporterToString = protocol.getExporter().toString();
						ipToStringMap.put(protocol.getExporter(), exporterToString);
					}

					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// Protocol, QoS and total rows hold one volume rather than a
					// source/destination pair, so they use the plain BYTE, PACK and FLOW fields.
					row.put(PROTOCOL, protocolMetrics.getProtocolNumber());
					row.put(BYTE, protocolMetrics.getVolume().getBytesOut());
					row.put(PACK, protocolMetrics.getVolume().getPacketsOut());
					row.put(FLOW, protocolMetrics.getVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_PROTOCOL.getTagName());
					if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						row.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);

					bulkBuilder.operations(op -> op
							.index(idx -> idx
									.index(tableName)
									.document(row)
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
			log.error("Errors while indexing exporter device protocol traffic: {}", e);
		}
	}

	/**
	 * Same flow as writeAs, with one row per ToS entry, written under the QoS index tag.
	 */
	@Override
	protected void writeQos() {
		BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
		LocalDateTime time = getGrainStartTime();

		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
		boolean hasOperations = false;

		for (SmartCounter qosCounterObj : qosCounters) {
			ExporterQosCounter qos = (ExporterQosCounter) qosCounterObj;
			Collection<SingleTosCounter> qosTraffic = qos.getQosTraffic();

			if (!qosTraffic.isEmpty()) {
				counted++;
				nodeSet.add(getNodeKey(qosCounterObj));
				hasOperations = true;

				for (SingleTosCounter tosMetrics : qosTraffic) {
					Map<String, Object> row = new HashMap<>();
					String exporterToString = ipToStringMap.get(qos.getExporter());

					if (exporterToString == null) {
						exporterToString = qos.getExporter().toString();
						ipToStringMap.put(qos.getExporter(), exporterToString);
					}

					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// Each ToS entry becomes one row keyed by its ToS number, with the entry's
					// single volume.
					row.put(TOS, tosMetrics.getTosNumber());
					row.put(BYTE, tosMetrics.getVolume().getBytesOut());
					row.put(PACK, tosMetrics.getVolume().getPacketsOut());
					row.put(FLOW, tosMetrics.getVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_QOS.getTagName());
					if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						row.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);

					bulkBuilder.operations(op -> op
							.index(idx -> idx
									.index(tableName)
									.document(row)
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
			log.error("Errors while indexing exporter device qos traffic: {}", e);
		}
	}

	/**
	 * Same flow as writeAs, with one row per service entry.
	 */
	@Override
	protected void writeService() {
		BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
		LocalDateTime time = getGrainStartTime();

		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
		boolean hasOperations = false;

		for (SmartCounter serviceCounterObj : serviceCounters) {
			ExporterServiceCounter service = (ExporterServiceCounter) serviceCounterObj;
			Collection<SingleServiceCounter> serviceTraffic = service.getServiceTraffic();

			if (!serviceTraffic.isEmpty()) {
				counted++;
				nodeSet.add(getNodeKey(serviceCounterObj));
				hasOperations = true;

				for (SingleServiceCounter serviceMetrics : serviceTraffic) {
					Map<String, Object> row = new HashMap<>();
					String exporterToString = ipToStringMap.get(service.getExporter());

					if (exporterToString == null) {
						exporterToString = service.getExporter().toString();
						ipToStringMap.put(service.getExporter(), exporterToString);
					}

					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// The service value goes into the PORT field as getService returns it.
					// Conversation rows, by contrast, pull a port number out of a service object.
					row.put(PORT, serviceMetrics.getService());
					row.put(BYTE_SRC, serviceMetrics.getSourceVolume().getBytesOut());
					row.put(BYTE_DST, serviceMetrics.getDestinationVolume().getBytesOut());
					row.put(PACK_SRC, serviceMetrics.getSourceVolume().getPacketsOut());
					row.put(PACK_DST, serviceMetrics.getDestinationVolume().getPacketsOut());
					row.put(FLOW_SRC, serviceMetrics.getSourceVolume().getFlowsOut());
					row.put(FLOW_DST, serviceMetrics.getDestinationVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_SERVICE.getTagName());
					if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
						row.put(GRAIN, 60);
					} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);

					bulkBuilder.operations(op -> op
							.index(idx -> idx
									.index(tableName)
									.document(row)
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
			log.error("Errors while indexing exporter device service traffic: {}", e);
		}
	}

	/**
	 * Writes one document per exporter rather than one per entry, since a total counter holds a
	 * single traffic summary.
	 */
	@Override
	protected void writeTotal() {
		BulkRequest.Builder bulkBuilder = new BulkRequest.Builder();
		LocalDateTime time = getGrainStartTime();

		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
		boolean hasOperations = false;

		for (SmartCounter totalCounterObj : totalCounters) {
			ExporterTotalCounter total = (ExporterTotalCounter) totalCounterObj;
			TotalTraffic totalTraffic = total.getTotalTraffic();

			// Totals use hasData instead of an empty-collection check. Each counter yields exactly
			// one row, so counted and the number of documents grow together here.
			if (totalTraffic.hasData()) {
				counted++;
				nodeSet.add(getNodeKey(totalCounterObj));
				hasOperations = true;

				// The row map sits directly under the counter check because there is no inner
				// loop; it is still made per counter for the same reason as in writeAs.
				Map<String, Object> row = new HashMap<>();
				String exporterToString = ipToStringMap.get(total.getExporter());

				if (exporterToString == null) {
					exporterToString = total.getExporter().toString();
					ipToStringMap.put(total.getExporter(), exporterToString);
				}

				row.put(TIME, time.format(elkTimeFormatter));
				row.put(EXPORTER, exporterToString);
				row.put(BYTE, totalTraffic.getVolume().getBytesOut());
				row.put(PACK, totalTraffic.getVolume().getPacketsOut());
				row.put(FLOW, totalTraffic.getVolume().getFlowsOut());
				// The same volume object supplies both the out totals and the initiator/responder
				// split, so all nine counts in a total row come from one source.
				row.put(BYTE_INIT, totalTraffic.getVolume().getBytesIni());
				row.put(PACK_INIT, totalTraffic.getVolume().getPacketsIni());
				row.put(FLOW_INIT, totalTraffic.getVolume().getFlowsIni());
				row.put(BYTE_RESP, totalTraffic.getVolume().getBytesRes());
				row.put(PACK_RESP, totalTraffic.getVolume().getPacketsRes());
				row.put(FLOW_RESP, totalTraffic.getVolume().getFlowsRes());
				row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_TOTAL.getTagName());
				if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
					row.put(GRAIN, 60);
				} else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
					row.put(GRAIN, 300);
				}
				row.put(TENANT_ID, 1);

				bulkBuilder.operations(op -> op
						.index(idx -> idx
								.index(tableName)
								.document(row)
						)
				);
			}
		}

		// As in the other write methods, totals already counted above stay counted even if this
		// send fails with an IOException.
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
			log.error("Errors while indexing exporter device total traffic: {}", e);
		}
	}
}
