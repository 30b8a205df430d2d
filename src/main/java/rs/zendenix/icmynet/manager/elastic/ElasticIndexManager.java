package rs.zendenix.icmynet.manager.elastic;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import rs.zendenix.icmynet.elastic.ElasticGrainIndices;

/**
 * Sizes, dates and removal of daily indices (names ending in yyyyMMdd) of one cluster, for the
 * clean-up jobs and the roll-up. Works through the cluster's low-level REST client.
 */
public class ElasticIndexManager {

    private static final Logger logger = LogManager.getLogger(ElasticIndexManager.class);

    private static final Pattern DATE_SUFFIX = Pattern.compile("(\\d{8})$");
    private static final DateTimeFormatter SUFFIX = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final RestClient restClient;
    private final ObjectMapper json = new ObjectMapper();

    /**
     * @param client a 7.x client of the cluster (netflow cluster)
     */
    public ElasticIndexManager(RestHighLevelClient client) {
        this.restClient = client.getLowLevelClient();
    }

    /**
     * @param client     an 8.x client of the cluster (raw-data cluster)
     * @param restClient the low-level client of the same cluster, which carries the requests
     */
    public ElasticIndexManager(ElasticsearchClient client, RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * @return true when the index exists; false when it does not or the cluster cannot tell
     */
    public boolean indexExists(String indexName) {
        try {
            Response response = restClient.performRequest(new Request("HEAD", "/" + indexName));
            return response.getStatusLine().getStatusCode() == 200;
        } catch (IOException e) {
            logger.error("Could not check whether index " + indexName + " exists", e);
            return false;
        }
    }

    /**
     * Deletes the index; a failure is logged.
     */
    public void deleteIndex(String indexName) {
        try {
            restClient.performRequest(new Request("DELETE", "/" + indexName));
        } catch (IOException e) {
            logger.error("Could not delete index " + indexName, e);
        }
    }

    /**
     * @param pattern index name pattern, e.g. "netflow_g*" or "*"
     * @return bytes on disk of the matching indices, replicas included
     */
    public long getTotalSizeOnDisk(String pattern) throws IOException {
        JsonNode stats = get("/" + pattern + "/_stats/store");
        return stats.path("_all").path("total").path("store").path("size_in_bytes").asLong(0);
    }

    /**
     * @return bytes on disk of each matching index, replicas included
     */
    public Map<String, Long> getSizeOnDiskByIndex(String pattern) throws IOException {
        Map<String, Long> sizes = new HashMap<>();
        JsonNode indices = get("/" + pattern + "/_stats/store").path("indices");
        for (Iterator<Map.Entry<String, JsonNode>> it = indices.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> index = it.next();
            sizes.put(index.getKey(), index.getValue().path("total").path("store").path("size_in_bytes").asLong(0));
        }
        return sizes;
    }

    /**
     * @return the matching indices by the date of their name, oldest first; indices whose name
     *         does not end in a date are left out
     */
    public Map<LocalDate, List<String>> getAllNetflowIndicesWithDates(String pattern) throws IOException {
        Map<LocalDate, List<String>> byDate = new TreeMap<>();
        for (String index : indexNames(pattern)) {
            LocalDate date = dateOf(index);
            if (date != null) {
                byDate.computeIfAbsent(date, d -> new ArrayList<>()).add(index);
            }
        }
        return byDate;
    }

    /**
     * @return the matching indices whose name dates from before the given day; none when the
     *         cluster cannot be read (logged)
     */
    public List<String> getNetflowIndicesOlderThan(LocalDate date, String pattern) {
        List<String> older = new ArrayList<>();
        try {
            for (String index : indexNames(pattern)) {
                LocalDate indexDate = dateOf(index);
                if (indexDate != null && indexDate.isBefore(date)) {
                    older.add(index);
                }
            }
        } catch (IOException e) {
            logger.error("Could not list indices " + pattern, e);
        }
        return older;
    }

    /**
     * @return the grain's daily indices from before the given day
     */
    public List<String> getNetflowIndicesOlderThan(ElasticGrainIndices grain, LocalDate date) {
        return getNetflowIndicesOlderThan(date, grain.getIndexName() + "*");
    }

    /**
     * @return bytes of the file systems that hold the data of the cluster's nodes
     */
    public long getTotalDiskSize() throws IOException {
        long total = 0;
        JsonNode nodes = get("/_nodes/stats/fs").path("nodes");
        for (JsonNode node : nodes) {
            total += node.path("fs").path("total").path("total_in_bytes").asLong(0);
        }
        return total;
    }

    private List<String> indexNames(String pattern) throws IOException {
        Request request = new Request("GET", "/_cat/indices/" + pattern);
        request.addParameter("format", "json");
        request.addParameter("h", "index");
        request.addParameter("expand_wildcards", "all");
        List<String> names = new ArrayList<>();
        for (JsonNode index : read(restClient.performRequest(request))) {
            names.add(index.path("index").asText());
        }
        return names;
    }

    private JsonNode get(String endpoint) throws IOException {
        try {
            return read(restClient.performRequest(new Request("GET", endpoint)));
        } catch (ResponseException e) {
            if (e.getResponse().getStatusLine().getStatusCode() == 404) {
                return json.createObjectNode();
            }
            throw e;
        }
    }

    private JsonNode read(Response response) throws IOException {
        try (InputStream in = response.getEntity().getContent()) {
            return json.readTree(in);
        }
    }

    private static LocalDate dateOf(String index) {
        Matcher matcher = DATE_SUFFIX.matcher(index);
        if (!matcher.find()) {
            return null;
        }
        try {
            return LocalDate.parse(matcher.group(1), SUFFIX);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
