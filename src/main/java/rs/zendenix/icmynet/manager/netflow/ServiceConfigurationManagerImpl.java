/*
 * Serves ServiceConfigurationManager's reads with JPQL over the entity manager set by setEm, which
 * must be called first. The two list methods return whole tables ordered by id; the default lookup
 * filters by configuration type and turns no row into null.
 */
package rs.zendenix.icmynet.manager.netflow;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.netflow.conf.ConfigurationType;
import rs.zendenix.icmynet.model.netflow.conf.CounterConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.DefaultConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.ExporterSampleRatio;

/**
 * JPA implementation of {@link ServiceConfigurationManager}.
 */
public class ServiceConfigurationManagerImpl implements ServiceConfigurationManager {

    private EntityManager em;

    @Override
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Override
    public List<ExporterSampleRatio> getAllSampleRatios() {
        return em.createQuery("SELECT r FROM ExporterSampleRatio r ORDER BY r.id", ExporterSampleRatio.class)
                .getResultList();
    }

    @Override
    public List<CounterConfiguration> getCounterConfigurations() {
        return em.createQuery("SELECT c FROM CounterConfiguration c ORDER BY c.id", CounterConfiguration.class)
                .getResultList();
    }

    @Override
    public DefaultConfiguration getDefaultCounterConfiguration(ConfigurationType type) {
        // getResultList instead of getSingleResult makes a missing default come back as null; if
        // several rows share the type, the first the database returns is used, since no ordering
        // is given.
        List<DefaultConfiguration> list = em
                .createQuery("SELECT d FROM DefaultConfiguration d WHERE d.type = :type", DefaultConfiguration.class)
                .setParameter("type", type).getResultList();
        return list.isEmpty() ? null : list.get(0);
    }
}
