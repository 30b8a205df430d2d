package rs.zendenix.icmynet.manager.filter;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;

/**
 * Reads the stored filter of a service.
 */
public class FilterActionManagerImpl {

    private final EntityManager em;

    public FilterActionManagerImpl(EntityManager em) {
        this.em = em;
    }

    /**
     * @return the filter stored for the service, with its actions and criteria loaded; when none is
     *         stored, an empty filter of that service answering defaultAction
     */
    public FilterActionSet findByServiceName(String serviceName, String defaultAction) {
        List<FilterActionSet> sets = em
                .createQuery("SELECT s FROM FilterActionSet s WHERE s.serviceName = :name", FilterActionSet.class)
                .setParameter("name", serviceName).getResultList();
        return sets.isEmpty() ? new FilterActionSet(serviceName, defaultAction) : sets.get(0);
    }
}
