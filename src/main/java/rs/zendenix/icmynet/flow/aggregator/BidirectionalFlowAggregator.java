/*
 * Collects entropy calculation results from a background aggregation thread, turns them into
 * per-traffic-class anomaly metrics and hands them to a quartz writer job whose trigger fires at
 * second zero of every minute. The class registers itself as a job listener for its own job group.
 * Before each writer run, jobToBeExecuted drains every queued result into the merged job data map,
 * and after the run jobWasExecuted removes that entry. The latest metrics of each traffic class
 * are kept between runs and fed into the next calculation, and alarms stay disabled until the
 * epoch counter passes the hold-down count. writeStatistics separately appends one CSV row of flow
 * counters per call and then resets those counters.
 */
package rs.zendenix.icmynet.flow.aggregator;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import main.io.OutputFileWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestHighLevelClient;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;

import rs.zendenix.icmynet.elastic.BidirectionalFlowAnomalyMetricsElasticSettingsManager;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.persistance.AnomalyMetricsValue;
import rs.zendenix.icmynet.flow.aggregator.persistance.BidirectionalFlowWriterJob;
import rs.zendenix.icmynet.flow.aggregator.persistance.EntropyCalculationResults;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.flow.collector.storage.BidirectionalFlowQueueStorage;
import rs.zendenix.icmynet.flow.collector.storage.QueueStorage;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.flow.observer.device.ExporterObserver;
import rs.zendenix.icmynet.flow.performance.BidirectionalFlowStatistics;
import rs.zendenix.icmynet.flow.stitcher.FlowStitcher;
import rs.zendenix.icmynet.manager.SystemUtils;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.utility.server.DefaultDurationFormat;

/**
 * Agregira bidirekcione tokove, racuna anomalijske metrike po klasi saobracaja
 * i periodicno ih predaje quartz job-u za upis.
 */
public class BidirectionalFlowAggregator implements JobListener, ConfigurationObserver, ExporterObserver {
	private static Logger logger = LogManager.getLogger(BidirectionalFlowAggregator.class);
	
	/**
	 * Group shared by the writer job, its trigger and the listener matcher, so this listener is
	 * only notified about jobs in this group.
	 */
	static final String JOB_GROUP_NAME = "bidirectional_flows-aggregation";
	/**
	 * Suffix appended to a job name to build its trigger name, e.g. "bidirectional_flows-writer"
	 * becomes "bidirectional_flows-writer_trigger".
	 */
	static final String TRIGGER = "_trigger";
	
	// quartz jobs for bidirectional flows
	static final String WRITER_JOB_NAME = "bidirectional_flows-writer";

	/**
	 * Base name for the statistics CSV; the actual file name is derived from it by
	 * OutputFileWriter.getFileNameWithTimeStamp, and the base path depends on whether the host
	 * runs Windows.
	 */
	private static String STATISTICS_ABSOLUTE_FILE_NAME = SystemUtils.isWindows()
			? "C:\\Users\\jdoe\\Desktop\\TMP\\[]Logs.csv"
			: "/var/lib/elrerio/flow/archive-bidirectional/[]Logs.csv";

	private BidirectionalFlowRingBuffer ringBuffer;
	private BidirectionalFlowEntropyAggregator masterRadAggregationThread;
	/**
	 * Most recent anomaly metrics per traffic class, as returned by calculateAnomalyMetrics; a
	 * class's entry is replaced only when that class delivers non-empty data, otherwise its
	 * previous metrics stay.
	 */
	private Map<String, Map<String, AnomalyMetricsValue>> anomalyMetricsByTrafficClass;
	private FlowStitcher flowStitcher;
	private QueueStorage queueBuffer;
	private BidirectionalFlowQueueStorage bidirectionalQueueBuffer;
	/**
	 * The constructor overwrites this default with its holdDownAlarmsCyclesNo argument.
	 */
	private int holdDownAlarmsCyclesNo=10; // broj pocetnih ciklusa u kojima su alarmi iskljuceni
	/**
	 * Epochs drained since start; the Math.min cap stops it at Integer.MAX_VALUE-1 instead of
	 * letting it overflow.
	 */
	private int absoluteEpochNum = 0;

	
	private BidirectionalFlowAggregator() {
		// hidden constructor
	}

	/**
	 * Builds the entropy aggregation thread over the ring buffer and traffic classes but does not
	 * start it; startAggregator does that.
	 */
	public BidirectionalFlowAggregator(final FlowStitcher flowCollector, final QueueStorage queueBuffer,
		final BidirectionalFlowQueueStorage bidirectionalQueueBuffer, final BidirectionalFlowRingBuffer ringBuffer,
		final List<String> trafficClasses, final int holdDownAlarmsCyclesNo) throws IOException, ParseException {
		this();															// callujemo hidden konstruktor pre ostatka tela konstruktora
		logger.info("Initializing aggregator of bidirectional flows");
		this.anomalyMetricsByTrafficClass=new HashMap<>();

		this.ringBuffer = ringBuffer;
		masterRadAggregationThread=new BidirectionalFlowEntropyAggregator(ringBuffer, trafficClasses);

		flowStitcher = flowCollector;
		this.queueBuffer = queueBuffer;
		this.bidirectionalQueueBuffer=bidirectionalQueueBuffer;
		this.holdDownAlarmsCyclesNo=holdDownAlarmsCyclesNo;
	}

	/**
	 * Runs only when neither multi-key-map processing nor entropy calculation is discarded: the
	 * writer job and listener are scheduled first, then the Elasticsearch database is prepared,
	 * and only then is the aggregation thread started.
	 */
	public void startAggregator() throws SchedulerException {

		if (!ServiceController.get().getDiscardMultiKeyMapProcessing()
				&& !ServiceController.get().getDiscardEntropyCalculation()) {
			scheduleEntropyCalculationJob();
			prepareElasticDatabase();
			masterRadAggregationThread.start();
			logger.info("Started bidirectional flow aggregator");
		}
		else {
			logger.info("Not started bidirectional flow aggregator");
		}
	}
	
	/**
	 * Schedules only the writer job and its listener, without preparing Elasticsearch or starting
	 * the aggregation thread.
	 */
	public void startWritingStatistics() throws SchedulerException {
		scheduleEntropyCalculationJob();
	}

	/**
	 * Scheduling bidirectional flows writter
	 * @throws SchedulerException
	 */
	private void scheduleEntropyCalculationJob() throws SchedulerException {
		
		// scheduling write logs job
		JobDetail writeJob = JobBuilder.newJob(BidirectionalFlowWriterJob.class)
				.withIdentity(WRITER_JOB_NAME, JOB_GROUP_NAME).build();

		Trigger writeTrigger = TriggerBuilder.newTrigger().withIdentity(WRITER_JOB_NAME + TRIGGER, JOB_GROUP_NAME)
				.withSchedule(CronScheduleBuilder.cronSchedule("0 */1 * * * ?"))
				.forJob(WRITER_JOB_NAME, JOB_GROUP_NAME).build();

		// puting job in scheduler
		AggregationScheduler.get().scheduler().scheduleJob(writeJob, writeTrigger);

		// adding job listener
		AggregationScheduler.get().scheduler().getListenerManager().addJobListener(this,
				GroupMatcher.jobGroupEquals(JOB_GROUP_NAME));
				
		logger.info("Scheduled bidirectioanal flow aggregaror writter job");
		
	}

	/**
	 * The thread is stopped under the same condition that started it, but the shared aggregation
	 * scheduler is shut down in every case.
	 */
	public void stopAggregator() throws SchedulerException {
		if (!ServiceController.get().getDiscardMultiKeyMapProcessing()
				&& !ServiceController.get().getDiscardEntropyCalculation()) {
			masterRadAggregationThread.stopAggregationAndEntropyCalculation();
		}
		AggregationScheduler.get().shutdown();
	}

	@Override
	public void configurationUpdate(ObservationType type) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Quartz identifies registered job listeners by this name.
	 */
	@Override
	public String getName() {
		return "BidirectionalWriterListener";
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
	}

	/**
	 * Called by quartz before each job of the group runs; for the writer job it fills the job data
	 * map, and any runtime exception is logged and then rethrown to the scheduler.
	 */
	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
		try {
			String jobName = context.getJobDetail().getKey().getName();

			if (WRITER_JOB_NAME.equals(jobName)) {
				beforeAnomalyMetricsTrafficWriter(context);
				} 

		} catch (Exception e) {
			logger.error("Error preparing job for execution: ", e);
			throw e;
		}
	}

	/**
	 * Called after each job of the group, including failed runs; it logs the run time and, for the
	 * writer job, removes the input data placed in the map beforehand.
	 */
	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
		logJobExecution(context);

		String jobName = context.getJobDetail().getKey().getName();

		if (WRITER_JOB_NAME.equals(jobName)) {
			afterAnomalyMetricsWriter(context);
			
		} 
	}

	/**
	 * Any failure while formatting the message is logged at debug level and swallowed, so logging
	 * never breaks the listener callback.
	 */
	private void logJobExecution(JobExecutionContext context) {
		try {
			String jobClassName = context.getJobInstance().getClass().getSimpleName();
			String jobName = context.getJobDetail().getKey().getName();

			logger.debug(MessageFormat.format("Job \"{0}\" with quartz name \"{1}\" was executed. Execution time {2}",
					jobClassName, jobName, DefaultDurationFormat.toString(context.getJobRunTime())));
		} catch (Exception e) {
			logger.debug("Unable to log job exec time.", e);
		}
	}

	/**
	 * Preuzima sve izracunate entropije iz aggregator thread-a, racuna anomalijske metrike
	 * po klasi saobracaja i stavlja ih u job data mapu za writer job.
	 */
	void beforeAnomalyMetricsTrafficWriter(JobExecutionContext context) {
		// Statistics are reset on every writer run, even when entropy calculation is disabled.
		BidirectionalFlowStatistics.get().resetStats();
		if (!ServiceController.get().getDiscardMultiKeyMapProcessing()
				&& !ServiceController.get().getDiscardEntropyCalculation()) {

			// The merged map is used so the input data is visible to the writer job in this same
			// execution.
			JobDataMap jobDataMap = getJobDataMapFromContext(context);

			// One input object collects the results of every epoch drained during this run.
			BidirectionalFlowWriterJob.BidirectionalFlowAggregatorJobInputData jobInputData = new BidirectionalFlowWriterJob.BidirectionalFlowAggregatorJobInputData();
			// Each loop pass takes one batch of results from the aggregation thread and counts as
			// one epoch.
			while (!masterRadAggregationThread.calculatedEntropiesQueueIsEmpty()) {
				// The counter advances even when the batch turns out null or empty; with
				// holdDownAlarmsCyclesNo = 10, epochs 1 to 10 have alarms disabled and epoch 11 is
				// the first with alarms enabled.
				absoluteEpochNum = Math.min(absoluteEpochNum+1, Integer.MAX_VALUE-1 );
				List<EntropyCalculationResults> calculationResultsAndRawTraffic = masterRadAggregationThread
						.getExporterCounters();
				
				// A null or empty batch adds nothing to the job data map and leaves stored metrics
				// untouched.
				if (Objects.nonNull(calculationResultsAndRawTraffic) && !calculationResultsAndRawTraffic.isEmpty()) {
					Map<String, Map<String, AnomalyMetricsValue>> newAnomalyMetrics=new HashMap<>();
					// alarmi su iskljuceni tokom prvih holdDownAlarmsCyclesNo epoha
					final boolean disableAlarms=absoluteEpochNum<=this.holdDownAlarmsCyclesNo;
					for (EntropyCalculationResults calculationResult : calculationResultsAndRawTraffic) {
						String trafficClass=calculationResult.getTrafficClass();
						// Results with empty data get no new metrics, so their class keeps its
						// earlier metrics, yet they are still added to the job input with the rest
						// of the batch.
						if( calculationResult.isEmptyData() ){
							continue;
						}
						
						// Null on the first non-empty epoch of a class; it is passed through as
						// the baseline for the new calculation.
						Map<String, AnomalyMetricsValue> oldAnomalyMetrics = anomalyMetricsByTrafficClass.get(trafficClass);
						
						Map<String, AnomalyMetricsValue> anomalyMetrics = calculationResult.calculateAnomalyMetrics(oldAnomalyMetrics, disableAlarms);
						newAnomalyMetrics.put(trafficClass, anomalyMetrics);
						// Stored so the next epoch of this class calculates against these values.
						anomalyMetricsByTrafficClass.put(trafficClass, anomalyMetrics);
					}
					jobInputData.addEntropyCalculationResults(calculationResultsAndRawTraffic);
					jobInputData.addAnomalyMetrics(newAnomalyMetrics);
					// Re-putting the same input object after each batch keeps the map entry
					// current while results accumulate.
					jobDataMap.put(BidirectionalFlowWriterJob.BidirectionalFlowAggregatorJobInputData.MAP_KEY, jobInputData);

				}
				
			}
			SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm:ss.SSS");
			
		}
	}

	/**
	 * Builds an 18-column row: column 0 holds the time as HH:mm, columns 1 to 3 the multi-key map
	 * counters, 4 to 8 the raw data queue storage, 9 and 10 Elasticsearch, 11 to 14 the ring
	 * buffer reader, and 15 to 17 the aggregator counters.
	 */
	public void writeStatistics() {

		String header[] = new String[18];
		header[ 0]  ="date/time";
		header[ 1]  = "BD-MKM In";
		header[ 2]  = "BD-MKM Out";
		header[ 3]  = "BD-MKM Max";
		header[ 4]  = "RD-QS In";
		header[ 5]  = "RD-QS Out";
		header[ 6]  = "RD-QS Discard";
		header[ 7]  = "RD-QS Max";
		header[ 8]  = "RD-QS Min";
		header[ 9]  = "RD-ES In";
		header[10]  = "RD-ES Err";

		// Each reader takes four columns starting at 11 + 4 * index, so reader 0 fills columns 11
		// to 14, right before the fixed AGG columns at 15.
		final int numberOfBidirFlowReaders = 1;

		for (int readerIndexHeader = 0; readerIndexHeader < numberOfBidirFlowReaders; ++readerIndexHeader) {
			header[11 + (readerIndexHeader * 4)] = "RB_" + readerIndexHeader + " In";
			header[12 + (readerIndexHeader * 4)] = "RB_" + readerIndexHeader + " Out";
			header[13 + (readerIndexHeader * 4)] = "RB_" + readerIndexHeader + " Max";
			header[14 + (readerIndexHeader * 4)] = "RB_" + readerIndexHeader + " Min";
		}
		header[15] = "AGG In";
		header[16] = "AGG Tot";
		header[17] = "AGG 2nd Tot";

		String values[] = new String[18];

		values[ 1]  = BidirectionalFlowStatistics.get().getBrojTokovaKojiUdjuUMultiKeyMap();
		values[ 2]  = BidirectionalFlowStatistics.get().getBrojTokovaKojiIzadjuIzMultiKeyMap();
		values[ 3]  = BidirectionalFlowStatistics.get().getMaksimalanBrojElemenataUMultiKeyMap();
		values[ 4]  = BidirectionalFlowStatistics.get().getBrojTokovaKojiUdjuURawDataQS();
		values[ 5]  = BidirectionalFlowStatistics.get().getBrojTokovaKojiIzadjuIzRawDataQS();
		values[ 6]  = BidirectionalFlowStatistics.get().getBrojTokovaKojiNisuUsliUPunRawDataQS();
		values[ 7]  = BidirectionalFlowStatistics.get().getMaksimalanBrojElemenataURawDataQS();
		// This column is computed from the configured raw traffic queue storage capacity together
		// with the recorded maximum.
		values[ 8]  = BidirectionalFlowStatistics.get().getRazlikaVelicineIMaksimalnogBrojaElemenataURawDataQS(
				ServiceController.get().getRawTrafficQueueStorageCapacity());
		values[ 9]  = BidirectionalFlowStatistics.get().getBrojTokovaKojiUdjuUES();
		values[10]  = BidirectionalFlowStatistics.get().getBrojTokovaKojiNeUdjuUES();

		for (int readerIndex = 0; readerIndex < numberOfBidirFlowReaders; ++readerIndex) {
			values[11 + (readerIndex * 4)] = BidirectionalFlowStatistics.get()
					.getBrojTokovaKojiUdjuUBidirRingBuffer(readerIndex);
			values[12 + (readerIndex * 4)] = BidirectionalFlowStatistics.get()
					.getBrojTokovaKojiIzadjuIzBidirRingBuffer(readerIndex);
			values[13 + (readerIndex * 4)] = BidirectionalFlowStatistics.get()
					.getMaksimalanBrojElemenataUBidirRingBuffer(readerIndex);
			// As with column 8, the last ring buffer column is computed against the configured
			// ring buffer capacity.
			values[14 + (readerIndex * 4)] = BidirectionalFlowStatistics.get()
					.getRazlikaVelicineIMaksimalnogBrojaElemenataUBidirRingBuffer(readerIndex,
							ServiceController.get().getRingbufferCapacity());
		}
		values[15] = BidirectionalFlowStatistics.get().getGajinAGGIn();
		values[16] = BidirectionalFlowStatistics.get().getGajinAGGTot();
		values[17] = BidirectionalFlowStatistics.get().getGajinAGG2ndTot();
		
		// Counters are reset right after being read, so the next row covers only the interval
		// since this call.
		BidirectionalFlowStatistics.get().resetStats();

		Calendar time = Calendar.getInstance();
		SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm");
		
		values[0] = formatter1.format(time.getTime());

		String absoluteFileNameWithTimestamp = OutputFileWriter.getFileNameWithTimeStamp(STATISTICS_ABSOLUTE_FILE_NAME);
		// Existence is checked before the writer opens the file, since opening creates it; the
		// header is written only into a new file.
		boolean fileExists = new File(absoluteFileNameWithTimestamp).isFile();

		// FileWriter opens in append mode and try-with-resources closes the writer; an IOException
		// is only logged, and that row is lost.
		try (CSVWriter csvFile = new CSVWriter(new FileWriter(absoluteFileNameWithTimestamp, true))) {

			if (!fileExists) {
				csvFile.writeNext(header);
			}

			csvFile.writeNext(values);

		} catch (IOException e) {
			logger.error("Error writing statistics", e);
		}

	}

	/**
	 * The merged map combines the job detail's data with the trigger's data for this execution.
	 */
	private JobDataMap getJobDataMapFromContext(JobExecutionContext context) {
		return context.getMergedJobDataMap();
	}

	/**
	 * Fires the named job of this group once, right away, with the given data; scheduler errors
	 * are logged, not thrown.
	 */
	void triggerJob(String jobName, JobDataMap jobDataMap) {
		try {
			AggregationScheduler.get().scheduler().triggerJob(JobKey.jobKey(jobName, JOB_GROUP_NAME), jobDataMap);
		} catch (SchedulerException e) {
			logger.error("Unable to trigger " + jobName + " job", e);
		}
	}

	/**
	 * Removal happens after every writer run, so the next run starts without the previous run's
	 * input data.
	 */
	private void afterAnomalyMetricsWriter(JobExecutionContext context) {
		
		JobDataMap jobDataMap = getJobDataMapFromContext(context);

		jobDataMap.remove(BidirectionalFlowWriterJob.BidirectionalFlowAggregatorJobInputData.MAP_KEY);

	}

	/**
	 * Interrupts the aggregation thread only while it is alive, then drops the reference to it.
	 */
	public void interrupt() {
		if(masterRadAggregationThread.isAlive())
			masterRadAggregationThread.interrupt();
		masterRadAggregationThread=null;
	}

	@Override
	public void onExporterRemove(Device device) {
		
	}

	@Override
	public void onExporterRemovalDone(Device device) {
		
	}

	/**
	 * Prepares the anomaly metrics database through the settings manager, using the cluster 3
	 * client from the shared connection provider.
	 */
	private void prepareElasticDatabase() {
		RestHighLevelClient cluster3Client = ElasticConnectionProvider.ecpInstance.getCluster3Client();
		BidirectionalFlowAnomalyMetricsElasticSettingsManager cluster3Emp = new BidirectionalFlowAnomalyMetricsElasticSettingsManager(cluster3Client);
		cluster3Emp.prepareElasticDatabase();
	}

}
