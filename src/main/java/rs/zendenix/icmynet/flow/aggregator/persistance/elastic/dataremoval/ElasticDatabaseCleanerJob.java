/*
 * Runs as a Quartz job that trims Netflow indices in Elasticsearch according to "netflow" system
 * properties read through a fresh EntityManager. execute returns early when writing to Elastic is
 * switched off. Otherwise it removes expired grain indices, then indices past the day limit, and
 * last the oldest indices while the total size exceeds the gigabyte limit. All three passes go
 * through one ElasticIndexManager built on the shared client, and the Netflow indices cache is
 * cleared once they finish. An exception in any step ends the run, is logged and skips the cache
 * clearing, while the EntityManager is closed in every case.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.dataremoval;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestHighLevelClient;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticGrainIndices;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.manager.elastic.ElasticIndexManager;
import rs.zendenix.icmynet.model.elastic.NetflowIndicesCache;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;

/**
 * Quartz does not start a second run of the same JobDetail while one is still running, so cleaning
 * passes never overlap.
 */
@DisallowConcurrentExecution
public class ElasticDatabaseCleanerJob implements Job {
	
	private static final Logger logger = LogManager.getLogger(ElasticDatabaseCleanerJob.class);
	/**
	 * 1024^3 is 1073741824, which still fits in an int before it is widened to long.
	 */
	private static final long GB = 1024*1024*1024;
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		RestHighLevelClient client = ElasticConnectionProvider.ecpInstance.getClient();
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		
		try {
			SystemPropertiesManager properties = new SystemPropertiesManagerImpl();
			properties.setEm(em);
			
			boolean shouldWriteToElastic = properties.getBooleanProperty("netflow", FlowConfigurationDefaults.ELASTICSEARCH.getName());
			if (!shouldWriteToElastic) {
				return;
			}
			
			double elasticLimitGb = properties.getDoubleProperty("netflow", FlowConfigurationDefaults.ELASTIC_MAX_SIZE_GB.getName());
			int elasticLimitDays = properties.getIntegerProperty("netflow", FlowConfigurationDefaults.ELASTIC_MAX_SIZE_DAYS.getName());
			
			// A value of 0 switches that limit off; with both off, only the grain retention pass
			// below can delete anything.
			if ( (elasticLimitGb==0) && (elasticLimitDays==0)) {
				logger.warn("There is no limitation on Elastic database size. Please check NF Configuration. "
						+ "Both properties (ELASTIC_MAX_SIZE_GB and ELASTIC_MAX_SIZE_DAYS) are set to unlimited value (0)");
			}
			
			ElasticIndexManager eim = new ElasticIndexManager(client);
			deleteGrainIndicesDaysLimit(eim);
			
			if (elasticLimitDays>0) {
				deleteIndicesDaysLimit(eim, elasticLimitDays);
			}
			
			// Runs after the day pass, so the size measured inside already excludes indices just
			// removed for age.
			if (elasticLimitGb>0) {
				deleteIndicesSizeLimit(eim, elasticLimitGb);
			}
			
			NetflowIndicesCache.get().clearCache();
			
		} catch (Exception e) {
			logger.error("Error executing Elastic database cleaning job: ", e);
		} finally {
			em.close();
		}
	}

	/**
	 * Deletes whole days of indices, oldest date first, until the bytes selected reach the excess
	 * over the limit. Example: a 10 GB limit gives 10737418240 bytes, and with 12 GB on disk the
	 * excess is 2 GB. Days are then added until their summed sizes reach that excess, so the last
	 * day taken can overshoot it.
	 */
	private void deleteIndicesSizeLimit(ElasticIndexManager eim, double elasticLimitGb) throws Exception {
		long totalSizeBytes = eim.getTotalSizeOnDisk("netflow_g*");
		double elasticLimitBytes = elasticLimitGb*GB;
		
		if (totalSizeBytes>elasticLimitBytes) {
			logger.info("Total size of netflow indices greather than allowed. Current size: " + totalSizeBytes/(double)GB + "GB, max allowed size: " + elasticLimitGb + "GB. Oldest indices will be deleted.");
			
			Map<LocalDate, List<String>> allIndices = eim.getAllNetflowIndicesWithDates("netflow_g*");
			
			List<LocalDate> sortedDates = new ArrayList<LocalDate>(allIndices.keySet());
			Collections.sort(sortedDates);
			
			Map<String, Long> indexSizes = eim.getSizeOnDiskByIndex("netflow_g*");
			
			double bytesToDelete = totalSizeBytes-elasticLimitBytes; 
			double deletedBytes = 0;
			List<String> indicesToDelete = new ArrayList<String>();
			
			for (LocalDate localDate : sortedDates) {
				List<String> index = allIndices.get(localDate);
				// An index missing from the size map counts as 0 bytes but is still deleted along
				// with its day.
				long indexSize = index.stream().mapToLong(item -> indexSizes.get(item)==null?0L:indexSizes.get(item)).sum();
				indicesToDelete.addAll(index);
				deletedBytes = deletedBytes + indexSize;
				
				if (deletedBytes>=bytesToDelete) {
					break;
				}
			}
			
			// Deletion starts only after selection is complete; if one delete throws, the later
			// indices stay and the exception reaches execute.
			for (String indexToDelete : indicesToDelete) {
				eim.deleteIndex(indexToDelete);
			}
			
			if (!indicesToDelete.isEmpty()) {
				logger.info("Following oldest indices deleted, in order to limit size of Netflow indices up to " + elasticLimitGb + "GB: " + indicesToDelete);
			}
		}
	}

	private void deleteIndicesDaysLimit(ElasticIndexManager eim, int elasticLimitDays) {
		LocalDate now = LocalDate.now();
		// Cutoff is today minus the configured days, so 30 gives the date 30 days back; which
		// indices count as older is left to the manager.
		LocalDate oldestIndex = now.minusDays(elasticLimitDays);
		
		List<String> indicesToDelete = eim.getNetflowIndicesOlderThan(oldestIndex, "netflow_g*");
		for (String index : indicesToDelete) {
			eim.deleteIndex(index);
		}
		if ( (indicesToDelete!=null) && (!indicesToDelete.isEmpty())) {
			logger.info("All indices older than configured days limit (" + elasticLimitDays + ") days deleted: " + indicesToDelete);
		}
	}

	private void deleteGrainIndicesDaysLimit(ElasticIndexManager eim) {
		LocalDate now = LocalDate.now();
		for (ElasticGrainIndices grain : ElasticGrainIndices.values()) {
			// A grain with 0 or fewer days to keep has no age limit and is skipped.
			if (grain.getDaysToKeep()>0) {
				LocalDate oldestIndexDate = now.minusDays(grain.getDaysToKeep());
				
				List<String> indicesToDelete = eim.getNetflowIndicesOlderThan(grain, oldestIndexDate);
				for (String index : indicesToDelete) {
					eim.deleteIndex(index);
				}
				if ((indicesToDelete!=null) && (!indicesToDelete.isEmpty())) {
					logger.info("Grain indices " + grain.getIndexName() + " older than " + grain.getDaysToKeep() + " days deleted: " + indicesToDelete);
				}
			}
		}
	}
}
