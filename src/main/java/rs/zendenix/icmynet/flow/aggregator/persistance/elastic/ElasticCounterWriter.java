/*
 * Abstract base for writing aggregated traffic counters to Elasticsearch. The write method stores
 * a client and write properties, then runs seven category writers in a fixed order: total, AS,
 * conversation, host, protocol, QoS and service. Each writer runs through MethodLogger inside its
 * own try/catch, so a failing category is logged and the later ones still run. Subclasses
 * implement the writers against the shared counter lists, the field-name constants, the formatters
 * and the helpers. getGrainStartTime depends on write having set the properties first.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestHighLevelClient;

import rs.zendenix.icmynet.elastic.netflow.IndexFields;
import rs.zendenix.icmynet.elastic.netflow.IndexUnits;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.persistance.WriteProperties;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;
import rs.zendenix.icmynet.utility.server.MethodLogger;

public abstract  class ElasticCounterWriter {

  /**
   * Receives only the per-category errors caught in write.
   */
  private static Logger logger = LogManager.getLogger(ElasticCounterWriter.class);

  /**
   * Metric field names are resolved once, when the class loads, from IndexUnits; they fall into
   * the BYTE, FLOW and PACK families, each split by direction and role suffixes so subclasses can
   * name document fields without repeating lookups.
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
   * Dimension and metadata field names come from IndexFields, resolved once at class load like the
   * metric names above.
   */
  protected static final String AS =  IndexFields.AS.getFieldName();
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
   * The pattern gives eight digits (year, month, day) with no separators; it is public so other
   * code can parse or build the same suffix.
   */
  public static final String SUFFIX_TIME_FORMAT = "yyyyMMdd";
  /**
   * DateTimeFormatter is immutable, so sharing one instance across calls needs no synchronization.
   */
  protected DateTimeFormatter suffixFormatter = DateTimeFormatter.ofPattern(SUFFIX_TIME_FORMAT);

  /**
   * The single S prints one fraction-of-second digit (tenths), so any finer precision is dropped
   * from the formatted time.
   */
  public static final String INDEX_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
  protected DateTimeFormatter elkTimeFormatter = DateTimeFormatter.ofPattern(INDEX_TIME_FORMAT);

  /**
   * One list per category write method, matched by name; all start empty, and nothing in this
   * class adds to them, so their content is whatever subclasses put there.
   */
  protected java.util.List<SmartCounter> asCounters = new ArrayList<>();
  protected java.util.List<SmartCounter> conversationCounters = new ArrayList<>();
  protected java.util.List<SmartCounter> hostCounters = new ArrayList<>();
  protected java.util.List<SmartCounter> protocolCounters = new ArrayList<>();
  protected java.util.List<SmartCounter> qosCounters = new ArrayList<>();
  protected java.util.List<SmartCounter> serviceCounters = new ArrayList<>();
  protected java.util.List<SmartCounter> totalCounters = new ArrayList<>();
  /**
   * Both fields stay null until write is called and are replaced on every call; methods that read
   * them, such as getGrainStartTime, throw NullPointerException if used before write.
   */
  protected WriteProperties properties;
  protected RestHighLevelClient client;
  /**
   * Starts at zero; this class only exposes it through getCounted and never changes it.
   */
  protected long counted;
  /**
   * Exposed directly by getNodeSet; a HashSet drops duplicate entries.
   */
  protected HashSet<String> nodeSet = new HashSet<>();

  public ElasticCounterWriter() {

  }

  /**
   * Each category runs in its own try/catch that catches Exception, so an error in one category is
   * logged and the next one still runs; an Error is not caught and would stop the sequence.
   */
  public void write(RestHighLevelClient client, WriteProperties properties) {
    this.client = client;
    this.properties = properties;
    try {
      // The method reference is passed with the runtime class and the method name so that
      // MethodLogger can attribute its logging to the concrete subclass.
      MethodLogger.logAndExecute(this::writeTotal, this.getClass(), "writeTotal");
    }  catch (Exception e){
      logger.error("Error during writing Total to Elastic db: ", e);
    }
    try {
      MethodLogger.logAndExecute(this::writeAs, this.getClass(), "writeAs");
    } catch (Exception e){
      logger.error("Error during writing AS to Elastic db: ", e);
    }
    try {
      MethodLogger.logAndExecute(this::writeConversation, this.getClass(), "writeConversation");
    } catch (Exception e){
      logger.error("Error during writing Conversation to Elastic db: ", e);
    }
    try {
      MethodLogger.logAndExecute(this::writeHost, this.getClass(), "writeHost");
    } catch (Exception e){
      logger.error("Error during writing Host to Elastic db: ", e);
    }
    try {
      MethodLogger.logAndExecute(this::writeProtocol, this.getClass(), "writeProtocol");
    } catch (Exception e){
      logger.error("Error during writing Protocol to Elastic db: ", e);
    }
    try {
      MethodLogger.logAndExecute(this::writeQos, this.getClass(), "writeQos");
    } catch (Exception e){
      logger.error("Error during writing Qos to Elastic db: ", e);
    }
    try {
      MethodLogger.logAndExecute(this::writeService, this.getClass(), "writeService");
    } catch (Exception e){
      logger.error("Error during writing Service to Elastic db: ", e);
    }
  }

  /**
   * Write Total objects
   */
  protected abstract void writeTotal();

  /**
   * Write As objects
   */
  protected abstract void writeAs();

  /**
   * Write Conversation objects
   */
  protected abstract void writeConversation();

  /**
   * Write Host objects
   */
  protected abstract void writeHost();

  /**
   * Write Protocol objects
   */
  protected abstract void writeProtocol();

  /**
   * Write Qos objects
   */
  protected abstract void writeQos();

  /**
   * Write Service objects
   */
  protected abstract void writeService();

  /**
   * Builds a key of the form SCOPE_TYPE(scopeId).
   */
  protected String getNodeKey(SmartCounter obj){
    // The key is the enum constant name of the scope type followed by the scope id in parentheses;
    // for example, a constant X with id 42 yields X(42).
    StringBuffer key = new StringBuffer(obj.getScopeType().name());
    key.append("(");
    key.append(obj.getScopeId());
    key.append(")");
    return key.toString();
  }

  /**
   * Start of the grain: end time minus one or five minutes, depending on the aggregation interval.
   */
  protected LocalDateTime getGrainStartTime(){
    // getTimeG1 is read as epoch milliseconds and taken as the end of the grain.
    Instant endTimeInstant = Instant.ofEpochMilli(properties.getTimeG1());
    // Only an aggregation interval of exactly 1 gives 60 seconds; any other value, including 5, 0
    // or a negative number, gives 300 seconds.
    int seconds = AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1 ? 60 : 5*60;
    // Worked example: an end of 600000 ms with interval 1 gives a start of 540000 ms; with any
    // other interval it gives 300000 ms.
    Instant startTimeInstant = endTimeInstant.minus(seconds, ChronoUnit.SECONDS);
    // Converting at UTC makes the result independent of the JVM default time zone; the returned
    // LocalDateTime carries no offset, so callers must treat it as UTC.
    LocalDateTime startTime = LocalDateTime.ofInstant(startTimeInstant, ZoneOffset.UTC);
    return startTime;
  }

  /**
   * Always zero unless a subclass assigns the field, since this class never updates it.
   */
  public long getCounted() {
    return counted;
  }

  /**
   * Returns the live set rather than a copy, so changes made by the caller show up in this writer.
   */
  public HashSet<String> getNodeSet() {
    return nodeSet;
  }
}
