package rs.zendenix.icmynet.elastic;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestClient;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

/**
 * Connection to the raw-data cluster (hosts of flow.elastic.raw.hosts) for the checks and the
 * clean-up that go beside the raw-data writers: one 8.x client and its low-level REST client, made
 * on first use.
 */
public class ElasticRawDataConnectionProvider {

    private static final Logger logger = LogManager.getLogger(ElasticRawDataConnectionProvider.class);

    private static RestClient restClient;
    private static ElasticsearchClient client;

    private ElasticRawDataConnectionProvider() {
    }

    /**
     * @return true when the raw-data cluster answers
     */
    public static boolean ping() {
        try {
            return elasticConnectionProvider().ping().value();
        } catch (Exception e) {
            logger.debug("Raw data Elasticsearch does not answer", e);
            return false;
        }
    }

    public static synchronized ElasticsearchClient elasticConnectionProvider() {
        if (client == null) {
            client = ElasticConnectionProvider.client8x(elasticRestConnectionProvider());
        }
        return client;
    }

    /**
     * Closes the connection (the service's stop ends its threads); the next use makes a new one.
     */
    public static synchronized void close() {
        try {
            if (restClient != null) {
                restClient.close();
            }
        } catch (IOException e) {
            logger.warn("Could not close the raw data Elasticsearch client", e);
        }
        restClient = null;
        client = null;
    }

    public static synchronized RestClient elasticRestConnectionProvider() {
        if (restClient == null) {
            restClient = RestClient.builder(ElasticConnectionProvider.hosts(ElasticConnectionProvider.RAW_HOSTS)).build();
        }
        return restClient;
    }
}
