/*
 * Hands four groups of SmartCounter lists to four dedicated Elasticsearch writers, then writes
 * every group through one shared client and adds each writer's results into two running totals.
 * The write order is exporter, interface, pattern, then user mapping. Each group is written inside
 * its own try block, so one failing group is logged and does not stop the groups after it.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestHighLevelClient;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.persistance.WriteProperties;

public class ElasticTrafficWritter{
	private static Logger logger = LogManager.getLogger(ElasticTrafficWritter.class);
	
	/**
	 * Each writer keeps one counter group and is reused across every write call.
	 */
	private ElasticExporterWriter elasticExporterWriter = new ElasticExporterWriter();
	private ElasticPatternWriter elasticPatternWriter = new ElasticPatternWriter();
	private ElasticInterfaceWriter elasticInterfaceWriter = new ElasticInterfaceWriter();
	private ElasticUserMappingWriter elasticUserMappingWriter = new ElasticUserMappingWriter();
	
	/**
	 * Running sum of each writer's getCounted value; nothing here resets it, so two writes that
	 * each count 5 leave 10.
	 */
	private long counted;
	/**
	 * Sum of node-set sizes over all writers, so a node present in two writers' sets is counted
	 * twice.
	 */
	protected long nodes;
	
	public void setExporterCounters(List<SmartCounter> exporterCounters) {
		elasticExporterWriter.addCounters(exporterCounters);
	}
	
	public void setPatternCounters(List<SmartCounter> paternCounters) {
		elasticPatternWriter.addCounters(paternCounters);
	}
	
	public void setInterfaceCounters(List<SmartCounter> interfaceCounters) {
		elasticInterfaceWriter.addCounters(interfaceCounters);
	}
	
	public void setUserMappingCounters(List<SmartCounter> userMappingCounters) {
		elasticUserMappingWriter.addCounters(userMappingCounters);
	}
	
	public void write(WriteProperties properties) {
		try {	
			// One client is shared by all four group writes; if obtaining it throws, no group is
			// written and only the outer error is logged.
			RestHighLevelClient client = ElasticConnectionProvider.ecpInstance.getClient();
			writeExporterCounters(client, properties);
			writeInterfaceCounters(client, properties);
			writePatternCounters(client, properties);
			writeUserMappingCounters(client, properties);
			
		} catch (Exception e) {
			logger.error("Could not write counters to Elastic database", e);
		} 
	}

	private void writeUserMappingCounters(RestHighLevelClient client, WriteProperties properties) {
		try {
			elasticUserMappingWriter.write(client, properties);
			// Totals are added only after the write returns without throwing, so a failed group
			// adds nothing.
			counted += elasticUserMappingWriter.getCounted();
			nodes += elasticUserMappingWriter.getNodeSet().size();
		} catch (Exception e) {
			logger.error("Error during writing UserMapping counters to Elastic db: ", e);
		}
	}

	private void writePatternCounters(RestHighLevelClient client, WriteProperties properties) {
		try {		
			elasticPatternWriter.write(client, properties);
			counted += elasticPatternWriter.getCounted();
			nodes += elasticPatternWriter.getNodeSet().size();
		} catch (Exception e) {
			logger.error("Error during writing Pattern counters to Elastic db: ", e);
		}
	}

	private void writeInterfaceCounters(RestHighLevelClient client, WriteProperties properties) {
		try {
			elasticInterfaceWriter.write(client, properties);
			counted += elasticInterfaceWriter.getCounted();
			nodes += elasticInterfaceWriter.getNodeSet().size();
		} catch (Exception e) {
			logger.error("Error during writing Interface counters to Elastic db: ", e);
		}
	}

	private void writeExporterCounters(RestHighLevelClient client, WriteProperties properties) {
		try {
			elasticExporterWriter.write(client, properties);
			counted += elasticExporterWriter.getCounted();
			nodes += elasticExporterWriter.getNodeSet().size();
		} catch (Exception e) {
			logger.error("Error during writing Exporter counters to Elastic db: ", e);
		}
	}


	/**
	 * Returns the total summed over all write calls so far.
	 */
	public long getCounted() {
		return counted;
	}
	
	public long getNodes() {
		return nodes;
	}
	
}
