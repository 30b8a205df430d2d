/*
 * Saves events by persisting new ones and merging stored ones, and selects or bulk-deletes them by
 * module with JPQL on the entity manager set through setEm.
 */
package rs.zendenix.icmynet.manager.event;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import rs.zendenix.icmynet.manager.ModuleUtils;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;

/**
 * JPA implementation of {@link EventManager} over event_alarm_action.event.
 */
public class EventManagerImpl implements EventManager {

    private EntityManager em;

    @Override
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Override
    public Event saveEvent(Event event, String moduleTag) {
        event.setModule(ModuleUtils.moduleMap.get(moduleTag));
        return saveEvent(event);
    }

    @Override
    public Event saveEvent(Event event) {
        // persist keeps this object managed; merge returns a managed instance that may be another
        // object.
        if (event.getId() == null) {
            em.persist(event);
            return event;
        }
        return em.merge(event);
    }

    @Override
    public List<Event> findAllActiveEventsForModule(ModuleIdentificator module) {
        // A null module needs IS NULL, because = with a null parameter matches no row.
        if (module == null) {
            return em.createQuery("SELECT e FROM Event e WHERE e.endTime IS NULL AND e.module IS NULL", Event.class)
                    .getResultList();
        }
        TypedQuery<Event> query = em.createQuery(
                "SELECT e FROM Event e WHERE e.endTime IS NULL AND e.module = :module", Event.class);
        return query.setParameter("module", module).getResultList();
    }

    @Override
    public void deleteEventsBefore(long time, ModuleIdentificator module) {
        // The bulk delete bypasses the persistence context, so Event objects already loaded are
        // not updated; rows with a null endTime never match endTime < time.
        em.createQuery("DELETE FROM Event e WHERE e.endTime < :time AND e.module = :module")
                .setParameter("time", new Date(time))
                .setParameter("module", module)
                .executeUpdate();
    }
}
