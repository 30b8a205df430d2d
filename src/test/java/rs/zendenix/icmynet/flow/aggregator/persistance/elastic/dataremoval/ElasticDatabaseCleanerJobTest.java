/*
 * Checks the Elasticsearch clean-up job against retention limits it reads from the database. The
 * test creates four empty date-named indices, commits a days limit of 60 through
 * SystemPropertiesManagerImpl, runs the job directly and then asks Elasticsearch which indices are
 * left. cleanUp then deletes whatever remains and commits the default limit again, so a later test
 * starts from the stock setting.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.dataremoval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;
import rs.zendenix.icmynet.model.netflow.configuration.NetFlowConfiguration;

/**
 * The clean-up of the netflow indices in the Elasticsearch of the settings, with the limits stored
 * in PostgreSQL: each grain keeps its own number of days, then the configured days limit applies.
 */
class ElasticDatabaseCleanerJobTest {

    /**
     * The configuration entry: its name is the property key that storeDaysLimit writes, and
     * cleanUp restores its default value.
     */
    private static final NetFlowConfiguration<Integer> DAYS = FlowConfigurationDefaults.ELASTIC_MAX_SIZE_DAYS;

    private final ElasticsearchClient client = ElasticConnectionProvider.ecpInstance.getClient8x();
    /**
     * Ages are 2 and 9 days for g1 and 30 and 90 days for g3. With a limit of 60, the test expects
     * the 9-day g1 index and the 90-day g3 index to go, and the 2-day and 30-day ones to stay.
     */
    private final List<String> indices = List.of(index("netflow_g1_", 2), index("netflow_g1_", 9),
            index("netflow_g3_", 30), index("netflow_g3_", 90));

    @AfterEach
    void cleanUp() throws IOException {
        // ignoreUnavailable lets this delete succeed even though the job has already removed some
        // of the listed indices.
        client.indices().delete(d -> d.index(indices).ignoreUnavailable(true));
        storeDaysLimit(DAYS.getDefaultValue());
    }

    @Test
    void deletesG1IndicesAfterAWeekAndAllIndicesPastTheDaysLimit() throws Exception {
        // writing to Elasticsearch on and no size limit, as the schema stores them
        storeDaysLimit(60);
        for (String index : indices) {
            client.indices().create(c -> c.index(index));
        }

        // Runs the job outside Quartz with a null context, after storeDaysLimit has committed 60
        // in its own transaction.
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

    /**
     * Joins the prefix to the local date daysAgo days back, formatted as yyyyMMdd with no
     * separators.
     */
    private static String index(String prefix, int daysAgo) {
        return prefix + LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Commits the value in a transaction of its own and always closes the EntityManager, so the
     * value is stored before the job or the next test runs.
     */
    private static void storeDaysLimit(int days) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            em.getTransaction().begin();
            SystemPropertiesManagerImpl properties = new SystemPropertiesManagerImpl();
            properties.setEm(em);
            properties.setSystemProperty("netflow", DAYS.getName(), days);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }
}
