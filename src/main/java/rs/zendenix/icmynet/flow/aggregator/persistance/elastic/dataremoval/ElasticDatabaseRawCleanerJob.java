/*
 * Trims the raw-data Elasticsearch indices against up to three configured limits each time Quartz
 * fires it: an age in days, a total size in GB over the raw-data indices, and a percentage of
 * cluster disk. execute reads the "netflow" properties through a per-run EntityManager, then
 * applies each nonzero limit in the fixed order days, size, disk, all through one
 * ElasticIndexManager. The size and disk passes share one scheme: group raw-data indices by date,
 * walk the dates oldest first summing index sizes until the excess is covered, then delete every
 * collected index. Whole days are removed together, so a pass may free more than the excess.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.dataremoval;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestClient;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import rs.zendenix.icmynet.elastic.ElasticRawDataConnectionProvider;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.manager.elastic.ElasticIndexManager;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;

/**
 * Quartz will not start a second run of this job definition while one is still executing, so two
 * runs cannot select and delete the same indices at once.
 */
@DisallowConcurrentExecution
public class ElasticDatabaseRawCleanerJob implements Job {
    private static final Logger logger = LogManager.getLogger(ElasticDatabaseRawCleanerJob.class);
    /**
     * Bytes in one gibibyte; 1024^3 = 1073741824 still fits in an int before it is widened to
     * long.
     */
    private static final long GB = 1024*1024*1024;
    /**
     * Pattern for every raw-data index, used both to measure sizes and to choose what to delete.
     */
    public static final String ALL_RAWDATA_INDICES = "raw_data*";
    /**
     * Pattern for every index in the cluster, used only to measure overall disk usage.
     */
    public static final String ALL_INDICES = "*";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        // If obtaining either connection throws, the exception leaves execute without passing
        // through the handler below.
        ElasticsearchClient client8x = ElasticRawDataConnectionProvider.elasticConnectionProvider();
        RestClient restClient = ElasticRawDataConnectionProvider.elasticRestConnectionProvider();

        // The EntityManager only backs the property lookups and is closed in finally on every
        // path, including the early return.
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            SystemPropertiesManager properties = new SystemPropertiesManagerImpl();
            properties.setEm(em);
            boolean shouldWriteToElastic = properties.getBooleanProperty("netflow", FlowConfigurationDefaults.ELASTICSEARCH.getName());

            // With Elasticsearch writing switched off, no limit is checked and nothing is deleted.
            if (!shouldWriteToElastic) {
                return;
            }

            double elasticLimitGbRaw = properties.getDoubleProperty("netflow", FlowConfigurationDefaults.ELASTIC_MAX_SIZE_GB_RAW.getName());
            int elasticLimitDaysRaw = properties.getIntegerProperty("netflow", FlowConfigurationDefaults.ELASTIC_MAX_SIZE_DAYS_RAW.getName());
            int elasticLimitDiskRaw = properties.getIntegerProperty("netflow", FlowConfigurationDefaults.ELASTIC_DISK_RAW.getName());

            // Zero means unlimited for each limit; this only warns, and the three guarded calls
            // below are then all skipped.
            if (elasticLimitGbRaw == 0 && elasticLimitDaysRaw == 0 && elasticLimitDiskRaw == 0) {
                logger.warn("There is no limitation on Elastic Raw Data database size. Please check NF Configuration. All "
                        + "properties (" + "ELASTIC_DISK_RAW"
                        + ", " + "ELASTIC_MAX_SIZE_RAW_GB"
                        + " and " + "ELASTIC_MAX_SIZE_RAW_DAYS"
                        + ") are set to unlimited value (0)");
            }

            ElasticIndexManager eim = new ElasticIndexManager(client8x, restClient);

            // Days run first, so the size and disk passes measure only what is left after old
            // indices are gone.
            if (elasticLimitDaysRaw > 0) {
                deleteIndicesDaysLimit(eim, elasticLimitDaysRaw);
            }

            if (elasticLimitGbRaw > 0) {
                deleteIndicesSizeLimit(eim, elasticLimitGbRaw);
            }

            if (elasticLimitDiskRaw > 0) {
                deleteIndicesDiskLimit(eim, elasticLimitDiskRaw);
            }

        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failing pass skips the passes after it for
            // this run while execute still returns normally to Quartz.
            logger.error("Error executing Elastic database cleaning job: ", e);
        } finally {
            em.close();
        }


    }

    /**
     * Example: limit 10 GB and total 12 GB give bytesToDelete of 2 GB; with oldest days of 1.5 GB
     * and 1 GB the sum is 1.5 after the first day, still short, and 2.5 after the second, so both
     * days go and 0.5 GB extra is freed.
     */
    private void deleteIndicesSizeLimit(ElasticIndexManager eim, double elasticLimitGbRaw) throws Exception {
        long totalSizeBytes = eim.getTotalSizeOnDisk(ALL_RAWDATA_INDICES);
        // Done in double because the limit may be fractional, e.g. 0.5 GB is 536870912 bytes.
        double elasticLimitBytes = elasticLimitGbRaw * GB;

        if (totalSizeBytes > elasticLimitBytes) {
            logger.info("Total size of raw data indices greather than allowed. Current size: "
                    + totalSizeBytes/(GB*1.0) + "GB, max allowed size: "
                    + elasticLimitGbRaw + "GB. Oldest indices will be deleted.");

            Map<LocalDate, List<String>> allIndices = eim.getAllNetflowIndicesWithDates(ALL_RAWDATA_INDICES);
            List<LocalDate> sortedDates = new ArrayList<LocalDate>(allIndices.keySet());
            // LocalDate sorts chronologically, so the loop below starts at the oldest day.
            Collections.sort(sortedDates);

            Map<String, Long> indexSizes = eim.getSizeOnDiskByIndex(ALL_RAWDATA_INDICES);

            double bytesToDelete = totalSizeBytes - elasticLimitBytes;
            double deletedBytes = 0;
            List<String> indicesToDelete = new ArrayList<>();
            // collect whole days, oldest first, until enough bytes would be freed
            for (LocalDate localDate : sortedDates) {

                List<String> index = allIndices.get(localDate);

                // An index absent from the size map counts as zero bytes but is still queued for
                // deletion.
                long indexSize = index.stream().mapToLong(item -> indexSizes.get(item) == null ? 0 : indexSizes.get(item)).sum();
                indicesToDelete.addAll(index);

                deletedBytes += indexSize;
                if (deletedBytes >= bytesToDelete) {
                    break;
                }
            }

            // Deleting only after selection ends means every size used in the choice comes from
            // the one snapshot taken above.
            for (String indexToDelete : indicesToDelete) {
                eim.deleteIndex(indexToDelete);
            }

            if (!indicesToDelete.isEmpty()) {
                logger.info("Following oldest indices deleted, in order to limit size of Netflow indices up to " + elasticLimitGbRaw + "GB: " + indicesToDelete);
            }

        }
    }

    private void deleteIndicesDaysLimit(ElasticIndexManager eim, int elasticLimitDaysRaw) {

        LocalDate now = LocalDate.now();
        // The cutoff is today minus the limit, e.g. a limit of 7 gives the date seven days before
        // today; which indices count as older is decided by the manager.
        LocalDate oldestIndex = now.minusDays(elasticLimitDaysRaw);

        List<String> indicesToDelete = eim.getNetflowIndicesOlderThan(oldestIndex, ALL_RAWDATA_INDICES);
        for (String index : indicesToDelete) {
            eim.deleteIndex(index);
        }

        if (indicesToDelete != null && !indicesToDelete.isEmpty()) {
            logger.info("All indices older than configured days limit (" + elasticLimitDaysRaw + ") days deleted: " + indicesToDelete);
        }
    }

    // usage is measured over all indices, but only raw data indices are removed to bring it under the percentage limit
    private void deleteIndicesDiskLimit(ElasticIndexManager eim, int elasticLimitDiskRaw) throws Exception {
        // Example: 850 used of 1000 with a limit of 80 gives 0.85 >= 0.80, and bytesToDelete is
        // 850 - 800 = 50.
        double maxDiskUsage = eim.getTotalDiskSize();
        double currentDiskUsage = eim.getTotalSizeOnDisk(ALL_INDICES);
        // Unlike the size pass, usage exactly at the limit already triggers deletion.
        if ((currentDiskUsage/maxDiskUsage) >= (elasticLimitDiskRaw/100.0)) {
            double bytesToDelete = currentDiskUsage - (elasticLimitDiskRaw/100.0)*maxDiskUsage;
            logger.info("Total disk usage of raw data indices greather than allowed. Current usage: "
                    + (int)(100*(currentDiskUsage/maxDiskUsage)) + "%, max allowed size: "
                    + elasticLimitDiskRaw + "%. Oldest indices will be deleted.");

            Map<LocalDate, List<String>> allIndices = eim.getAllNetflowIndicesWithDates(ALL_RAWDATA_INDICES);
            List<LocalDate> sortedDates = new ArrayList<LocalDate>(allIndices.keySet());
            Collections.sort(sortedDates);

            Map<String, Long> indexSizes = eim.getSizeOnDiskByIndex(ALL_RAWDATA_INDICES);
            double deletedBytes = 0;
            List<String> indicesToDelete = new ArrayList<>();
            for (LocalDate localDate : sortedDates) {

                List<String> index = allIndices.get(localDate);

                // As in the size pass, indices missing from the size map add nothing to the freed
                // total.
                long indexSize = index.stream().mapToLong(item -> indexSizes.get(item) == null ? 0 : indexSizes.get(item)).sum();
                indicesToDelete.addAll(index);

                deletedBytes += indexSize;
                if (deletedBytes >= bytesToDelete) {
                    break;
                }
            }

            for (String indexToDelete : indicesToDelete) {
                eim.deleteIndex(indexToDelete);
            }

            if (!indicesToDelete.isEmpty()) {
                logger.info("Following oldest indices deleted, in order to limit size of Netflow indices up to " + elasticLimitDiskRaw + "%: " + indicesToDelete);
            }

        }

    }
}
