/*
 * Runs a set of raw-traffic writers that move bidirectional flows from queue storage into
 * Elasticsearch, plus one extra writer fed from the Chronicle queue. The constructor registers for
 * archiver-property updates, prepares the Elasticsearch database, builds one queue-storage writer
 * per configured thread and starts the Chronicle writer at once. The per-thread writers only run
 * after startArchiver is called. stopArchiver stops them, then stops the Chronicle writer and
 * shuts the Chronicle queue.
 */
package rs.zendenix.icmynet.flow.archiver;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import org.apache.log4j.Logger;

import rs.zendenix.icmynet.elastic.BidirectionalFlowRawDataElasticSettingsManager;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.aggregator.persistance.elastic.BidirectionalFlowElasticRawTrafficWriter;
import rs.zendenix.icmynet.flow.collector.flow.ChronicleQueueRawData;
import rs.zendenix.icmynet.flow.collector.storage.BidirectionalFlowQueueStorage;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;

public class BidirectionalFlowGZipArchiver implements ConfigurationObserver {

    private static Logger logger = Logger.getLogger(BidirectionalFlowGZipArchiver.class);

    /**
     * One writer per thread count from ServiceController; all of them read from the same input
     * storage.
     */
    private BidirectionalFlowElasticRawTrafficWriter[] elasticTrafficArchivers;
    /**
     * Gets a null input and the Chronicle class, so its data comes from the Chronicle queue rather
     * than the constructor's storage.
     */
    BidirectionalFlowElasticRawTrafficWriter chronicleQueueWriter;


    public BidirectionalFlowGZipArchiver(BidirectionalFlowQueueStorage input) {

        ServiceController.get().registerObserver(this, ObservationType.ARCHIVER_PROPERTIES);

        loadProperties();
        // Runs before any writer is built, so the database setup done through the first cluster-2
        // client is finished before data can arrive.
        prepareElasticDatabase();
		elasticTrafficArchivers = new BidirectionalFlowElasticRawTrafficWriter[ServiceController.get().getNumberOfThreads()];
		for (int i = 0; i < elasticTrafficArchivers.length; i++) {

			BidirectionalFlowElasticRawTrafficWriter trafficWriter = new BidirectionalFlowElasticRawTrafficWriter(input,
					BidirectionalFlowQueueStorage.class);
			elasticTrafficArchivers[i] = trafficWriter;

		}

        chronicleQueueWriter = new BidirectionalFlowElasticRawTrafficWriter(null,
                ChronicleQueueRawData.class);
        chronicleQueueWriter.startWriter();



    }

    /**
     * Must follow construction; calling it twice would call startWriter again on the same writers.
     */
    public void startArchiver() {
        for (BidirectionalFlowElasticRawTrafficWriter elasticWriter : elasticTrafficArchivers) {
            elasticWriter.startWriter();
        }

        logger.info("Started BidirectionalFlowGZipArchiver  with " + elasticTrafficArchivers.length + " writers");
    }

    private void prepareElasticDatabase() {
        ElasticsearchClient cluster2Client = ElasticConnectionProvider.ecpInstance.getCluster2Client(0);
        BidirectionalFlowRawDataElasticSettingsManager cluster2Emp = new BidirectionalFlowRawDataElasticSettingsManager(cluster2Client);
        cluster2Emp.prepareElasticDatabase();
    }

    @Override
    public void configurationUpdate(ObservationType type) {
        // Other observation types are ignored, although only ARCHIVER_PROPERTIES was registered.
        if (type == ObservationType.ARCHIVER_PROPERTIES) {
            logger.info("Updating service folder names and clean up properties");
            loadProperties();
        }
    }

    /**
     * Empty body; the constructor and configurationUpdate still call it, so a subclass can
     * override it to react to property changes.
     */
    protected void loadProperties() {}

    /**
     * Also stops the chronicle writer, which was started in the constructor, and closes the
     * Chronicle queue once that writer has ended.
     */
    public void stopArchiver() throws InterruptedException
    {
        for (BidirectionalFlowElasticRawTrafficWriter writer : elasticTrafficArchivers) {
            writer.stopWriter();
        }
        chronicleQueueWriter.stopWriter();
        // Waits at most 10 seconds; the queue is closed after that even if the writer has not
        // ended.
        chronicleQueueWriter.join(10000);
        ChronicleQueueRawData.getInstance().stopChronicleQueue();
    }


}
