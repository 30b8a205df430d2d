/*
 * Connects the flow ring buffer to a chain of Quartz jobs that write, alarm on, email and record
 * aggregated traffic. The constructor loads accept filters and exporter sample ratios into the
 * shared ring buffer, subscribes to configuration and exporter changes, and builds three
 * aggregation threads over that buffer. startAggregator must then run: it schedules the jobs,
 * registers this object as listener for the job group, prepares the Elastic database and starts
 * the threads. As listener, the class fills each job's data map before it runs and, after the
 * writer, volume alarm and email jobs, triggers the next job with the same map. The chain is
 * writer, volume alarm, email sender, then performance persistence.
 */
package rs.zendenix.icmynet.flow.aggregator;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestHighLevelClient;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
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

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticSettingsManager;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.alarm.volume.VolumeAlarmTriggerJob;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.ExporterAggregator;
import rs.zendenix.icmynet.flow.aggregator.mapping.ServiceMapping;
import rs.zendenix.icmynet.flow.aggregator.pattern.PatternAggregator;
import rs.zendenix.icmynet.flow.aggregator.persistance.EmailSenderJob;
import rs.zendenix.icmynet.flow.aggregator.persistance.PerformancePersistanceJob;
import rs.zendenix.icmynet.flow.aggregator.persistance.TrafficAggregator;
import rs.zendenix.icmynet.flow.aggregator.persistance.TrafficWriter;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.ElasticTrafficAggregator;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.dataremoval.ElasticDatabaseCleanerJob;
import rs.zendenix.icmynet.flow.aggregator.scheduling.AggregationScheduler;
import rs.zendenix.icmynet.flow.aggregator.usermapping.UserMappingAggregator;
import rs.zendenix.icmynet.flow.collector.CollectionLimiter;
import rs.zendenix.icmynet.flow.collector.Collector;
import rs.zendenix.icmynet.flow.collector.storage.QueueStorage;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.flow.observer.device.ExporterObserver;
import rs.zendenix.icmynet.flow.performance.NetFlowStatistics;
import rs.zendenix.icmynet.flow.usermapping.UserMappingCache;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.filter.FilterActionManagerImpl;
import rs.zendenix.icmynet.manager.netflow.ServiceConfigurationManager;
import rs.zendenix.icmynet.manager.netflow.ServiceConfigurationManagerImpl;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.filter.actions.FilterAction;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;
import rs.zendenix.icmynet.model.login.User;
import rs.zendenix.icmynet.model.netflow.NetflowFieldKeys;
import rs.zendenix.icmynet.model.netflow.TrafficGrain;
import rs.zendenix.icmynet.model.netflow.conf.ExporterSampleRatio;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;
import rs.zendenix.icmynet.utility.server.DefaultDurationFormat;
import rs.zendenix.icmynet.utility.shared.DateUtils;

/**
 * Component responsible for monitoring buffer and writing aggregated values to database
 *
 */
public class Aggregator implements JobListener, ConfigurationObserver, ExporterObserver {

    private static final Logger logger = LogManager.getLogger(Aggregator.class);

    /**
     * Five minutes in milliseconds, used to round the writer's scheduled fire time down to a
     * five-minute boundary.
     */
    static final int FIVE_MINUTE_INTERVAL = 300000;
    /**
     * One minute in milliseconds, the default rounding for the aggregation time.
     */
    static final int ONE_MINUTE_INTERVAL = 60000;

    /**
     * Job data key for the rounded aggregation time, stored as a Date.
     */
    public static final String AGGREGATION_TIME = "aggregationTime";
    /**
     * Job data key for the writer's next fire time, stored as epoch milliseconds and used to bound
     * e-mail sending.
     */
    public static final String NEXT_AGGREGATION_TIME = "writerNextFireTime";

    /**
     * Every job here uses this group, and the listener is registered only for it, so jobs in other
     * groups never reach jobToBeExecuted or jobWasExecuted.
     */
    static final String JOB_GROUP_NAME = "aggregation";
    static final String TRIGGER = "_trigger";

    /**
     * The listener picks its pre and post steps by comparing the running job's name to these
     * constants, so a renamed job silently drops out of the chain.
     */
    static final String WRITER_JOB_NAME = "writer";
    static final String VOLUME_ALARM_JOB = "volume_alarm_job";
    static final String AGGREGATOR_JOB_NAME = "aggregator";
    static final String CLEANUP_JOB_NAME = "cleanup";
    static final String PERFORMANCE_PERSISTANCE_JOB_NAME = "performance_persistance";
    static final String EMAIL_SENDER_JOB_NAME = "email_sender";
    static final String CLEANUP_ELASTIC_JOB_NAME = "cleanup_elastic";
    static final String AGGREGATOR_ELASTIC_JOB_NAME = "aggregator_elastic";

    /**
     * Collection queue whose exporter and flow-per-minute limits are refreshed before each
     * performance job; when null the refresh is skipped.
     */
    private QueueStorage queue;
    /**
     * Ring buffer shared by all three aggregation threads; filter and sample ratio reloads are
     * applied to it.
     */
    private RingBuffer buffer;

    private ExporterAggregator exporterAggregation;
    private PatternAggregator patternAggregation;
    private UserMappingAggregator userMappingAggregator;
    private BidirectionalFlowAggregator adAggregator;

    /**
     * When the cleanup job was last triggered; null until the first trigger, and used to allow at
     * most one trigger per day.
     */
    private Date cleanUpTime;

    /**
     * Builds an instance with no buffer, filters or threads; the counter getters fall back to
     * empty lists while the aggregators are null.
     */
    Aggregator() {
    }

    /**
     * Creates aggregator, loads filters and sample ratios and registers it as
     * configuration and exporter observer.
     *
     * @param flowCollector flow collector
     * @param queueBuffer   queue whose collection limits are refreshed
     * @param ringBuffer    ringBuffer
     */
    public Aggregator(Collector flowCollector, QueueStorage queueBuffer, RingBuffer ringBuffer,
                      UserMappingCache userMappingCache) {
        logger.info("Initializing aggregator");

        // The buffer must be assigned before loadAndSetFilters and loadAndSetRatios, because both
        // write their results into it.
        this.queue = queueBuffer;
        this.buffer = ringBuffer;

        loadAndSetFilters();
        loadAndSetRatios();

        // Subscribes only to filter and sample ratio changes, the two types configurationUpdate
        // handles.
        ServiceController.get().registerObserver(this, ObservationType.FLOW_FILTERING, ObservationType.FLOW_SAMPLE_RATIO);
        // Subscribes as exporter observer so onExporterRemove and onExporterRemovalDone are
        // called.
        ServiceController.get().registerObserver(this);

        ServiceMapping.get();

        // The threads are built after filters and ratios are loaded, so they read from a buffer
        // that is already configured.
        exporterAggregation = new ExporterAggregator(buffer);
        patternAggregation = new PatternAggregator(buffer);
        userMappingAggregator = new UserMappingAggregator(buffer, userMappingCache);
    }

    public void setADAggregator(BidirectionalFlowAggregator adAggregator) {
        this.adAggregator = adAggregator;
    }

    /**
     * Replaces the buffer; later filter and ratio loads go to this one.
     */
    void setBuffer(RingBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Schedules the aggregation jobs, prepares the elastic database and starts
     * the aggregation threads
     *
     * @throws SchedulerException
     */
    public void startAggregator() throws SchedulerException {
        // Jobs and the listener are registered before the threads start producing counters.
        scheduleJobs();
        prepareElasticDatabase();
        exporterAggregation.start();
        patternAggregation.start();
        userMappingAggregator.start();
    }

    /**
     * The writer runs on its own cron trigger, while the performance, email and volume alarm jobs
     * have no trigger and run only when the listener triggers them. The two Elastic jobs run daily
     * at 00:00:30 and 01:00:30 (Quartz cron fields are seconds, minutes, hours). The listener is
     * added last so it sees every job in the group.
     */
    void scheduleJobs() throws SchedulerException {
        scheduleWriteJobPeriodically();
        scheduleNonPeriodicalJob(PerformancePersistanceJob.class, PERFORMANCE_PERSISTANCE_JOB_NAME);
        scheduleNonPeriodicalJob(EmailSenderJob.class, EMAIL_SENDER_JOB_NAME);
        scheduleNonPeriodicalJob(VolumeAlarmTriggerJob.class, VOLUME_ALARM_JOB);
        scheduleElasticJobsPeriodically(ElasticTrafficAggregator.class, AGGREGATOR_ELASTIC_JOB_NAME, CronScheduleBuilder.cronSchedule("30 0 0 ? * * *"));
        scheduleElasticJobsPeriodically(ElasticDatabaseCleanerJob.class, CLEANUP_ELASTIC_JOB_NAME, CronScheduleBuilder.cronSchedule("30 0 1 ? * * *"));
        AggregationScheduler.get().scheduler().getListenerManager().
                addJobListener(this, GroupMatcher.jobGroupEquals(JOB_GROUP_NAME));
    }

    /**
     * Quartz accepts a job without a trigger only if it is durable, hence storeDurably. With
     * replace set to false, addJob throws if a job with this name already exists in the group.
     */
    void scheduleNonPeriodicalJob(Class<? extends Job> jobClass, String name) throws SchedulerException {
        JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(name, JOB_GROUP_NAME).storeDurably().build();
        AggregationScheduler.get().scheduler().addJob(jobDetail, false);
    }

    /**
     * Fires every minute when the configured interval is 1, otherwise every five minutes at second
     * 0 (for example 10:00:00, 10:05:00, 10:10:00).
     */
    void scheduleWriteJobPeriodically() throws SchedulerException {
        JobDetail writeJob = JobBuilder.newJob(TrafficWriter.class).withIdentity(WRITER_JOB_NAME, JOB_GROUP_NAME).build();
        String cronString;
        //lets see if user have enabled 1min interval
        if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
            cronString = "0 0/1 * * * ?";
        } else {
            cronString = "0 0/5 * * * ?";
        }

        Trigger writeTrigger = TriggerBuilder.newTrigger().withIdentity(WRITER_JOB_NAME + TRIGGER, JOB_GROUP_NAME).
                withSchedule(CronScheduleBuilder.cronSchedule(cronString)).
                forJob(WRITER_JOB_NAME, JOB_GROUP_NAME).build();
        // Stores the writer job together with its trigger in one call.
        AggregationScheduler.get().scheduler().scheduleJob(writeJob, writeTrigger);
    }

    /**
     * Schedules a non-durable job with its own cron trigger; the trigger name is the job name plus
     * the same suffix as TRIGGER.
     */
    void scheduleElasticJobsPeriodically(Class<? extends Job> jobClass, String name, CronScheduleBuilder cron) throws SchedulerException {
        JobDetail job = JobBuilder.newJob(jobClass).withIdentity(name, JOB_GROUP_NAME).build();
        Trigger jobTrigger = TriggerBuilder.newTrigger().withIdentity(name + "_trigger", JOB_GROUP_NAME).
                withSchedule(cron).
                forJob(name, JOB_GROUP_NAME).build();
        AggregationScheduler.get().scheduler().scheduleJob(job, jobTrigger);
    }

    /**
     * Only clears the running flags of the threads without waiting for them to end, then shuts
     * down the scheduler so no further job in the chain fires.
     */
    public void stopAggregator() throws SchedulerException {
        exporterAggregation.setRunning(false);
        patternAggregation.setRunning(false);
        userMappingAggregator.setRunning(false);

        AggregationScheduler.get().shutdown();
    }

    /**
     * @see rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver#configurationUpdate(rs.zendenix.icmynet.flow.observer.configuration.ObservationType)
     */
    @Override
    public void configurationUpdate(ObservationType type) {
        // Types other than the two subscribed ones are ignored.
        if (type == ObservationType.FLOW_FILTERING) {
            logger.info("Filter configuration changed, updating from database...");
            loadAndSetFilters();
        } else if (type == ObservationType.FLOW_SAMPLE_RATIO) {
            logger.info("Exporter sampling ratios changed, updating from database...");
            loadAndSetRatios();
        }
    }

    /**
     * Quartz identifies job listeners by this name in its listener manager.
     */
    public String getName() {
        return "WriterListener";
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
    }

    /**
     * Runs on the scheduler thread just before a job in the group executes and adds that job's
     * input to its merged data map. The writer's counters are taken at this moment from the live
     * aggregators. Jobs without a branch, such as the volume alarm and Elastic jobs, get nothing
     * added. The caught exception is logged and rethrown unchanged.
     */
    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        try {
            String jobName = context.getJobDetail().getKey().getName();

            if (WRITER_JOB_NAME.equals(jobName)) {
                beforeTrafficWriter(context, getExporterCounters(), getInterfaceCounters(), getPatternCounters(), getUserMappingCounters());
            } else if (PERFORMANCE_PERSISTANCE_JOB_NAME.equals(jobName)) {
                beforePerformanceJob(context);
            } else if (EMAIL_SENDER_JOB_NAME.equals(jobName)) {
                beforeEmailSender(context);
            } else if (AGGREGATOR_JOB_NAME.equals(jobName)) {
                beforeAggregator(context);
            }
        } catch (Exception e) {
            logger.error("Error preparing job for execution: ", e);
            throw e;
        }
    }

    /**
     * Reads the field once into a local, so that if interrupt() nulls it concurrently the null
     * check and the call see the same value; yields an empty list while no aggregator exists.
     */
    private List<SmartCounter> getUserMappingCounters() {
        UserMappingAggregator aggregator = userMappingAggregator;
        return aggregator == null ? Collections.emptyList() : aggregator.getUserMappingCounters();
    }

    private List<SmartCounter> getPatternCounters() {
        PatternAggregator aggregator = patternAggregation;
        return aggregator == null ? Collections.emptyList() : aggregator.getCounters();
    }

    private List<SmartCounter> getInterfaceCounters() {
        ExporterAggregator aggregator = exporterAggregation;
        return aggregator == null ? Collections.emptyList() : aggregator.getInterfaceCounters();
    }

    private List<SmartCounter> getExporterCounters() {
        ExporterAggregator aggregator = exporterAggregation;
        return aggregator == null ? Collections.emptyList() : aggregator.getExporterCounters();
    }

    /**
     * Called whether or not the job threw; the exception argument is not inspected, so the chain
     * continues with whatever output the job left in the map.
     */
    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
        logJobExecution(context);
        String jobName = context.getJobDetail().getKey().getName();
        if (WRITER_JOB_NAME.equals(jobName)) {
            afterTrafficWriter(context);
        } else if (VOLUME_ALARM_JOB.equals(jobName)) {
            afterVolumeTrigger(context);
        } else if (EMAIL_SENDER_JOB_NAME.equals(jobName)) {
            afterEmailSender(context);
        } else if (AGGREGATOR_JOB_NAME.equals(jobName)) {
            afterAggregator(context);
        } else if (AGGREGATOR_JOB_NAME.equals(jobName)) {
            triggerCleanUpJob();
        }
    }

    /**
     * Any failure while logging is reported at debug level and swallowed, so the job chain
     * continues.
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
     * Adds aggregation counters and aggregation time to job data map along with
     * next aggregation time taken from the job context
     *
     * @param context jobExecutionContext
     */
    void beforeTrafficWriter(JobExecutionContext context, List<SmartCounter> exporterCounters,
                             List<SmartCounter> interfaceCounters, List<SmartCounter> patternCounters, List<SmartCounter> userMappingCounters) {
        Date aggregationTime = DateUtils.floorDate(context.getScheduledFireTime(), ONE_MINUTE_INTERVAL);
        //lets see if user have enabled 5min interval
        if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
            aggregationTime = DateUtils.floorDate(context.getScheduledFireTime(), FIVE_MINUTE_INTERVAL);
        }

        // The next fire time is stored so the email step can compute how long it may send before
        // the writer fires again.
        long nextAggregationTime = context.getNextFireTime().getTime();

        JobDataMap jobDataMap = getJobDataMapFromContext(context);
        jobDataMap.put(AGGREGATION_TIME, aggregationTime);
        jobDataMap.put(NEXT_AGGREGATION_TIME, nextAggregationTime);

        // Counters travel in one object under its MAP_KEY; afterTrafficWriter removes it so the
        // counters are not forwarded to the volume alarm job.
        TrafficWriter.JobInputData jobInputData = new TrafficWriter.JobInputData();
        jobInputData.setExporterCounters(exporterCounters);
        jobInputData.setInterfaceCounters(interfaceCounters);
        jobInputData.setPatternCounters(patternCounters);
        jobInputData.setUserMappingCounters(userMappingCounters);
        jobDataMap.put(TrafficWriter.JobInputData.MAP_KEY, jobInputData);
    }

    /**
     * Adds aggregator input data (grain aggregation flags and last write time)
     * to job data map
     *
     * @param context jobExecutionContext
     */
    void beforeAggregator(JobExecutionContext context) {
        JobDataMap jobDataMap = getJobDataMapFromContext(context);
        TrafficAggregator.AggregatorJobInputData jobInputData = new TrafficAggregator.AggregatorJobInputData();
        Date aggregationTime = (Date) jobDataMap.get(AGGREGATION_TIME);

        boolean aggregateG1toG2 = shouldAggregate(aggregationTime, TrafficGrain.TWO);
        boolean aggregateG2toG3 = shouldAggregate(aggregationTime, TrafficGrain.THREE);

        jobInputData.setAggregateG1toG2(aggregateG1toG2);
        jobInputData.setAggregateG2toG3(aggregateG2toG3);
        jobInputData.setLastWriteTime(aggregationTime);

        jobDataMap.put(TrafficAggregator.AggregatorJobInputData.MAP_KEY, jobInputData);
    }

    /**
     * Needs both the writer output and the volume alarm output in the map, since both are
     * dereferenced without checks.
     */
    void beforeEmailSender(JobExecutionContext context) {
        JobDataMap jobDataMap = getJobDataMapFromContext(context);
        TrafficWriter.JobOutputData trafficWriterOutputData = (TrafficWriter.JobOutputData)
                jobDataMap.get(TrafficWriter.JobOutputData.MAP_KEY);

        Map<Event, List<User>> newThroughputActiveEvents = trafficWriterOutputData.getNewActiveAlarms();
        Map<Event, List<User>> newThroughputInactiveEvents = trafficWriterOutputData.getNewInactiveAlarms();

        VolumeAlarmTriggerJob.JobOutputData volumeAlarmTriggerOutput = (VolumeAlarmTriggerJob.JobOutputData)
                jobDataMap.get(VolumeAlarmTriggerJob.JobOutputData.MAP_KEY);

        Map<Event, List<User>> newVolumeActiveEvents = volumeAlarmTriggerOutput.getNewActiveAlarms();
        Map<Event, List<User>> newVolumeInactiveEvents = volumeAlarmTriggerOutput.getNewInactiveAlarms();

        // Throughput alarms are copied first and volume alarms put over them, so for an Event
        // present in both, the volume alarm's user list wins.
        Map<Event, List<User>> newActiveAlarms = new HashMap<>(newThroughputActiveEvents);
        newActiveAlarms.putAll(newVolumeActiveEvents);

        Map<Event, List<User>> newInactiveAlarms = new HashMap<>(newThroughputInactiveEvents);
        newInactiveAlarms.putAll(newVolumeInactiveEvents);

        EmailSenderJob.EmailJobInputData jobInputData = new EmailSenderJob.EmailJobInputData();
        jobInputData.setNewActiveAlarms(newActiveAlarms);
        jobInputData.setNewInactiveAlarms(newInactiveAlarms);
        // Time left until the next writer run, for example next fire 10:10:00.000 and now
        // 10:09:40.000 give 20000 ms; it is negative when the chain is already past that time.
        jobInputData.setSendTimeLimit(jobDataMap.getLongValue(NEXT_AGGREGATION_TIME) - System.currentTimeMillis());
        jobDataMap.put(EmailSenderJob.EmailJobInputData.MAP_KEY, jobInputData);
    }

    /**
     * Reads the outputs of the writer, volume alarm and email jobs, which the chain has placed in
     * the map by this point, and refreshes queue limits before storing the performance input.
     */
    private void beforePerformanceJob(JobExecutionContext context) {
        JobDataMap jobDataMap = getJobDataMapFromContext(context);

        TrafficWriter.JobOutputData writerOutputData = (TrafficWriter.JobOutputData)
                jobDataMap.get(TrafficWriter.JobOutputData.MAP_KEY);
        VolumeAlarmTriggerJob.JobOutputData volumeAlarmTriggerOutputData = (VolumeAlarmTriggerJob.JobOutputData)
                jobDataMap.get(VolumeAlarmTriggerJob.JobOutputData.MAP_KEY);
        EmailSenderJob.EmailJobOutputData emailJobOutputData = (EmailSenderJob.EmailJobOutputData)
                jobDataMap.get(EmailSenderJob.EmailJobOutputData.MAP_KEY);

        PerformancePersistanceJob.PerformanceJobInputData jobInputData = createPerformanceInputData(
                writerOutputData, volumeAlarmTriggerOutputData, emailJobOutputData);

        if (queue != null) {
            refreshLimits(queue);
        }

        jobDataMap.put(PerformancePersistanceJob.PerformanceJobInputData.MAP_KEY, jobInputData);
    }

    /**
     * Each NetFlowStatistics getter returns its counter and resets it, so every value covers the
     * span since the previous performance run, and a second call in the same run would read zero.
     * Alarm time adds the writer's alarm time to the volume job's run time, for example 120 + 80 =
     * 200.
     */
    PerformancePersistanceJob.PerformanceJobInputData createPerformanceInputData(TrafficWriter.JobOutputData
                                                                                         writerOutputData, VolumeAlarmTriggerJob.JobOutputData volumeAlarmTriggerOutputData,
                                                                                 EmailSenderJob.EmailJobOutputData emailJobOutputData) {
        PerformancePersistanceJob.PerformanceJobInputData jobInputData = new PerformancePersistanceJob.PerformanceJobInputData();

        jobInputData.setDiscards(NetFlowStatistics.get().getAndResetReceiverDiscard());
        jobInputData.setPackets(NetFlowStatistics.get().getAndResetCollectorReceived());
        jobInputData.setAlarmTime(writerOutputData.getAlarmTime() + volumeAlarmTriggerOutputData.getJobRunTime());
        jobInputData.setNodes(writerOutputData.getNodes());
        jobInputData.setCounted(writerOutputData.getCounted());
        jobInputData.setWriteTime(writerOutputData.getWriteTime());
        jobInputData.setMissed(NetFlowStatistics.get().getAndResetLimiterMissed());
        jobInputData.setStored(NetFlowStatistics.get().getAndResetLimiterStored());

        jobInputData.setDropped(NetFlowStatistics.get().getAndResetFlowDropped());
        jobInputData.setTaken(NetFlowStatistics.get().getAndResetFlowTaken());
        jobInputData.setFiltered(NetFlowStatistics.get().getAndResetFiltered());
        jobInputData.setEmailSendTime(emailJobOutputData.getJobRunTime());
        return jobInputData;
    }

    /**
     * Does nothing when no collection limiter exists. The limiter recomputes its limits first and
     * both are then pushed into the queue; a negative limit is logged as unlimited.
     */
    private void refreshLimits(QueueStorage queue) {
        CollectionLimiter limiter = ServiceController.get().getCollectionLimiter();
        if (limiter == null) {
            return;
        }
        limiter.refreshLimits();

        Integer exporterLimit = limiter.getExporterLimit();
        Long flowPerMinuteLimit = limiter.getFlowPerMinuteLimit();

        logger.debug("Exporter limit set to: " + (exporterLimit >= 0 ? exporterLimit : "unlimited"));
        queue.setExporterLimit(exporterLimit);

        logger.debug("Flow per minute limit set to: " + (flowPerMinuteLimit >= 0 ? flowPerMinuteLimit : "unlimited"));
        queue.setFlowPerMinuteLimit(flowPerMinuteLimit);
    }

    /**
     * The merged map combines job detail and trigger data for the current execution. Values put
     * here are seen by the running job and by jobWasExecuted, and reach the next job only because
     * triggerJob passes this map as its trigger data.
     */
    private JobDataMap getJobDataMapFromContext(JobExecutionContext context) {
        return context.getMergedJobDataMap();
    }

    /**
     * Adds this run's email output and drops its input before forwarding the map, so the
     * performance job sees outputs only.
     */
    private void afterEmailSender(JobExecutionContext context) {
        JobDataMap jobDataMap = createEmailOutputData(context);
        jobDataMap.remove(EmailSenderJob.EmailJobInputData.MAP_KEY);
        triggerJob(PERFORMANCE_PERSISTANCE_JOB_NAME, jobDataMap);
    }

    /**
     * A scheduling failure is only logged, which ends the chain for this cycle.
     */
    void triggerJob(String jobName, JobDataMap jobDataMap) {
        try {
            AggregationScheduler.get().scheduler().
                    triggerJob(JobKey.jobKey(jobName, JOB_GROUP_NAME), jobDataMap);
        } catch (SchedulerException e) {
            logger.error("Unable to trigger " + jobName + " job", e);
        }
    }

    /**
     * Wraps the email job's run time in its output object and stores it in the merged map, which
     * is returned for forwarding.
     */
    JobDataMap createEmailOutputData(JobExecutionContext context) {
        EmailSenderJob.EmailJobOutputData outputData = new EmailSenderJob.EmailJobOutputData();
        outputData.setJobRunTime(context.getJobRunTime());
        JobDataMap jobDataMap = getJobDataMapFromContext(context);
        jobDataMap.put(EmailSenderJob.EmailJobOutputData.MAP_KEY, outputData);
        return jobDataMap;
    }

    /**
     * Stores the volume job's run time on that job's output object, then passes the map on to the
     * email sender.
     */
    private void afterVolumeTrigger(JobExecutionContext context) {
        JobDataMap jobDataMap = getJobDataMapFromContext(context);
        setVolumeTriggerJobRunTime(jobDataMap, context.getJobRunTime());
        triggerJob(EMAIL_SENDER_JOB_NAME, jobDataMap);
    }

    /**
     * Drops the aggregator input so it is not kept in the map after the run.
     */
    private void afterAggregator(JobExecutionContext context) {
        JobDataMap jobDataMap = getJobDataMapFromContext(context);
        jobDataMap.remove(TrafficAggregator.AggregatorJobInputData.MAP_KEY);
    }

    /**
     * True when either the grain two or grain three boundary falls on the given time.
     */
    boolean shouldTriggerAggregator(Date date) {
        boolean aggregateG1toG2 = shouldAggregate(date, TrafficGrain.TWO);
        boolean aggregateG2toG3 = shouldAggregate(date, TrafficGrain.THREE);

        boolean shouldTriggerAggregator = aggregateG1toG2 || aggregateG2toG3;
        return shouldTriggerAggregator;
    }

    /**
     * Mutates the output object already stored in the map in place, so the volume alarm job must
     * have stored it under its MAP_KEY before this call.
     */
    void setVolumeTriggerJobRunTime(JobDataMap jobDataMap, long jobRunTime) {
        VolumeAlarmTriggerJob.JobOutputData jobOutputData = (VolumeAlarmTriggerJob.JobOutputData)
                jobDataMap.get(VolumeAlarmTriggerJob.JobOutputData.MAP_KEY);
        jobOutputData.setJobRunTime(jobRunTime);
    }

    /**
     * Removes the writer's counters and forwards the rest, including the writer's output, to the
     * volume alarm job.
     */
    private void afterTrafficWriter(JobExecutionContext context) {
        JobDataMap jobDataMap = getJobDataMapFromContext(context);
        jobDataMap.remove(TrafficWriter.JobInputData.MAP_KEY);
        triggerJob(VOLUME_ALARM_JOB, jobDataMap);
    }

    /**
     * Triggers the database cleanup job. This method only triggers the job if it
     * wasn't triggered yet or if it was triggered more than a day ago
     */
    private void triggerCleanUpJob() {
        try {
            Calendar lastDay = Calendar.getInstance();
            lastDay.add(Calendar.DAY_OF_YEAR, -1);

            if (cleanUpTime == null || cleanUpTime.before(lastDay.getTime())) {
                AggregationScheduler.get().scheduler().triggerJob(JobKey.jobKey(CLEANUP_JOB_NAME, JOB_GROUP_NAME));
                cleanUpTime = new Date();
            }
        } catch (SchedulerException e) {
            logger.error("Unable to trigger database cleanup", e);
        }
    }

    private void loadAndSetFilters() {
        FilterActionSet filterActionSet = loadFilterActionSet();
        setFilterActionSet(filterActionSet);
    }

    /**
     * Each call opens its own EntityManager and closes it in finally. On any exception an empty
     * FilterActionSet is returned, so the buffer then applies no filters.
     */
    private FilterActionSet loadFilterActionSet() {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            FilterActionSet filterActionSet = null;
            FilterActionManagerImpl manager = new FilterActionManagerImpl(em);
            filterActionSet = manager.findByServiceName("NETFLOW", "ACCEPT");
            return filterActionSet;
        } catch (Exception e) {
            logger.error("Error while loading netflow filters from database, no filtering will be done", e);
        } finally {
            em.close();
        }

        return new FilterActionSet();
    }

    /**
     * Replaces the buffer's filters with the given set.
     */
    private void setFilterActionSet(FilterActionSet filterActionSet) {
        buffer.setFilters(filterActionSet);
    }

    /**
     * An empty result or any exception clears the buffer's ratios, so stale ratios never remain
     * after a reload.
     */
    private void loadAndSetRatios() {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            List<ExporterSampleRatio> ratios = null;
            ServiceConfigurationManager manager = new ServiceConfigurationManagerImpl();
            manager.setEm(em);
            ratios = manager.getAllSampleRatios();
            if (ratios != null && !ratios.isEmpty()) {
                buffer.setSampleRatios(ratios);
            } else {
                buffer.clearSampleRatios();
            }
        } catch (Exception e) {
            buffer.clearSampleRatios();
            logger.error("Error while loading netflow exporter ratios from database, no ratios will be applied", e);
        } finally {
            em.close();
        }
    }

    /**
     * Method should define if aggregation should be done for one min aggregation
     * values used if we want these values in grain 2 and value five min aggregation in
     * grain three period
     *
     * @param currentTime aggregation running time
     * @param grain       grain aggregation is called for
     * @return boolean should we trigger aggregation or not
     */
    boolean shouldAggregate(Date currentTime, TrafficGrain grain) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentTime);

        int minute = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR);

        switch (grain) {
            case TWO:
            case THREE:
                long minutesInDay = minute + hour * 60;
                return minutesInDay % grain.periodInMinutes() == 0;
            default:
                throw new IllegalArgumentException(grain + " is not supported");
        }
    }

    /**
     * Interrupts only threads that are still alive, then drops all three references; afterwards
     * the counter getters return empty lists.
     */
    public void interrupt() {
        if (exporterAggregation.isAlive()) {
            exporterAggregation.interrupt();
        }
        if (patternAggregation.isAlive()) {
            patternAggregation.interrupt();
        }
        if (userMappingAggregator.isAlive()) {
            userMappingAggregator.interrupt();
        }

        exporterAggregation = null;
        patternAggregation = null;
        userMappingAggregator = null;
    }

    /**
     * Reloads the accept filters from the database and adds a REJECT action for the removed
     * exporter's address, so its flows are dropped while removal is under way. Starting from a
     * fresh load keeps such actions from piling up.
     */
    @Override
    public void onExporterRemove(Device device) {
        FilterAction filterAction = createAggregatorFilterForDevice(device);
        FilterActionSet filterActionSet = loadFilterActionSet();
        filterActionSet.addAction(filterAction);
        setFilterActionSet(filterActionSet);
    }

    @Override
    public void onExporterRemovalDone(Device device) {
        loadAndSetFilters();
    }

    /**
     * Builds a criterion matching the exporter field against the device's IP address in string
     * form, with a REJECT action.
     */
    private FilterAction createAggregatorFilterForDevice(Device device) {
        String exporterIpAddress = device.getIpAddress().toString();
        SimpleCriterion crit = new SimpleCriterion("ADDRESS_EQUALS",
                NetflowFieldKeys.EXPORTER.name(), exporterIpAddress);

        FilterAction filterAction = new FilterAction();
        filterAction.setAction("REJECT");
        filterAction.setCriterion(crit);
        return filterAction;
    }

    /**
     * Hands the Elastic client to ElasticSettingsManager to prepare the database before the
     * aggregation threads start.
     */
    private void prepareElasticDatabase() {
        RestHighLevelClient client = ElasticConnectionProvider.ecpInstance.getClient();
        ElasticSettingsManager emp = new ElasticSettingsManager(client);
        emp.prepareElasticDatabase();
    }
}
