package rs.zendenix.icmynet.flow.aggregator.persistance.elastic;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import co.elastic.clients.elasticsearch.ElasticsearchClient;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticGrainIndices;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator.ElasticAggregatorProperties;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator.ExporterTrafficAggregator;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator.InterfaceTrafficAggregator;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator.PatternTrafficAggregator;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator.UserMappingTrafficAggregator;
import rs.zendenix.icmynet.manager.elastic.ElasticIndexManager;
import rs.zendenix.icmynet.model.elastic.NetflowIndicesCache;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

/**
 * Aggregates traffic data from level G1 to G2 (daily aggregation). Aggregates data from level G2 to G3 (monthly aggregation).
 * At the moment aggregation is performed only for time period of one day.
 * In case that system is down in time of daily aggregation, it is not going to perform this aggregation, daily data should be lost.
 * TODO: implement catch up logic for daily and monthly aggregation.
 */
@DisallowConcurrentExecution
public class ElasticTrafficAggregator implements Job {

    private static Logger logger = LogManager.getLogger(ElasticTrafficAggregator.class);

    protected static final DateTimeFormatter suffixFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Chunks split the 24-hour day with integer division and must divide 24 evenly. For example, 6
     * gives six 4-hour windows, while 5 would give 4-hour steps covering only 20 hours.
     */
    private static final int G2_DATE_CHUNKS = 6;
    /**
     * One 24-hour window for the G2 to G3 step: a shorter window would split a day's G3 bucket
     * into one partial document per window.
     */
    private static final int G3_DATE_CHUNKS = 1;

    private ExporterTrafficAggregator exporterTrafficAggregator = new ExporterTrafficAggregator();
    private InterfaceTrafficAggregator interfaceTrafficAggregator = new InterfaceTrafficAggregator();
    private PatternTrafficAggregator patternTrafficAggregator = new PatternTrafficAggregator();
    private UserMappingTrafficAggregator userMappingTrafficAggregator = new UserMappingTrafficAggregator();
    // Set when a chunk fails, so that the run ends with an error and not as a success.
    private boolean failed = false;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Uses the JVM default time zone to decide which day counts as yesterday.
        LocalDate today = LocalDate.now();

        // only one day is aggregated
        LocalDate yesterday = today.minusDays(1);
        // Only the previous calendar day is aggregated. Nothing catches up on missed days.
        aggregateDataForDate(yesterday);
    }

    public void aggregateDataForDate(LocalDate date) throws JobExecutionException {
        ElasticsearchClient client = ElasticConnectionProvider.ecpInstance.getClient8x();

        ElasticGrainIndices netflowG1FiveMinutes = ElasticGrainIndices.NETFLOW_G1_5;
        ElasticGrainIndices netflowG1OneMinute = ElasticGrainIndices.NETFLOW_G1_1;
        ElasticGrainIndices netflowG2 = ElasticGrainIndices.NETFLOW_G2;

        // Daily aggregation from G1 to G2
        if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
            aggregateInChunks(client, netflowG1FiveMinutes, netflowG2, date, G2_DATE_CHUNKS);
        } else if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
            aggregateInChunks(client, netflowG1OneMinute, netflowG2, date, G2_DATE_CHUNKS);
        }

        // Monthly aggregation from G2 to G3
        ElasticGrainIndices netflowG3 = ElasticGrainIndices.NETFLOW_G3;
        // Runs after G1 to G2 for the same date, so it reads the G2 data just produced.
        aggregateInChunks(client, netflowG2, netflowG3, date, G3_DATE_CHUNKS);

        // clean cache ...
        NetflowIndicesCache.get().clearCache();
        if (failed) {
            throw new JobExecutionException("Traffic aggregation of " + date + " is incomplete, see the errors above");
        }
    }

    private void aggregateInChunks(ElasticsearchClient client, ElasticGrainIndices srcIndex, ElasticGrainIndices dstIndex,
                                   LocalDate date, int chunks) {
        ElasticAggregatorProperties eap = new ElasticAggregatorProperties();
        // The tenant is always 1.
        eap.setTenantId(1);

        String srcIndexName = getIndexName(srcIndex, date);
        String dstIndexName = getIndexName(dstIndex, date);
        int dstGrain = dstIndex.getPeriodInSeconds();
        ElasticIndexManager im = new ElasticIndexManager(ElasticConnectionProvider.ecpInstance.getClient());
        // An existing destination index marks the date as done, so reruns for the same date never
        // re-aggregate, even if earlier chunks failed.
        if (im.indexExists(dstIndexName)) {
            logger.warn("Index " + dstIndexName + " already exists. Data aggregation will not be executed again.");
        } else {
            logger.info("Aggregating data from index " + srcIndexName + " to index " + dstIndexName);
            eap.setSrcIndex(srcIndex);
            eap.setDstIndex(dstIndex);
            eap.setGrain(dstGrain);

            // set start time and end time
            LocalDateTime start = date.atStartOfDay();
            // Windows start one destination grain before midnight. For example, with a 3600 s
            // grain and 6 chunks, the windows run from 23:00 the previous day to 23:00 on this
            // date, in 4-hour steps.
            LocalDateTime shiftedStart = start.minusSeconds(dstGrain);

            for (long i=0; i < chunks; i++) {
                LocalDateTime from = shiftedStart.plusHours(i * (24 / chunks));
                LocalDateTime to = shiftedStart.plusHours((i + 1) * (24 / chunks));

                // The same properties object is reused and mutated for each chunk. This relies on
                // aggregateAllData being synchronous.
                eap.setFromTime(from);
                eap.setToTime(to);

                aggregateAllData(client, eap);
            }
            if (!failed) {
                logger.info("Data sucessfully agregeted from index " + srcIndexName + " to index " + dstIndexName);
            }
        }
    }

    /**
     * A failure in one chunk is logged and fails the run at its end; the remaining chunks still
     * run. Within a chunk, a failure skips the types after the failing one, in the order exporter,
     * interface, pattern, user mapping.
     */
    private void aggregateAllData(ElasticsearchClient client, ElasticAggregatorProperties prop) {
        try {
            // The suffix comes from the shifted start, so the first chunk logs the previous day's
            // date. These names are used only in log messages.
            String suffix = suffixFormatter.format(prop.getFromTime());
            String srcIndex = prop.getSrcIndex().getIndexName() + suffix;
            String dstIndex = prop.getDstIndex().getIndexName() + suffix;
            logger.debug("Aggregating data from index " + srcIndex + " to index " + dstIndex + ". From " +
                    prop.getFromTime() + " to " + prop.getToTime());
            aggregateExporterData(client, prop);
            aggregateInterfaceData(client, prop);
            aggregatePatternData(client, prop);
            aggregateUserMappingData(client, prop);
            logger.debug("Data sucessfully aggregated from index " + srcIndex + " to index " + dstIndex + ". From " +
                    prop.getFromTime() + " to " + prop.getToTime());
        } catch (Exception ex) {
            logger.error("Error during aggregating data to Elastic db", ex);
            failed = true;
        }
    }

    private void aggregateUserMappingData(ElasticsearchClient client, ElasticAggregatorProperties prop) throws Exception {
        userMappingTrafficAggregator.aggregate(client, prop);
    }

    private void aggregatePatternData(ElasticsearchClient client, ElasticAggregatorProperties prop) throws Exception {
        patternTrafficAggregator.aggregate(client, prop);
    }

    private void aggregateInterfaceData(ElasticsearchClient client, ElasticAggregatorProperties prop) throws Exception {
        interfaceTrafficAggregator.aggregate(client, prop);
    }

    private void aggregateExporterData(ElasticsearchClient client, ElasticAggregatorProperties prop) throws Exception {
        exporterTrafficAggregator.aggregate(client, prop);
    }

    private String getIndexName(ElasticGrainIndices index, LocalDate localDate) {
        String suffix = suffixFormatter.format(localDate);
        return index.getIndexName() + suffix;
    }

}
