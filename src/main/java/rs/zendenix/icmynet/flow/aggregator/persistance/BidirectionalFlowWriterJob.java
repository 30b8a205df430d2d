/*
 * Reads a BidirectionalFlowAggregatorJobInputData holder from the merged job data map and passes
 * its two lists to BidirectionalFlowElasticAnomalyMetricsWriter for one write() call. The lists
 * are entropy calculation results and anomaly metric maps. The holder must be filled through its
 * add methods and stored under MAP_KEY before the job runs; the job only reads it. Failures while
 * writing are logged and never reach Quartz.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.BidirectionalFlowElasticAnomalyMetricsWriter;

/**
 * Quartz job that writes the collected entropy calculation results and anomaly metrics to Elasticsearch.
 */

@DisallowConcurrentExecution
public class BidirectionalFlowWriterJob implements Job {
    private static Logger logger = Logger.getLogger(BidirectionalFlowWriterJob.class);

    @Override
    public void execute(JobExecutionContext context) {
        // getMergedJobDataMap combines the job detail and trigger data maps, so the holder may sit
        // on either. A value of another type under MAP_KEY makes this cast throw
        // ClassCastException outside the try block.
        BidirectionalFlowWriterJob
                .BidirectionalFlowAggregatorJobInputData jobInputData =
                (BidirectionalFlowWriterJob.BidirectionalFlowAggregatorJobInputData) context.getMergedJobDataMap()
                        .get(BidirectionalFlowWriterJob.BidirectionalFlowAggregatorJobInputData.MAP_KEY);

        logger.debug("Writing entropy related data to elasticsearch");

        // A missing holder ends the run with a warning and writes nothing.
        if (Objects.isNull(jobInputData)){
            logger.warn("No data to write to elasticsearch");
            return;
        }

        // Every exception from the writer is caught and logged here, so no JobExecutionException
        // reaches the scheduler.
        try {
            List<List<EntropyCalculationResults>> entropiesAndAggregatedDataList = jobInputData.getEntropyCalculationResults();
            List<Map<String, Map<String, AnomalyMetricsValue>>> anomalyMetricsByTrafficClassIdList = jobInputData.getAnomalyMetrics();

            if (Objects.nonNull(entropiesAndAggregatedDataList)) {

                 // The writer is given the holder's own lists by reference. It sends anomaly
                 // metrics first, then aggregated data.
                 BidirectionalFlowElasticAnomalyMetricsWriter anomalyMetricsWriter = new BidirectionalFlowElasticAnomalyMetricsWriter(entropiesAndAggregatedDataList, anomalyMetricsByTrafficClassIdList);
                 anomalyMetricsWriter.write();

                logger.debug("Writing entropies and anomaly metrics to Elasticsearch is completed.");
            } else {
                logger.debug("Empty aggregated data or entropies not calculated");
            }
        } catch (Exception e) {
            logger.error("Could not write entropy parameters to elasticsearch", e);
        }
    }


    /**
     * This class represent the job's input data.
     */
    public static final class BidirectionalFlowAggregatorJobInputData {
        /**
         * The key is the outer class name, a dot, and the nested class binary name (with $).
         * Producers must store the holder under exactly this string.
         */
        public static final String MAP_KEY = BidirectionalFlowWriterJob.class.getName() + "." + BidirectionalFlowWriterJob
                .BidirectionalFlowAggregatorJobInputData.class.getName();

        /**
         * Starts empty and is never reassigned, so the getter never returns null. Each added list
         * is appended in call order.
         */
        private List<List<EntropyCalculationResults>> entropyCalculationResults = new ArrayList<>();

        /**
         * Starts empty and is never reassigned; each added map is appended in call order.
         */
        private List<Map<String, Map<String, AnomalyMetricsValue>>> anomalyMetrics = new ArrayList<>();

        /**
         * Default constructor.
         */
        public BidirectionalFlowAggregatorJobInputData() {
        }

        /**
         * Returns the live list, so additions made through it are seen by the job.
         */
        public List<List<EntropyCalculationResults>> getEntropyCalculationResults() {
            return entropyCalculationResults;
        }

        public void addEntropyCalculationResults(List<EntropyCalculationResults> topTalkers) {
            this.entropyCalculationResults.add(topTalkers);
        }

        public void addAnomalyMetrics(Map<String, Map<String, AnomalyMetricsValue>> newAnomalyMetrics){
            this.anomalyMetrics.add(newAnomalyMetrics);
        }

        public List<Map<String, Map<String, AnomalyMetricsValue>>> getAnomalyMetrics() {
            return anomalyMetrics;
        }
    }
}
