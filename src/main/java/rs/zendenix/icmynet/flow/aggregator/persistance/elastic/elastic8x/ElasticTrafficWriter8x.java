/*
 * Gathers counters for four scopes (exporter, interface, pattern and user mapping) and writes each
 * scope through its own ElasticCounterWriter8x subclass. Setters hand each counter list to the
 * matching writer. write() fetches one 8.x client and passes it, with the properties, to the four
 * writers in that order. After each writer finishes, its counted value and node-set size are added
 * to running totals. The totals are never reset, so they keep growing across repeated write()
 * calls on the same instance.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.elastic8x;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.persistance.WriteProperties;

/**
 * Class responsible to create counter writers for every scope(exporter, interface, pattern, userMapping)
 */
public class ElasticTrafficWriter8x {
    private static Logger logger = LogManager.getLogger(ElasticTrafficWriter8x.class);

    /**
     * The four writers are created with this object and reused for every write() call, so whatever
     * state they keep carries over between calls.
     */
    private ElasticExporterWriter8x elasticExporterWriter = new ElasticExporterWriter8x();
    private ElasticInterfaceWriter8x elasticInterfaceWriter = new ElasticInterfaceWriter8x();
    private ElasticPatternWriter8x elasticPatternWriter = new ElasticPatternWriter8x();
    private ElasticUserMappingWriter8x elasticUserMappingWriter = new ElasticUserMappingWriter8x();

    /**
     * Both totals start at zero and only ever increase, one addition per scope per write() call.
     */
    private long counted;
    protected long nodes;

    /**
     * Each setter forwards its list straight to one writer's addCounters and does nothing else.
     */
    public void setExporterCounters(List<SmartCounter> exporterCounters) {
        elasticExporterWriter.addCounters(exporterCounters);
    }
    public void setInterfaceCounters(List<SmartCounter> exporterCounters) {
        elasticInterfaceWriter.addCounters(exporterCounters);
    }
    public void setPatternCounters(List<SmartCounter> paternCounters) {
        elasticPatternWriter.addCounters(paternCounters);
    }
    public void setUserMappingCounters(List<SmartCounter> exporterCounters) {
        elasticUserMappingWriter.addCounters(exporterCounters);
    }

    /**
     * The outer catch handles a failure in getClient8x(): if that throws, no scope is written.
     * Each per-scope method catches its own errors, so one failing scope does not stop the ones
     * after it.
     */
    public void write(WriteProperties properties) {
        try {
            final ElasticsearchClient client = ElasticConnectionProvider.ecpInstance.getClient8x();
            writeExporterCounters(client, properties);
            writeInterfaceCounters(client, properties);
            writePatternCounters(client, properties);
            writeUserMappingCounters(client, properties);
        } catch (Exception e) {
            logger.error("Could not write counters to Elastic database", e);
        }
    }

    /**
     * If write() throws, both additions are skipped, and this scope adds nothing to the totals for
     * that call.
     */
    private void writeUserMappingCounters(ElasticsearchClient client, WriteProperties properties) {
        try {
            elasticUserMappingWriter.write(client, properties);
            counted += elasticUserMappingWriter.getCounted();
            // Each scope's set is counted separately, so the same key in two scopes counts twice.
            // For example, set sizes of 3 and 5 give nodes of 8.
            nodes += elasticUserMappingWriter.getNodeSet().size();
        } catch (Exception e) {
            logger.error("Error during writing UserMapping counters to Elastic db: ", e);
        }
    }

    private void writePatternCounters(ElasticsearchClient client, WriteProperties properties) {
        try {
            elasticPatternWriter.write(client, properties);
            counted += elasticPatternWriter.getCounted();
            nodes += elasticPatternWriter.getNodeSet().size();
        } catch (Exception e) {
            logger.error("Error during writing Pattern counters to Elastic db: ", e);
        }
    }

    private void writeInterfaceCounters(ElasticsearchClient client, WriteProperties properties) {
        try {
            elasticInterfaceWriter.write(client, properties);
            counted += elasticInterfaceWriter.getCounted();
            nodes += elasticInterfaceWriter.getNodeSet().size();
        } catch (Exception e) {
            logger.error("Error during writing Interface counters to Elastic db: ", e);
        }
    }

    private void writeExporterCounters(ElasticsearchClient client, WriteProperties properties) {
        try {
            elasticExporterWriter.write(client, properties);
            counted += elasticExporterWriter.getCounted();
            nodes += elasticExporterWriter.getNodeSet().size();
        } catch (Exception e) {
            logger.error("Error during writing Exporter counters to Elastic db: ", e);
        }
    }

    /**
     * This is the sum of getCounted() over all scopes and all write() calls made so far.
     */
    public long getCounted() {
        return counted;
    }
    public long getNodes() {
        return nodes;
    }

}
