package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.utility.server.MethodLogger;

/**
 * Prototype class for writing counters to the database.
 *
 */
public abstract class CounterWriter {

    private static Logger logger = LogManager.getLogger(CounterWriter.class);

    /**
     * Each scope has its own list, created empty by the constructor. Subclasses fill these lists
     * and write them in the matching writeX method.
     */
    protected List<SmartCounter> asCounters;
    protected List<SmartCounter> conversationCounters;
    protected List<SmartCounter> hostCounters;
    protected List<SmartCounter> protocolCounters;
    protected List<SmartCounter> qosCounters;
    protected List<SmartCounter> serviceCounters;
    protected List<SmartCounter> totalCounters;

    /**
     * Exposed through getCounted and getNodeSet. The set is returned live, not as a copy.
     */
    protected long counted = 0;
    protected HashSet<String> nodeSet = new HashSet<String>();

    /**
     * Stored by write so the argument-less writeX methods can reach them. They are unset until
     * write runs, so subclasses should only reach writeX through write.
     */
    protected Connection connection;
    protected WriteProperties properties;


    public CounterWriter() {
        asCounters = new ArrayList<>();
        conversationCounters = new ArrayList<>();
        hostCounters = new ArrayList<>();
        protocolCounters = new ArrayList<>();
        qosCounters = new ArrayList<>();
        serviceCounters = new ArrayList<>();
        totalCounters = new ArrayList<>();
    }

    /**
     * @return List of all counters to be written.
     */
    public List<SmartCounter> getCounters() {
        // Builds a new list on each call, in the order AS, conversation, host, protocol, QoS,
        // service, total. This differs from the write order, where total comes first.
        List<SmartCounter> list = new ArrayList<>(asCounters);
        list.addAll(conversationCounters);
        list.addAll(hostCounters);
        list.addAll(protocolCounters);
        list.addAll(qosCounters);
        list.addAll(serviceCounters);
        list.addAll(totalCounters);
        return list;
    }

    /**
     * @return Number of counted flows.
     */
    public long getCounted() {
        return counted;
    }

    /**
     * @return Collected set of node keys.
     */
    public HashSet<String> getNodeSet() {
        return nodeSet;
    }

    /**
     * Overall writing method for top level counters.
     *
     * @param connection Database connection.
     * @param properties Properties object.
     *
     * @throws SQLException When SQL exception occurs.
     */
    public void write(Connection connection, WriteProperties properties) throws SQLException {
        this.connection = connection;
        this.properties = properties;

        // Each scope runs in its own try block, so an exception in one is logged and the next
        // scope is still written. Exceptions from these steps therefore never leave write; only
        // errors that are not Exceptions do.
        try {
            MethodLogger.logAndExecute(this::writeTotal, getClass(), "writeTotal");
        } catch (Exception e) {
            logger.error("", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeAs, getClass(), "writeAs");
        } catch (Exception e) {
            logger.error("", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeConversation, getClass(), "writeConversation");
        } catch (Exception e) {
            logger.error("", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeHost, getClass(), "writeHost");
        } catch (Exception e) {
            logger.error("", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeProtocol, getClass(), "writeProtocol");
        } catch (Exception e) {
            logger.error("", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeQos, getClass(), "writeQos");
        } catch (Exception e) {
            logger.error("", e);
        }
        try {
            MethodLogger.logAndExecute(this::writeService, getClass(), "writeService");
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Format counter's scope and scopeId to string.
     *
     * @param counter Counter to fetch scope from.
     *
     * @return Counter's scope and scopeId formatted as a string.
     */
    protected String getNodeKey(SmartCounter counter) {
        // Example: a counter whose scope type name is NAME and scope id is 42 gives "NAME(42)".
        StringBuffer key = new StringBuffer(counter.getScopeType().name()); key.append("("); key.append(counter.getScopeId()); key.append(")");
        return key.toString();
    }


    /**
     * Write AS scoped counters.
     *
     * @throws SQLException When SQL exception occurs.
     */
    protected abstract void writeAs() throws SQLException;

    /**
     * Write Conversation scoped counters.
     *
     * @throws SQLException When SQL exception occurs.
     */
    protected abstract void writeConversation() throws SQLException;

    /**
     * Write Host scoped counters.
     *
     * @throws SQLException When SQL exception occurs.
     */
    protected abstract void writeHost() throws SQLException;

    /**
     * Write Protocol scoped counters.
     *
     * @throws SQLException When SQL exception occurs.
     */
    protected abstract void writeProtocol() throws SQLException;

    /**
     * Write QoS scoped counters.
     *
     * @throws SQLException When SQL exception occurs.
     */
    protected abstract void writeQos() throws SQLException;

    /**
     * Write Service scoped counters.
     *
     * @throws SQLException When SQL exception occurs.
     */
    protected abstract void writeService() throws SQLException;

    /**
     * Write generic total counters.
     *
     * @throws SQLException When SQL exception occurs.
     */
    protected abstract void writeTotal() throws SQLException;

}
