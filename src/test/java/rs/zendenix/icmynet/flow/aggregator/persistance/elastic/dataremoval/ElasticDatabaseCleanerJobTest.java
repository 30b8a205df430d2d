package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.dataremoval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;

/**
 * The clean-up of the netflow indices in the Elasticsearch of the settings, with the limits stored
 * in PostgreSQL: each grain keeps its own number of days, then the configured days limit applies.
 */
class ElasticDatabaseCleanerJobTest {

    private static final List<String> PROPERTIES = List.of(FlowConfigurationDefaults.ELASTICSEARCH.getName(),
            FlowConfigurationDefaults.ELASTIC_MAX_SIZE_GB.getName(), FlowConfigurationDefaults.ELASTIC_MAX_SIZE_DAYS.getName());

    private final ElasticsearchClient client = ElasticConnectionProvider.ecpInstance.getClient8x();
    private final List<String> indices = List.of(index("netflow_g1_", 2), index("netflow_g1_", 9),
            index("netflow_g3_", 30), index("netflow_g3_", 90));

    @AfterEach
    void cleanUp() throws IOException {
        client.indices().delete(d -> d.index(indices).ignoreUnavailable(true));
        inTransaction(em -> em.createNativeQuery("DELETE FROM framework.system_property WHERE tag = 'netflow' AND name IN (?1, ?2, ?3)")
                .setParameter(1, PROPERTIES.get(0)).setParameter(2, PROPERTIES.get(1)).setParameter(3, PROPERTIES.get(2))
                .executeUpdate());
    }

    @Test
    void deletesG1IndicesAfterAWeekAndAllIndicesPastTheDaysLimit() throws Exception {
        inTransaction(em -> {
            SystemPropertiesManagerImpl properties = new SystemPropertiesManagerImpl();
            properties.setEm(em);
            properties.setSystemProperty("netflow", PROPERTIES.get(0), "true");
            properties.setSystemProperty("netflow", PROPERTIES.get(1), "0");
            properties.setSystemProperty("netflow", PROPERTIES.get(2), 60);
        });
        for (String index : indices) {
            client.indices().create(c -> c.index(index));
        }

        new ElasticDatabaseCleanerJob().execute(null);

        List<Boolean> left = indices.stream().map(this::exists).toList();
        assertEquals(List.of(true, false, true, false), left);
    }

    private boolean exists(String index) {
        try {
            return client.indices().exists(e -> e.index(index)).value();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String index(String prefix, int daysAgo) {
        return prefix + LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static void inTransaction(Consumer<EntityManager> work) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            em.getTransaction().begin();
            work.accept(em);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }
}
