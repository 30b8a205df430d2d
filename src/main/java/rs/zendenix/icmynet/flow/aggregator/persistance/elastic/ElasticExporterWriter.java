/*
 * Sorts exporter-device traffic counters into per-type lists and writes each type's traffic for
 * the current grain to Elasticsearch as bulk-indexed documents. addCounters fills the lists. Each
 * of the seven write methods then reads the grain start time once and builds one index name from
 * the grain index plus a time suffix. It turns each counter that has data into documents (one per
 * traffic element, or one per counter for totals) and sends them in a single bulk call.
 * ipToStringMap caches exporter address strings across all write methods and calls, and bulk
 * failures are logged rather than thrown.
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
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterAsCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterHostCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterQosCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterTotalCounter;
import rs.zendenix.icmynet.model.mapping.ServicePort;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

/**
 * @desc Implementation of Counter writer specific for Exporter Devices
 */
public class ElasticExporterWriter extends ElasticCounterWriter
{
	/** logger. */
	private final static Logger log = LogManager.getLogger(ElasticExporterWriter.class);

	/** Map for address to string conversion. */
	private Map<IPAddress, String> ipToStringMap = new HashMap<IPAddress, String>();

	/**
	 * Add exporter counters to appropriate local lists 
	 * @param counters
	 */
	public void addCounters(List<SmartCounter> counters)
	{
		// Counters matching none of the seven types, including null entries (instanceof is false
		// for null), are dropped silently. Because the branches use else-if, a counter that is an
		// instance of several of these types lands only in the first matching list. The lists are
		// not cleared here, so repeated calls append.
		for(SmartCounter smartCounter: counters)
		{
			// separate each type to different list
			if (smartCounter instanceof ExporterAsCounter)
			{
				asCounters.add(smartCounter);
			}
			else if (smartCounter instanceof ExporterConversationCounter)
			{
				conversationCounters.add(smartCounter);
			}
			else if (smartCounter instanceof ExporterHostCounter)
			{
				hostCounters.add(smartCounter);
			}
			else if (smartCounter instanceof ExporterProtocolCounter)
			{
				protocolCounters.add(smartCounter);
			}
			else if (smartCounter instanceof ExporterQosCounter)
			{
				qosCounters.add(smartCounter);
			}
			else if (smartCounter instanceof ExporterServiceCounter)
			{
				serviceCounters.add(smartCounter);
			}
			else if (smartCounter instanceof ExporterTotalCounter)
			{
				totalCounters.add(smartCounter);
			}
		}
	}
	
	
	/**
	 * Indexing stored exporter device AS traffic
	 */
	@Override
	protected void writeAs()
	{
		// A fresh request per call keeps this type's documents apart from the other write methods.
		// It is sent only if at least one document was added.
		BulkRequest bulkRequest = new BulkRequest();			

		// calculate grain start time once
		LocalDateTime time = getGrainStartTime();

		// create final index name with the grain time suffix appended
		String suffix = suffixFormatter.format(time);
		// All seven write methods build the same index name for a given grain time, so documents
		// of every type share one index and are told apart by their INDEX_TAG value.
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
		
		for(SmartCounter smartCounter: asCounters)
		{
			// The cast relies on addCounters having put only ExporterAsCounter objects into
			// asCounters. Any other object added to that list would throw ClassCastException here.
			ExporterAsCounter asCounter = (ExporterAsCounter) smartCounter;
			Collection<SingleAsCounter> traffic = asCounter.getAsTraffic();
			// A counter with no AS entries produces no documents and is neither counted nor
			// recorded in nodeSet.
			if(!traffic.isEmpty())
			{
				// counted rises once per counter, not per document. For example, a counter with
				// three AS entries adds 1 to counted and 3 documents to the bulk request.
				counted++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleAsCounter as : traffic)
				{
					// Map of properties
					HashMap<String, Object> row = new HashMap<String, Object>();
					
					// first check is string of exporter aready in map?
					String exporterToString = ipToStringMap.get(asCounter.getExporter());
					// if not store it for next occurence
					if(exporterToString == null)
					{
						// toString runs only the first time an exporter is seen. ipToStringMap
						// persists across every write method and every call, so later documents
						// for the same exporter reuse the cached string. The map is never cleared
						// here and grows with the number of distinct exporters.
						exporterToString = asCounter.getExporter().toString();
						ipToStringMap.put(asCounter.getExporter(), exporterToString);
					}
					
					// Every document in this call gets the same timestamp: the grain start time,
					// not the time of the individual flows.
					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					row.put(AS, as.getAsNumber());
					// The source side reads the "out" counts of getSourceVolume and the
					// destination side reads the "out" counts of getDestinationVolume. Packets and
					// flows follow the same pairing.
					row.put(BYTE_SRC, as.getSourceVolume().getBytesOut());
					row.put(BYTE_DST, as.getDestinationVolume().getBytesOut());
					row.put(PACK_SRC, as.getSourceVolume().getPacketsOut());
					row.put(PACK_DST, as.getDestinationVolume().getPacketsOut());
					row.put(FLOW_SRC, as.getSourceVolume().getFlowsOut());
					row.put(FLOW_DST, as.getDestinationVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_AS.getTagName());
					// GRAIN holds the grain length in seconds, taken from the aggregation interval
					// read as minutes: 1 gives 60 and 5 gives 300. Any other interval value leaves
					// GRAIN out of the document. The provider is queried for each document.
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
					{
						row.put(GRAIN, 60);
					}
					else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
					{
						row.put(GRAIN, 300);
					}
					// The tenant id is fixed at 1 for every document this class writes.
					row.put(TENANT_ID, 1);
					// No document id is set, so Elasticsearch generates one. Running the write
					// twice for the same grain therefore adds duplicate documents rather than
					// replacing them.
					IndexRequest indexRequest = new IndexRequest(tableName).source(row);
					bulkRequest.add(indexRequest);			
				}
			}
		}
		
		try
		{
			// An empty request is not sent, since the Elasticsearch client rejects a bulk request
			// that has no actions.
			if(bulkRequest.numberOfActions()>0)
			{
				// index all objects in 1 call (more efficient than separate call per one doc)
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				// hasFailures is true when at least one item failed. Items that succeeded stay
				// indexed, and the method returns normally either way.
				if(bulkResponse.hasFailures())
				{
					log.error("Errors while indexing exporter device as traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		}
		catch (IOException e)
		{
			// A transport IOException is logged and swallowed, so callers do not learn that none
			// of this type's documents were written.
			log.error("Errors while indexing exporter device as traffic: {}", e);
		}
	}
	
	
	/**
	 * Indexing stored exporter device conversation traffic
	 */
	@Override
	protected void writeConversation()
	{
		BulkRequest bulkRequest = new BulkRequest();			

		// calculate grain start time once
		LocalDateTime time = getGrainStartTime();

		// create final index name with the grain time suffix appended
		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
	
		for(SmartCounter smartCounter: conversationCounters)
		{
			// Same cast contract as the AS path: only ExporterConversationCounter objects may be
			// in conversationCounters.
			ExporterConversationCounter conversationCounter = (ExporterConversationCounter) smartCounter;
			Collection<SingleConversationCounter> traffic = conversationCounter.getConversationTraffic();
			// Empty conversation collections skip both the counted increment and the nodeSet
			// entry, exactly as in the AS path.
			if(!traffic.isEmpty())
			{
				counted++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleConversationCounter conversation : traffic)
				{
					// Map of properties
					HashMap<String, Object> row = new HashMap<String, Object>();
					
					// first check is string of exporter aready in map?
					String exporterToString = ipToStringMap.get(conversationCounter.getExporter());
					// if not store it for next occurence
					if(exporterToString == null)
					{
						exporterToString = conversationCounter.getExporter().toString();
						ipToStringMap.put(conversationCounter.getExporter(), exporterToString);
					}
					
					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// The first and second addresses of the conversation become SOURCE and
					// DESTINATION, stored as strings through toString.
					row.put(SOURCE, conversation.getFirstAddress().toString());
					row.put(DESTINATION, conversation.getSecondAddress().toString());
					// Only the port of the first ServicePort is stored, so a service with several
					// ports keeps just the first. An empty port list would throw
					// IndexOutOfBoundsException and abort the whole write.
					row.put(SERVICE, conversation.getService().getServicePorts().get(0).getPort());
					row.put(BYTE_SRC, conversation.getSourceVolume().getBytesOut());
					row.put(BYTE_DST, conversation.getDestinationVolume().getBytesOut());
					row.put(PACK_SRC, conversation.getSourceVolume().getPacketsOut());
					row.put(PACK_DST, conversation.getDestinationVolume().getPacketsOut());
					row.put(FLOW_SRC, conversation.getSourceVolume().getFlowsOut());
					row.put(FLOW_DST, conversation.getDestinationVolume().getFlowsOut());
					row.put(PROTOCOL, conversation.getProtocol().getProtocolNumber());
					// IS_SOURCE_INITIATOR records whether the first address opened the
					// conversation, so readers can match the source/destination fields to the
					// initiator/responder fields below.
					row.put(IS_SOURCE_INITIATOR, conversation.isSourceInitiator());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_CONVERSATION.getTagName());
					// Besides the source/destination split, conversation documents carry an
					// initiator/responder split from getVolumeInitResp. This gives byte, packet
					// and flow counts in both framings for the same traffic.
					row.put(BYTE_INIT, conversation.getVolumeInitResp().getBytesIni());
					row.put(BYTE_RESP, conversation.getVolumeInitResp().getBytesRes());
					row.put(PACK_INIT, conversation.getVolumeInitResp().getPacketsIni());
					row.put(PACK_RESP, conversation.getVolumeInitResp().getPacketsRes());
					row.put(FLOW_INIT, conversation.getVolumeInitResp().getFlowsIni());
					row.put(FLOW_RESP, conversation.getVolumeInitResp().getFlowsRes());
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
					{
						row.put(GRAIN, 60);
					}
					else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
					{
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);
					IndexRequest indexRequest = new IndexRequest(tableName).source(row);
					bulkRequest.add(indexRequest);			
				}
			}
		}
		
		try
		{
			if(bulkRequest.numberOfActions()>0)
			{
				// index all objects in 1 call (more efficient than separate call per one doc)
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures())
				{
					log.error("Errors while indexing exporter device conversation traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		}
		catch (IOException e)
		{
			log.error("Errors while indexing exporter device conversation traffic: {}", e);
		}
	}

	/**
	 * Indexing stored exporter device host traffic
	 */
	@Override
	protected void writeHost()
	{
		BulkRequest bulkRequest = new BulkRequest();			

		// calculate grain start time once
		LocalDateTime time = getGrainStartTime();

		// create final index name with the grain time suffix appended
		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
	
		for(SmartCounter smartCounter: hostCounters)
		{
			// Same cast contract: only ExporterHostCounter objects may be in hostCounters.
			ExporterHostCounter hostCounter = (ExporterHostCounter) smartCounter;
			Collection<SingleHostCounter> traffic = hostCounter.getHostTraffic();
			// A host counter with no entries produces no documents and is not counted.
			if(!traffic.isEmpty())
			{
				counted++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleHostCounter host : traffic)
				{
					// Map of properties
					HashMap<String, Object> row = new HashMap<String, Object>();
					
					// first check is string of exporter aready in map?
					String exporterToString = ipToStringMap.get(hostCounter.getExporter());
					// if not store it for next occurence
					if(exporterToString == null)
					{
						exporterToString = hostCounter.getExporter().toString();
						ipToStringMap.put(hostCounter.getExporter(), exporterToString);
					}
					
					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// Each host document is keyed by exporter plus the host address string, with
					// the address's traffic split into source and destination volumes.
					row.put(HOST, host.getHostAddress().toString());
					row.put(BYTE_SRC, host.getSourceVolume().getBytesOut());
					row.put(BYTE_DST, host.getDestinationVolume().getBytesOut());
					row.put(PACK_SRC, host.getSourceVolume().getPacketsOut());
					row.put(PACK_DST, host.getDestinationVolume().getPacketsOut());
					row.put(FLOW_SRC, host.getSourceVolume().getFlowsOut());
					row.put(FLOW_DST, host.getDestinationVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_HOST.getTagName());
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
					{
						row.put(GRAIN, 60);
					}
					else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
					{
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);
					IndexRequest indexRequest = new IndexRequest(tableName).source(row);
					bulkRequest.add(indexRequest);			
				}
			}
		}
		
		try
		{
			if(bulkRequest.numberOfActions()>0)
			{
				// index all objects in 1 call (more efficient than separate call per one doc)
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures())
				{
					log.error("Errors while indexing exporter device host traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		}
		catch (IOException e)
		{
			log.error("Errors while indexing exporter device host traffic: {}", e);
		}
		
	}

	/**
	 * Indexing stored exporter device protocol traffic
	 */
	@Override
	protected void writeProtocol()
	{
		BulkRequest bulkRequest = new BulkRequest();			

		// calculate grain start time once
		LocalDateTime time = getGrainStartTime();

		// create final index name with the grain time suffix appended
		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;

		for(SmartCounter smartCounter: protocolCounters)
		{
			// Same cast contract: only ExporterProtocolCounter objects may be in protocolCounters.
			ExporterProtocolCounter protocolCounter = (ExporterProtocolCounter) smartCounter;
			Collection<SingleProtocolCounter> traffic = protocolCounter.getProtocolTraffic();
			if(!traffic.isEmpty())
			{
				counted++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleProtocolCounter protocol : traffic)
				{
					// Map of properties
					HashMap<String, Object> row = new HashMap<String, Object>();
					
					// first check is string of exporter aready in map?
					String exporterToString = ipToStringMap.get(protocolCounter.getExporter());
					// if not store it for next occurence
					if(exporterToString == null)
					{
						exporterToString = protocolCounter.getExporter().toString();
						ipToStringMap.put(protocolCounter.getExporter(), exporterToString);
					}
					
					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// Protocol elements carry a single volume rather than a source/destination
					// pair, so their counts go under BYTE, PACK and FLOW instead of the _SRC/_DST
					// keys.
					row.put(PROTOCOL, protocol.getProtocolNumber());
					row.put(BYTE, protocol.getVolume().getBytesOut());
					row.put(PACK, protocol.getVolume().getPacketsOut());
					row.put(FLOW, protocol.getVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_PROTOCOL.getTagName());
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
					{
						row.put(GRAIN, 60);
					}
					else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
					{
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);
					IndexRequest indexRequest = new IndexRequest(tableName).source(row);
					bulkRequest.add(indexRequest);			
				}
			}
		}
		
		try
		{
			if(bulkRequest.numberOfActions()>0)
			{
				// index all objects in 1 call (more efficient than separate call per one doc)
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures())
				{
					log.error("Errors while indexing exporter device protocol traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		}
		catch (IOException e)
		{
			log.error("Errors while indexing exporter device protocol traffic: {}", e);
		}
	}

	/**
	 * Indexing stored exporter device QOS traffic
	 */
	@Override
	protected void writeQos()
	{
		BulkRequest bulkRequest = new BulkRequest();			

		// calculate grain start time once
		LocalDateTime time = getGrainStartTime();

		// create final index name with the grain time suffix appended
		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;
	
		for(SmartCounter smartCounter: qosCounters)
		{
			// Same cast contract: only ExporterQosCounter objects may be in qosCounters.
			ExporterQosCounter qosCounter = (ExporterQosCounter) smartCounter;
			// QoS traffic is held as SingleTosCounter elements, one per TOS value seen for this
			// exporter.
			Collection<SingleTosCounter> traffic = qosCounter.getQosTraffic();
			if(!traffic.isEmpty())
			{
				counted++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleTosCounter tos : traffic)
				{
					// Map of properties
					HashMap<String, Object> row = new HashMap<String, Object>();
					
					// first check is string of exporter aready in map?
					String exporterToString = ipToStringMap.get(qosCounter.getExporter());
					// if not store it for next occurence
					if(exporterToString == null)
					{
						exporterToString = qosCounter.getExporter().toString();
						ipToStringMap.put(qosCounter.getExporter(), exporterToString);
					}
					
					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// The document is keyed by the TOS number and, as with protocols, uses the
					// single-volume BYTE, PACK and FLOW keys.
					row.put(TOS, tos.getTosNumber());
					row.put(BYTE, tos.getVolume().getBytesOut());
					row.put(PACK, tos.getVolume().getPacketsOut());
					row.put(FLOW, tos.getVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_QOS.getTagName());
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
					{
						row.put(GRAIN, 60);
					}
					else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
					{
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);
					IndexRequest indexRequest = new IndexRequest(tableName).source(row);
					bulkRequest.add(indexRequest);			
				}
			}
		}
		
		try
		{
			if(bulkRequest.numberOfActions()>0)
			{
				// index all objects in 1 call (more efficient than separate call per one doc)
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures())
				{
					log.error("Errors while indexing exporter device qos traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		}
		catch (IOException e)
		{
			log.error("Errors while indexing exporter device qos traffic: {}", e);
		}
	}


	/**
	 * Indexing stored exporter service traffic
	 */
	@Override
	protected void writeService()
	{
		BulkRequest bulkRequest = new BulkRequest();			

		// calculate grain start time once
		LocalDateTime time = getGrainStartTime();
		
		// create final index name with the grain time suffix appended
		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;

		for(SmartCounter smartCounter: serviceCounters)
		{
			// Same cast contract: only ExporterServiceCounter objects may be in serviceCounters.
			ExporterServiceCounter serviceCounter = (ExporterServiceCounter) smartCounter;
			Collection<SingleServiceCounter> traffic = serviceCounter.getServiceTraffic();
			if(!traffic.isEmpty())
			{
				counted++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleServiceCounter service : traffic)
				{
					// Map of properties
					HashMap<String, Object> row = new HashMap<String, Object>();
					
					// first check is string of exporter aready in map?
					String exporterToString = ipToStringMap.get(serviceCounter.getExporter());
					// if not store it for next occurence
					if(exporterToString == null)
					{
						exporterToString = serviceCounter.getExporter().toString();
						ipToStringMap.put(serviceCounter.getExporter(), exporterToString);
					}
					
					row.put(TIME, time.format(elkTimeFormatter));
					row.put(EXPORTER, exporterToString);
					// PORT takes the value of getService directly. Conversation documents instead
					// take the port number from the service's first ServicePort.
					row.put(PORT, service.getService());
					row.put(BYTE_SRC, service.getSourceVolume().getBytesOut());
					row.put(BYTE_DST, service.getDestinationVolume().getBytesOut());
					row.put(PACK_SRC, service.getSourceVolume().getPacketsOut());
					row.put(PACK_DST, service.getDestinationVolume().getPacketsOut());
					row.put(FLOW_SRC, service.getSourceVolume().getFlowsOut());
					row.put(FLOW_DST, service.getDestinationVolume().getFlowsOut());
					row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_SERVICE.getTagName());
					if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
					{
						row.put(GRAIN, 60);
					}
					else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
					{
						row.put(GRAIN, 300);
					}
					row.put(TENANT_ID, 1);
					IndexRequest indexRequest = new IndexRequest(tableName).source(row);
					bulkRequest.add(indexRequest);			
				}
			}
		}
		
		try
		{
			if(bulkRequest.numberOfActions()>0)
			{
				// index all objects in 1 call (more efficient than separate call per one doc)
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures())
				{
					log.error("Errors while indexing exporter device service traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		}
		catch (IOException e)
		{
			log.error("Errors while indexing exporter device service traffic: {}", e);
		}
		
	}

	
	/**
	 * Indexing stored exporter device total traffic
	 */
	@Override
	protected void writeTotal()
	{
		BulkRequest bulkRequest = new BulkRequest();			

		// calculate grain start time once
		LocalDateTime time = getGrainStartTime();
		
		// create final index name with the grain time suffix appended
		String suffix = suffixFormatter.format(time);
		String tableName = ElasticGrainIndices.NETFLOW_G1_1.getIndexName() + suffix;

		for(SmartCounter smartCounter: totalCounters)
		{
			// Same cast contract: only ExporterTotalCounter objects may be in totalCounters.
			ExporterTotalCounter totalCounter = (ExporterTotalCounter) smartCounter;
			TotalTraffic traffic = totalCounter.getTotalTraffic();
			// Totals are one TotalTraffic per counter, so emptiness is tested with hasData rather
			// than isEmpty. A counter without data writes nothing and is not counted.
			if(traffic.hasData())
			{
				// Totals produce exactly one document per counter with data, so here counted
				// equals the number of documents added.
				counted++;
				nodeSet.add(getNodeKey(smartCounter));

				// Map of properties
				HashMap<String, Object> row = new HashMap<String, Object>();
				
				// first check is string of exporter aready in map?
				String exporterToString = ipToStringMap.get(totalCounter.getExporter());
				// if not store it for next occurence
				if(exporterToString == null)
				{
					exporterToString = totalCounter.getExporter().toString();
					ipToStringMap.put(totalCounter.getExporter(), exporterToString);
				}
				
				row.put(TIME, time.format(elkTimeFormatter));
				row.put(EXPORTER, exporterToString);
				// One volume supplies all three framings: the "out" counts go under BYTE, PACK and
				// FLOW, and the initiator and responder counts go under the _INIT and _RESP keys.
				row.put(BYTE, traffic.getVolume().getBytesOut());
				row.put(PACK, traffic.getVolume().getPacketsOut());
				row.put(FLOW, traffic.getVolume().getFlowsOut());
				row.put(BYTE_INIT, traffic.getVolume().getBytesIni());
				row.put(PACK_INIT, traffic.getVolume().getPacketsIni());
				row.put(FLOW_INIT, traffic.getVolume().getFlowsIni());
				row.put(BYTE_RESP, traffic.getVolume().getBytesRes());
				row.put(PACK_RESP, traffic.getVolume().getPacketsRes());
				row.put(FLOW_RESP, traffic.getVolume().getFlowsRes());
				row.put(INDEX_TAG, ElasticIndicesTag.EXPORTER_DEVICE_TOTAL.getTagName());
				if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1)
				{
					row.put(GRAIN, 60);
				}
				else if(AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5)
				{
					row.put(GRAIN, 300);
				}
				// The tenant id is fixed at 1 here as in the other write methods, so totals and
				// detail documents share the same tenant.
				row.put(TENANT_ID, 1);
				IndexRequest indexRequest = new IndexRequest(tableName).source(row);
				bulkRequest.add(indexRequest);			
			}
		}
		
		try
		{
			// As in the other write methods, nothing is sent when no exporter had total traffic in
			// this grain.
			if(bulkRequest.numberOfActions()>0)
			{
				// index all objects in 1 call (more efficient than separate call per one doc)
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				if(bulkResponse.hasFailures())
				{
					log.error("Errors while indexing exporter device total traffic: {}", bulkResponse.buildFailureMessage());
				}
			}
		}
		catch (IOException e)
		{
			// Logged and swallowed as in the other write methods; the totals for this grain are
			// lost without an exception reaching the caller.
			log.error("Errors while indexing exporter device total traffic: {}", e);
		}
	}
}
