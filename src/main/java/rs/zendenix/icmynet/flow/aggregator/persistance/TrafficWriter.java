/*
 * Runs as a Quartz job that reads the counter lists and an aggregationTime from the merged job
 * data map. It checks throughput alarms against all the counters combined, then writes the
 * counters to Elasticsearch using the write properties that PartitionManager derives for that
 * time. The counts, timings and new alarm maps go back into the same map as a JobOutputData.
 * executeJob relies on the elasticSettingsManager that obtainConnection creates when test mode is
 * off.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestHighLevelClient;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.elastic.ElasticSettingsManager;
import rs.zendenix.icmynet.flow.aggregator.alarm.throughput.ThroughputAlarmTrigger;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.ElasticTrafficWritter;
import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.model.elastic.NetflowIndicesCache;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.User;

/**
 * Writer for counts
 *
 */
@DisallowConcurrentExecution
public class TrafficWriter extends ConnectionJob {
    private static Logger logger = LogManager.getLogger(TrafficWriter.class);
    /**
     * When true, obtainConnection skips the Elasticsearch ping, and elasticSettingsManager stays
     * null.
     */
    private boolean testMode;
    /**
     * Copied from the Elastic writer after each successful write and also reported in the job
     * output.
     */
    private long counted;
    private long nodes;
    private ElasticSettingsManager elasticSettingsManager;

    /**
     * Result of one run, stored under MAP_KEY on every run. When the run is skipped or fails
     * before the end, the counts and timings stay zero and the alarm maps stay empty.
     */
    public static class JobOutputData {
        public static final String MAP_KEY = TrafficWriter.class.getSimpleName() + "-output";
        private long counted;
        private long nodes;
        /**
         * Both timings are wall-clock milliseconds taken from System.currentTimeMillis
         * differences.
         */
        private long writeTime;
        private long alarmTime;
        /**
         * Each event is mapped to its users. The run replaces these maps with the trigger's maps.
         */
        private Map<Event, List<User>> newActiveAlarms = new HashMap<>();
        private Map<Event, List<User>> newInactiveAlarms = new HashMap<>();

        public long getCounted() {
            return counted;
        }

        public void setCounted(long counted) {
            this.counted = counted;
        }

        public long getNodes() {
            return nodes;
        }

        public void setNodes(long nodes) {
            this.nodes = nodes;
        }

        public long getWriteTime() {
            return writeTime;
        }

        public void setWriteTime(long writeTime) {
            this.writeTime = writeTime;
        }

        public long getAlarmTime() {
            return alarmTime;
        }

        public void setAlarmTime(long alarmTime) {
            this.alarmTime = alarmTime;
        }

        public Map<Event, List<User>> getNewActiveAlarms() {
            return newActiveAlarms;
        }

        public void setNewActiveAlarms(Map<Event, List<User>> newActiveAlarms) {
            this.newActiveAlarms = newActiveAlarms;
        }

        public Map<Event, List<User>> getNewInactiveAlarms() {
            return newInactiveAlarms;
        }

        public void setNewInactiveAlarms(Map<Event, List<User>> newInactiveAlarms) {
            this.newInactiveAlarms = newInactiveAlarms;
        }
    }

    /**
     * Counters supplied by the caller under MAP_KEY. Each list starts empty, so a list that is
     * never set contributes nothing to the alarms or the write.
     */
    public static class JobInputData {
        public static final String MAP_KEY = TrafficWriter.class.getSimpleName() + "-input";
        private List<SmartCounter> patternCounters = new LinkedList<>();
        private List<SmartCounter> exporterCounters = new LinkedList<>();
        private List<SmartCounter> interfaceCounters = new LinkedList<>();
        private List<SmartCounter> userMappingCounters = new LinkedList<>();

        public List<SmartCounter> getPatternCounters() {
            return patternCounters;
        }

        public void setPatternCounters(List<SmartCounter> patternCounters) {
            this.patternCounters = patternCounters;
        }

        public List<SmartCounter> getExporterCounters() {
            return exporterCounters;
        }

        public void setExporterCounters(List<SmartCounter> exporterCounters) {
            this.exporterCounters = exporterCounters;
        }

        public List<SmartCounter> getInterfaceCounters() {
            return interfaceCounters;
        }

        public void setInterfaceCounters(List<SmartCounter> interfaceCounters) {
            this.interfaceCounters = interfaceCounters;
        }

        public List<SmartCounter> getUserMappingCounters() {
            return userMappingCounters;
        }

        public void setUserMappingCounters(List<SmartCounter> userMappingCounters) {
            this.userMappingCounters = userMappingCounters;
        }
    }

    /**
     * Steps run in this order: partition properties, alarm check, optional Elastic preparation,
     * counter write, cache clearing, then output. Any exception stops the remaining steps, rolls
     * back the JDBC connection and is logged rather than rethrown.
     */
    public void executeJob(JobExecutionContext context) {
        JobOutputData jobOutputData = new JobOutputData();
        JobDataMap jobDataMap = context.getMergedJobDataMap();
        long alarmTime;
        // alarmTime needs no initial value because it is only read after the alarm step assigns
        // it.
        long writeTime = 0;
        try {
            // If the input key is absent this is null, and the first getter call below throws into
            // the catch block.
            JobInputData jobInputData = (JobInputData) jobDataMap.get(JobInputData.MAP_KEY);
            Date aggregationTime = (Date) jobDataMap.get("aggregationTime");
            // Without both a connection and a time, only a warning is logged, and the default
            // output is still stored.
            if (connection != null && aggregationTime != null) {
                long start = System.currentTimeMillis();
                logger.info("Writing counters for " + aggregationTime);
                PartitionManager partitions = new PartitionManager(connection);
                WriteProperties properties = partitions.getWriteProperties(aggregationTime);
                // ALARMS
                start = System.currentTimeMillis();
                // The lists are copied into a new ArrayList so that addAll does not grow the
                // caller's exporter list. The combined order is exporter, interface, pattern, then
                // user mapping.
                List<SmartCounter> data = new ArrayList<>(jobInputData.getExporterCounters());
                data.addAll(jobInputData.getInterfaceCounters());
                data.addAll(jobInputData.getPatternCounters());
                data.addAll(jobInputData.getUserMappingCounters());
                ThroughputAlarmTrigger trigger = new ThroughputAlarmTrigger(data, aggregationTime);
                trigger.checkForTriggeredAlarms();
                alarmTime = System.currentTimeMillis() - start;
                // Records whether this run prepared the database, so that the indices cache is
                // cleared after the write.
                boolean initializedHere = false;
                // prepare Elastic database if it is not initialized yet
                if (!ElasticSettingsManager.isElasticInitialized()) {
                    elasticSettingsManager.prepareElasticDatabase(false);
                    initializedHere = true;
                }

                // COUNTERS
                start = System.currentTimeMillis();
                // write to Elastic
                ElasticTrafficWritter etw = new ElasticTrafficWritter();
                // The writer gets the original lists, not the combined copy used for alarms.
                etw.setExporterCounters(jobInputData.getExporterCounters());
                etw.setInterfaceCounters(jobInputData.getInterfaceCounters());
                etw.setPatternCounters(jobInputData.getPatternCounters());
                etw.setUserMappingCounters(jobInputData.getUserMappingCounters());
                etw.write(properties);
                counted = etw.getCounted();
                nodes = etw.getNodes();
                writeTime = System.currentTimeMillis() - start;
                logger.debug("Writing data to Elasticsearch is completed.");

                // The cache is cleared either after this run's own initialization or when the flag
                // was set elsewhere. Resetting the flag stops later runs from clearing it again.
                if (initializedHere || ElasticSettingsManager.shouldClearCacheAfterInitialization()) {
                    NetflowIndicesCache.get().clearCache();
                    ElasticSettingsManager.setShouldClearCacheAfterInitialization(false);
                }

                //result
                jobOutputData.setNewActiveAlarms(trigger.getNewActiveAlarms());
                jobOutputData.setNewInactiveAlarms(trigger.getNewInactiveAlarms());
                jobOutputData.setCounted(counted);
                jobOutputData.setNodes(nodes);
                jobOutputData.setWriteTime(writeTime);
                jobOutputData.setAlarmTime(alarmTime);
            } else {
                logger.warn("No connection found, or no time set, unable to write counters to database");
            }
        } catch (Exception e) {
            // The rollback result is ignored, so that the original exception is the one logged.
            if (this.connection != null) {
                try {
                    this.connection.rollback();
                } catch (SQLException e1) {
                    // do nothing
                }
            }
            logger.error("Could not write counters to database", e);
        }
        // Placed outside the try, so downstream readers always find an output object, even after a
        // failure.
        jobDataMap.put(JobOutputData.MAP_KEY, jobOutputData);
    }

    @Override
    protected void obtainConnection() throws Exception {

        // The superclass connection is obtained first. The Elastic check then runs only after the
        // JDBC side succeeded.
        super.obtainConnection();

        if (!testMode) { // check elastic connection whether is OK!
            RestHighLevelClient client = ElasticConnectionProvider.ecpInstance.getClient();
            this.elasticSettingsManager = new ElasticSettingsManager(client);
            // A failed ping throws, so the connection step fails before executeJob can write
            // anything.
            if (!this.elasticSettingsManager.pingElasticDatabase()) {
                throw new Exception("Elasticsearch could not be reached");
            }
        }
    }

    /**
     * Returns this for chaining. There is no way to switch test mode back off.
     */
    public TrafficWriter setTestMode() {
        this.testMode = true;
        return this;
    }

}
