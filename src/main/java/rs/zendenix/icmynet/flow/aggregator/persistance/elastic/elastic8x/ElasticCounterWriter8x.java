/*
 * Abstract base that keeps per-category lists of SmartCounter objects and writes them to
 * Elasticsearch in seven categories: total, AS, conversation, host, protocol, QoS and service.
 * Subclasses fill the lists through addCounters and implement each write method. Callers then
 * invoke write(), which stores the client and properties in shared fields and runs the category
 * writers in a fixed order. Each category writer has its own try/catch, so a failure is logged and
 * the next category still runs. The counted total and the node set are exposed afterwards for the
 * caller to sum across writers.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.elastic8x;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.elastic.netflow.IndexFields;
import rs.zendenix.icmynet.elastic.netflow.IndexUnits;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.persistance.WriteProperties;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;
import rs.zendenix.icmynet.utility.server.MethodLogger;

/**
 * Base class for creating counters that will be sent to Elastic database
 */
public abstract class ElasticCounterWriter8x {
    private static Logger logger = LogManager.getLogger(ElasticCounterWriter8x.class);

    /**
     * Field names are read from the IndexUnits byte group once, when the class loads, and shared
     * as protected strings by every subclass; the flow and packet groups below follow the same
     * pattern.
     */
    protected static final String BYTE = IndexUnits.BYTE.getFieldName();
    protected static final String BYTE_DOWNLOAD = IndexUnits.BYTE_DOWNLOAD.getFieldName();
    protected static final String BYTE_DST = IndexUnits.BYTE_DST.getFieldName();
    protected static final String BYTE_DST_IN = IndexUnits.BYTE_DST_IN.getFieldName();
    protected static final String BYTE_DST_OUT = IndexUnits.BYTE_DST_OUT.getFieldName();
    protected static final String BYTE_IN = IndexUnits.BYTE_IN.getFieldName();
    protected static final String BYTE_INIT = IndexUnits.BYTE_INIT.getFieldName();
    protected static final String BYTE_IN_DST = IndexUnits.BYTE_IN_DST.getFieldName();
    protected static final String BYTE_IN_SRC = IndexUnits.BYTE_IN_SRC.getFieldName();
    protected static final String BYTE_OUT = IndexUnits.BYTE_OUT.getFieldName();
    protected static final String BYTE_OUT_DST = IndexUnits.BYTE_OUT_DST.getFieldName();
    protected static final String BYTE_OUT_SRC = IndexUnits.BYTE_OUT_SRC.getFieldName();
    protected static final String BYTE_RESP = IndexUnits.BYTE_RESP.getFieldName();
    protected static final String BYTE_SRC = IndexUnits.BYTE_SRC.getFieldName();
    protected static final String BYTE_SRC_IN = IndexUnits.BYTE_SRC_IN.getFieldName();
    protected static final String BYTE_SRC_OUT = IndexUnits.BYTE_SRC_OUT.getFieldName();
    protected static final String BYTE_UPLOAD = IndexUnits.BYTE_UPLOAD.getFieldName();

    protected static final String FLOW = IndexUnits.FLOW.getFieldName();
    protected static final String FLOW_DOWNLOAD = IndexUnits.FLOW_DOWNLOAD.getFieldName();
    protected static final String FLOW_DST = IndexUnits.FLOW_DST.getFieldName();
    protected static final String FLOW_DST_IN = IndexUnits.FLOW_DST_IN.getFieldName();
    protected static final String FLOW_DST_OUT = IndexUnits.FLOW_DST_OUT.getFieldName();
    protected static final String FLOW_IN = IndexUnits.FLOW_IN.getFieldName();
    protected static final String FLOW_INIT = IndexUnits.FLOW_INIT.getFieldName();
    protected static final String FLOW_IN_DST = IndexUnits.FLOW_IN_DST.getFieldName();
    protected static final String FLOW_IN_SRC = IndexUnits.FLOW_IN_SRC.getFieldName();
    protected static final String FLOW_OUT = IndexUnits.FLOW_OUT.getFieldName();
    protected static final String FLOW_OUT_DST = IndexUnits.FLOW_OUT_DST.getFieldName();
    protected static final String FLOW_OUT_SRC = IndexUnits.FLOW_OUT_SRC.getFieldName();
    protected static final String FLOW_RESP = IndexUnits.FLOW_RESP.getFieldName();
    protected static final String FLOW_SRC = IndexUnits.FLOW_SRC.getFieldName();
    protected static final String FLOW_SRC_IN = IndexUnits.FLOW_SRC_IN.getFieldName();
    protected static final String FLOW_SRC_OUT = IndexUnits.FLOW_SRC_OUT.getFieldName();
    protected static final String FLOW_UPLOAD = IndexUnits.FLOW_UPLOAD.getFieldName();

    protected static final String PACK = IndexUnits.PACK.getFieldName();
    protected static final String PACK_DOWNLOAD = IndexUnits.PACK_DOWNLOAD.getFieldName();
    protected static final String PACK_DST = IndexUnits.PACK_DST.getFieldName();
    protected static final String PACK_DST_IN = IndexUnits.PACK_DST_IN.getFieldName();
    protected static final String PACK_DST_OUT = IndexUnits.PACK_DST_OUT.getFieldName();
    protected static final String PACK_IN = IndexUnits.PACK_IN.getFieldName();
    protected static final String PACK_INIT = IndexUnits.PACK_INIT.getFieldName();
    protected static final String PACK_IN_DST = IndexUnits.PACK_IN_DST.getFieldName();
    protected static final String PACK_IN_SRC = IndexUnits.PACK_IN_SRC.getFieldName();
    protected static final String PACK_OUT = IndexUnits.PACK_OUT.getFieldName();
    protected static final String PACK_OUT_DST = IndexUnits.PACK_OUT_DST.getFieldName();
    protected static final String PACK_OUT_SRC = IndexUnits.PACK_OUT_SRC.getFieldName();
    protected static final String PACK_RESP = IndexUnits.PACK_RESP.getFieldName();
    protected static final String PACK_SRC = IndexUnits.PACK_SRC.getFieldName();
    protected static final String PACK_SRC_IN = IndexUnits.PACK_SRC_IN.getFieldName();
    protected static final String PACK_SRC_OUT = IndexUnits.PACK_SRC_OUT.getFieldName();
    protected static final String PACK_UPLOAD = IndexUnits.PACK_UPLOAD.getFieldName();

    /**
     * Document field names are resolved from IndexFields in the same way, once per class load.
     */
    protected static final String AS = IndexFields.AS.getFieldName();
    protected static final String DESTINATION = IndexFields.DESTINATION.getFieldName();
    protected static final String EXPORTER = IndexFields.EXPORTER.getFieldName();
    protected static final String GRAIN = IndexFields.GRAIN.getFieldName();
    protected static final String HOST = IndexFields.HOST.getFieldName();
    protected static final String INDEX_TAG = IndexFields.INDEX_TAG.getFieldName();
    protected static final String INTERFACE = IndexFields.INTERFACE.getFieldName();
    protected static final String IS_SOURCE_INITIATOR = IndexFields.IS_SOURCE_INITIATOR.getFieldName();
    protected static final String PATTERN = IndexFields.PATTERN.getFieldName();
    protected static final String PORT = IndexFields.PORT.getFieldName();
    protected static final String PROTOCOL = IndexFields.PROTOCOL.getFieldName();
    protected static final String SERVICE = IndexFields.SERVICE.getFieldName();
    protected static final String SET = IndexFields.SET.getFieldName();
    protected static final String SOURCE = IndexFields.SOURCE.getFieldName();
    protected static final String SUBNET = IndexFields.SUBNET.getFieldName();
    protected static final String TENANT_ID = IndexFields.TENANT_ID.getFieldName();
    protected static final String TIME = IndexFields.TIME.getFieldName();
    protected static final String TOS = IndexFields.TOS.getFieldName();
    protected static final String USER_ID = IndexFields.USER_ID.getFieldName();

    /**
     * This pattern produces an eight-digit year-month-day string with no separators.
     */
    public static final String SUFFIX_TIME_FORMAT = "yyyyMMdd";
    /**
     * DateTimeFormatter is immutable and thread-safe, so one instance per writer can be reused for
     * every document.
     */
    protected DateTimeFormatter suffixFormatter = DateTimeFormatter.ofPattern(SUFFIX_TIME_FORMAT);
    /**
     * The single trailing S prints one fraction-of-second digit, so times carry tenths of a second
     * and drop anything finer.
     */
    public static final String INDEX_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
    protected DateTimeFormatter elkTimeFormatter = DateTimeFormatter.ofPattern(INDEX_TIME_FORMAT);

    /**
     * There is one list per category, each paired with the write method of the same name; all
     * start empty and are filled only through subclass addCounters.
     */
    protected List<SmartCounter> asCounters = new ArrayList<>();
    protected List<SmartCounter> conversationCounters = new ArrayList<>();
    protected List<SmartCounter> hostCounters = new ArrayList<>();
    protected List<SmartCounter> protocolCounters = new ArrayList<>();
    protected List<SmartCounter> qosCounters = new ArrayList<>();
    protected List<SmartCounter> serviceCounters = new ArrayList<>();
    protected List<SmartCounter> totalCounters = new ArrayList<>();

    /**
     * Both fields are null until write() assigns them, so getGrainStartTime and any code reading
     * them only work during or after a write() call.
     */
    protected WriteProperties properties;
    protected ElasticsearchClient client;

    /**
     * This class never updates counted; getCounted returns whatever subclasses store, starting
     * from zero.
     */
    protected long counted;

    /**
     * A HashSet keeps each key once, so callers reading size() get a count of distinct keys rather
     * than of insertions.
     */
    protected HashSet<String> nodeSet = new HashSet<>();

    protected abstract void addCounters(List<SmartCounter> counters);
    protected abstract void writeAs();
    protected abstract void writeConversation();
    protected abstract void writeHost();
    protected abstract void writeProtocol();
    protected abstract void writeQos();
    protected abstract void writeService();
    protected abstract void writeTotal();

    /**
     * The client and properties are assigned before any category runs and are overwritten on every
     * call. Categories run in this order: total, AS, conversation, host, protocol, QoS, service.
     * Each catch covers only Exception, so an Error thrown by one writer stops the remaining
     * categories.
     */
    public void write(ElasticsearchClient client, WriteProperties properties) {
        this.client = client;
        this.properties = properties;
        try {
            MethodLogger.logAndExecute(this::writeTotal, getClass(), "writeTotal");
        } catch (Exception e) {
            logger.error("Error during writing Total to Elastic db: ", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeAs, getClass(), "writeAs");
        } catch (Exception e) {
            logger.error("Error during writing AS to Elastic db: ", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeConversation, getClass(), "writeConversation");
        } catch (Exception e) {
            logger.error("Error during writing Conversation to Elastic db: ", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeHost, getClass(), "writeHost");
        } catch (Exception e) {
            logger.error("Error during writing Host to Elastic db: ", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeProtocol, getClass(), "writeProtocol");
        } catch (Exception e) {
            logger.error("Error during writing Protocol to Elastic db: ", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeQos, getClass(), "writeQos");
        } catch (Exception e) {
            logger.error("Error during writing Qos to Elastic db: ", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeService, getClass(), "writeService");
        } catch (Exception e) {
            logger.error("Error during writing Service to Elastic db: ", e);
        }
    }

    /**
     * The key is the scope type's name() followed by the scope id in parentheses. For example, a
     * scope type whose name() is X with id 7 gives "X(7)", and equal type and id always give the
     * same key.
     */
    protected String getNodeKey(SmartCounter counter) {
        StringBuffer key = new StringBuffer(counter.getScopeType().name());
        key.append("(");
        key.append(counter.getScopeId());
        key.append(")");
        return key.toString();
    }

    /**
     * properties.getTimeG1() is taken as the grain end in epoch milliseconds, and the grain length
     * is subtracted to get the start. For example, an end of 600000 ms with interval 1 gives a
     * start at 540000 ms, and any other interval gives 300000 ms. This needs properties already
     * set by write().
     */
    protected LocalDateTime getGrainStartTime() {
        Instant endTimeInstant = Instant.ofEpochMilli(properties.getTimeG1());
        // Only an interval of exactly 1 selects 60 seconds; zero, negative or any other value
        // falls back to 300.
        int seconds = AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1 ? 60 : 300;
        // interval 1 means one minute, anything else five minutes
        Instant startTimeInstant = endTimeInstant.minus(seconds, ChronoUnit.SECONDS);
        // Converting at UTC keeps the result the same whatever the JVM's default time zone is.
        return LocalDateTime.ofInstant(startTimeInstant, ZoneOffset.UTC);
    }

    public long getCounted() {
        return counted;
    }

    /**
     * The live field is returned, not a copy, so changes made by the caller show up in this
     * writer.
     */
    public HashSet<String> getNodeSet() {
        return nodeSet;
    }
}
