package rs.zendenix.icmynet.elastic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import rs.zendenix.icmynet.manager.Settings;

/**
 * Clients of the three Elasticsearch clusters, made on first use from the hosts of the settings
 * (host:port, comma-separated; all three may name the same cluster): the netflow counters
 * (flow.elastic.hosts; a 7.x high-level client and an 8.x client over the same connection), the
 * raw bidirectional flows (flow.elastic.raw.hosts; one 8.x client per raw-data writer) and the
 * anomaly metrics (flow.elastic.metrics.hosts).
 */
public class ElasticConnectionProvider {

    private static final Logger logger = LogManager.getLogger(ElasticConnectionProvider.class);

    static final String RAW_HOSTS = "flow.elastic.raw.hosts";
    static final String METRICS_HOSTS = "flow.elastic.metrics.hosts";

    public static final ElasticConnectionProvider ecpInstance = new ElasticConnectionProvider();

    private RestHighLevelClient client;
    private ElasticsearchClient client8x;
    private RestHighLevelClient cluster3Client;
    private final List<ElasticsearchClient> cluster2Clients = new ArrayList<>();

    private ElasticConnectionProvider() {
    }

    /**
     * @return the 7.x client of the netflow cluster
     */
    public synchronized RestHighLevelClient getClient() {
        if (client == null) {
            client = new RestHighLevelClient(RestClient.builder(hosts(Settings.ELASTIC_HOSTS)));
        }
        return client;
    }

    /**
     * @return the 8.x client of the netflow cluster, over the connection of {@link #getClient()}
     */
    public synchronized ElasticsearchClient getClient8x() {
        if (client8x == null) {
            client8x = client8x(getClient().getLowLevelClient());
        }
        return client8x;
    }

    /**
     * @return the 7.x client of the anomaly-metrics cluster
     */
    public synchronized RestHighLevelClient getCluster3Client() {
        if (cluster3Client == null) {
            cluster3Client = new RestHighLevelClient(RestClient.builder(hosts(METRICS_HOSTS)));
        }
        return cluster3Client;
    }

    /**
     * Makes n clients of the raw-data cluster, one per raw-data writer, in place of those made
     * before (which are closed).
     */
    public synchronized void createRawDataConnectionClients(int n) {
        closeRawDataClients();
        for (int i = 0; i < Math.max(n, 1); i++) {
            cluster2Clients.add(client8x(RestClient.builder(hosts(RAW_HOSTS)).build()));
        }
        logger.info("Created " + cluster2Clients.size() + " raw data Elasticsearch clients");
    }

    /**
     * @param id the raw-data writer's instance id; ids beyond the number of clients share them
     *           (id modulo that number)
     * @return a client of the raw-data cluster
     */
    public synchronized ElasticsearchClient getCluster2Client(int id) {
        if (cluster2Clients.isEmpty()) {
            createRawDataConnectionClients(1);
        }
        return cluster2Clients.get(Math.floorMod(id, cluster2Clients.size()));
    }

    /**
     * Closes every client made so far (the service's stop ends their threads); the next use makes
     * new ones.
     */
    public synchronized void closeClients() {
        closeRawDataClients();
        for (RestHighLevelClient highLevelClient : new RestHighLevelClient[] { client, cluster3Client }) {
            try {
                if (highLevelClient != null) {
                    highLevelClient.close();
                }
            } catch (IOException e) {
                logger.warn("Could not close an Elasticsearch client", e);
            }
        }
        client = null;
        client8x = null;
        cluster3Client = null;
    }

    private void closeRawDataClients() {
        for (ElasticsearchClient rawClient : cluster2Clients) {
            try {
                rawClient._transport().close();
            } catch (IOException e) {
                logger.warn("Could not close a raw data Elasticsearch client", e);
            }
        }
        cluster2Clients.clear();
    }

    static ElasticsearchClient client8x(RestClient restClient) {
        return new ElasticsearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper()));
    }

    /**
     * @param setting the name of a hosts setting
     * @return its hosts; "host:port", "host" (port 9200) or "http://host:port"
     */
    static HttpHost[] hosts(String setting) {
        String value = Settings.get(setting);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Setting " + setting + " names no Elasticsearch host");
        }
        List<HttpHost> hosts = new ArrayList<>();
        for (String host : value.split(",")) {
            host = host.trim();
            if (!host.isEmpty()) {
                HttpHost parsed = HttpHost.create(host.contains("://") ? host : "http://" + host);
                hosts.add(!host.contains("://") && parsed.getPort() < 0
                        ? new HttpHost(parsed.getHostName(), 9200, parsed.getSchemeName()) : parsed);
            }
        }
        return hosts.toArray(new HttpHost[0]);
    }
}
