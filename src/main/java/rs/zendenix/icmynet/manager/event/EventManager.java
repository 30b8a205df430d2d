package rs.zendenix.icmynet.manager.event;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;

/**
 * Stores and reads events. Opens no transaction of its own: the caller begins and commits it on the
 * EntityManager it sets.
 */
public interface EventManager {

    void setEm(EntityManager em);

    /**
     * Assigns the event to the module of the tag (a key of ModuleUtils.moduleMap) and saves it.
     * @return the managed event: the same object for a new event
     */
    Event saveEvent(Event event, String moduleTag);

    /**
     * Inserts a new event or updates a stored one.
     * @return the managed event: the same object for a new event
     */
    Event saveEvent(Event event);

    /**
     * @return the module's events without an end time; an empty list when there are none
     */
    List<Event> findAllActiveEventsForModule(ModuleIdentificator module);

    /**
     * Deletes the module's events that ended before the time; active events stay.
     * @param time epoch milliseconds
     */
    void deleteEventsBefore(long time, ModuleIdentificator module);
}
