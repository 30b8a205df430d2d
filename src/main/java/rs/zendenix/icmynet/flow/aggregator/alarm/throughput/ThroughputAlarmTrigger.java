/*
 * Compares a batch of flow counters against the stored throughput alarms and saves the resulting
 * event changes in one transaction. checkForTriggeredAlarms loads the alarms and the open netflow
 * events named after them. For each counter it then selects the matching alarms, claims that
 * counter's open events, starts events for criteria that now hold, and ends claimed events that
 * did not fire again. Open events that no counter claimed are ended afterwards. Started and ended
 * events whose alarm has users are collected for getNewActiveAlarms and getNewInactiveAlarms, and
 * the entity manager is closed at the end, so each instance runs one check.
 */
package rs.zendenix.icmynet.flow.aggregator.alarm.throughput;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.alarm.EventIdentifier;
import rs.zendenix.icmynet.flow.aggregator.alarm.IncludeExcludeObjectHelper;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.ModuleUtils;
import rs.zendenix.icmynet.manager.event.EventManager;
import rs.zendenix.icmynet.manager.event.EventManagerImpl;
import rs.zendenix.icmynet.manager.netflow.NetflowAlarmManager;
import rs.zendenix.icmynet.manager.netflow.NetflowAlarmManagerImpl;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.filter.CompositeCriterion;
import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.login.User;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

/**
 * Evaluates throughput alarms against the given smart counters and starts or ends the matching events.
 */
public class ThroughputAlarmTrigger {

	private static Logger logger = LogManager.getLogger(ThroughputAlarmTrigger.class);

	private static final String NETFLOW_MODULE_TAG = "netflow";

	/**
	 * Stamped as the start time on new events and as the end time on ended ones.
	 */
	private Date time;
	private List<SmartCounter> data;
	private List<NetflowAlarm> allThroughputAlarms;
	/**
	 * Open events not yet claimed by a counter; getActiveEventsForScopeAndObject removes the ones
	 * it claims, so whatever is left after the counter loop gets ended.
	 */
	private List<Event> allActiveThroughputEvents;
	/**
	 * Filled only by a committed check, and only for events whose alarm has a non-empty user list.
	 */
	private Map<Event, List<User>> newActiveAlarms;
	private Map<Event, List<User>> newInactiveAlarms;

	private EntityManager em;

	private EventManager eventManager;

	private NetflowAlarmManager alarmManager;

	public ThroughputAlarmTrigger(List<SmartCounter> data, Date time) {
		setTimeAndDataAndPrepareMaps(time, data);
		// Opens its own entity manager and hands it to both managers, so every read and save in a
		// check falls in the same transaction.
		em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		alarmManager = new NetflowAlarmManagerImpl();
		alarmManager.setEm(em);
		eventManager = new EventManagerImpl();
		eventManager.setEm(em);
	}

	/**
	 * The injected entity manager is also closed by checkForTriggeredAlarms.
	 */
	public ThroughputAlarmTrigger(List<SmartCounter> data, Date time, EntityManager em, EventManager eventMngr, NetflowAlarmManager alarmMngr) {
		setTimeAndDataAndPrepareMaps(time, data);
		this.em = em;
		this.eventManager = eventMngr;
		this.alarmManager = alarmMngr;
	}

	private void setTimeAndDataAndPrepareMaps(Date time, List<SmartCounter> data) {
		this.data = data;
		this.time = time;
		newActiveAlarms = new HashMap<>();
		newInactiveAlarms = new HashMap<>();
	}

	/**
	 * Checks the throughput alarm criteria for all counters, starts newly triggered events and
	 * ends events that are no longer triggered
	 */
	public void checkForTriggeredAlarms() {
		logger.debug("Checking triggered flow alarms");
		try {
			allThroughputAlarms = alarmManager.getThroughputAlarms();
			// Collectors.toMap throws on two alarms with the same name; that exception is caught
			// below and rolls back the whole check.
			Map<String, NetflowAlarm> nameToAlarmMap =
					allThroughputAlarms.stream().collect(Collectors.toMap(NetflowAlarm::getName, a -> a));
			// Get all active events only for flow alarms
			allActiveThroughputEvents =
					getAllActiveNetFlowEvents(eventManager).stream().filter(hasMappingToAlarm(nameToAlarmMap)).collect(Collectors.toList());
			em.getTransaction().begin();
			for (SmartCounter counter : data) {
				List<NetflowAlarm> alarmsForCounter =
						getAlarmsForScopeAndObject(counter.getScopeType(), counter.getScopeId(), counter.getObjectType());
				if (alarmsForCounter != null && !alarmsForCounter.isEmpty()) {
					// Events are claimed only when the counter has alarms, so the open events of a
					// counter with no matching alarm stay in the shared list and are ended by the
					// final loop.
					Map<EventIdentifier, Event> ongoing = getOngoingEventsForCounter(counter);
					for (NetflowAlarm alarm : alarmsForCounter) {
						List<Event> triggered = trigger(alarm, counter);
						for (Event event : triggered) {
							EventIdentifier id = new EventIdentifier(event);
							// A trigger whose identifier matches an open event leaves that event
							// running untouched; removing it from ongoing leaves only the events
							// that did not fire again.
							if (ongoing.containsKey(id)) {
								logger.debug("Event ACTIVE [" + event.getActivatorDescription() + "(" + event.getLevel() + ") - "
										+ event.getSourceDescription() + "]");
								// Event still active, ignore
								ongoing.remove(id);
							}
							else {
								// Start event
								event.setStartTime(time);
								// The instance returned by saveEvent is the one used as the map
								// key.
								event = eventManager.saveEvent(event, NETFLOW_MODULE_TAG);
								List<User> list = alarm.getUsers();
								if (list != null && !list.isEmpty()) {
									newActiveAlarms.put(event, list);
								}
								logger.debug("Event START [" + event.getActivatorDescription() + "(" + event.getLevel() + ") - "
										+ event.getSourceDescription() + "]");
							}
						}
					}
					// Disable remaining active events (not triggered anymore)
					for (Event event : ongoing.values()) {
						event.setEndTime(time);
						event = eventManager.saveEvent(event, NETFLOW_MODULE_TAG);
						// Ended events are matched back to their alarm by name only; the final
						// loop below asks the manager by name and start message.
						NetflowAlarm alarm = nameToAlarmMap.get(event.getActivatorDescription());
						if (alarm != null) {
							List<User> list = alarm.getUsers();
							if (list != null && !list.isEmpty()) {
								newInactiveAlarms.put(event, list);
							}
						}
						logger.debug("Event END [" + event.getActivatorDescription() + "(" + event.getLevel() + ") - "
								+ event.getSourceDescription() + "]");
					}
				}
			}
			// Disable remaining active events that no counter matched
			if (allActiveThroughputEvents != null && !allActiveThroughputEvents.isEmpty()) {
				for (Event event : allActiveThroughputEvents) {
					event.setEndTime(time);
					event = eventManager.saveEvent(event, NETFLOW_MODULE_TAG);
					NetflowAlarm alarm =
							alarmManager.getAlarmForNameAndMessage(event.getActivatorDescription(), event.getStartMessage());
					if (alarm != null) {
						List<User> list = alarm.getUsers();
						if (list != null && !list.isEmpty()) {
							newInactiveAlarms.put(event, list);
						}
					}
					logger.debug("Event END [" + event.getActivatorDescription() + "(" + event.getLevel() + ") - "
							+ event.getSourceDescription() + "]");
				}
			}
			em.getTransaction().commit();
		}
		catch (Exception e) {
			// Any failure, including the UnsupportedOperationException from trigger, discards
			// every start and end in the batch and clears both notification maps.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			newActiveAlarms.clear();
			newInactiveAlarms.clear();
			logger.error("Error checking triggered flow alarms", e);
		}
		finally {
			// Runs on success and on failure: it empties the caller's counter list and closes the
			// entity manager.
			data.clear();
			em.close();
		}
	}

	private Predicate<? super Event>
			hasMappingToAlarm(Map<String, NetflowAlarm> nameAlarmMap) {
		// Keeps an event only when its activator description equals the name of a loaded alarm.
		return event -> nameAlarmMap.keySet().contains(event.getActivatorDescription());
	}

	private List<Event> getAllActiveNetFlowEvents(EventManager eventMngr) {
		List<Event> activeEvents =
				eventMngr.findAllActiveEventsForModule(ModuleUtils.moduleMap.get(NETFLOW_MODULE_TAG));
		// Copied into a new list because allActiveThroughputEvents is later shrunk with removeAll.
		if (activeEvents != null)
			return new ArrayList<Event>(activeEvents);
		return new ArrayList<Event>();
	}

	/**
	 * Takes the active events belonging to the counter and maps them by their identifier
	 */
	private Map<EventIdentifier, Event> getOngoingEventsForCounter(SmartCounter counter) {
		List<Event> active =
				getActiveEventsForScopeAndObject(counter.getScopeType(), counter.getScopeId(),
						counter.getObjectType(), counter.getSourceIP());
		Map<EventIdentifier, Event> ongoing = new HashMap<EventIdentifier, Event>();
		for (Event event : active) {
			ongoing.put(new EventIdentifier(event), event);
		}
		return ongoing;
	}

	public Map<Event, List<User>> getNewActiveAlarms() {
		return newActiveAlarms;
	}

	public Map<Event, List<User>> getNewInactiveAlarms() {
		return newInactiveAlarms;
	}

	private List<NetflowAlarm> getAlarmsForScopeAndObject(
			NetflowAlarmScopeType scopeType,
			String scopeId,
			NetflowAlarmObjectType objectType) {
		List<NetflowAlarm> alarms = new ArrayList<NetflowAlarm>();
		if (allThroughputAlarms != null && !allThroughputAlarms.isEmpty()) {
			for (NetflowAlarm alarm : allThroughputAlarms) {
				// A null alarm scope id acts as a wildcard for any scope id with the same scope
				// type and object type.
				if (alarm.getScopeType().equals(scopeType)
						&& (alarm.getScopeId() == null || alarm.getScopeId().equals(scopeId))
						&& alarm.getObjectType().equals(objectType)) {
					alarms.add(alarm);
				}
			}
		}
		return alarms;
	}

	private List<Event> getActiveEventsForScopeAndObject(
			NetflowAlarmScopeType scopeType,
			String scopeId,
			NetflowAlarmObjectType objectType,
			IPAddress ipAddress) {
		// For scope type S, scope id "1" and object type O the prefix is "S(1)-O". It matches
		// "S(1)-O(x)" but not "S(10)-O", because ")" follows the id.
		String description = scopeType.name() + "(" + scopeId + ")-" + objectType.name();
		List<Event> active = new ArrayList<Event>();
		if (allActiveThroughputEvents != null && !allActiveThroughputEvents.isEmpty()) {
			for (Event event : allActiveThroughputEvents) {
				if (event.getSourceDescription().startsWith(description)) {
					// A counter without a source IP accepts events from any IP.
					if (ipAddress == null || ipAddress.equals(event.getSourceIP())) {
						active.add(event);
					}
				}
			}
			// Claimed events leave the shared list, so when several counters match the same event,
			// the first counter processed takes it.
			allActiveThroughputEvents.removeAll(active);
		}
		return active;
	}

	private List<Event> trigger(NetflowAlarm alarm, SmartCounter counter) {
		// Thrown from inside the transaction, so the whole batch is rolled back.
		if (IncludeExcludeObjectHelper.isMultiple(alarm.getIncludedObjectIds())) {
			throw new UnsupportedOperationException("Multiple include ids are not allowed in throughput alarm");
		}
		List<Event> triggered = new ArrayList<Event>();
		List<SingleCounter> counters = counter.getRelatedCounters(alarm.getIncludedObjectIds());
		for (SingleCounter single : counters) {
			// One event is built for each related single counter whose volumes satisfy the
			// criterion.
			if (alarm.getCriterion().eval(
					single.getVolumes(),
					NetflowAlarmValueProvider.getInstance())) {
				Event event = new Event();
				event.setActivatorDescription(alarm.getName());
				event.setActivatorCondition(alarm.getCriterion().toString());
				event.setLevel(alarm.getLevel());
				event.setSourceIP(counter.getSourceIP());
				event.setSourceDescription(getSingleSourceDescription(counter, single));
				event.setStartMessage(alarm.getMessage());
				event.setTriggeringValues(getTriggerValues(alarm.getCriterion(), single));
				triggered.add(event);
			}
		}
		return triggered;
	}

	/**
	 * Recursively travels through the compositeCriterion tree and returns all evaluated statements in form of [FIELD =
	 * VALUE1; ]
	 */
	private String getTriggerValues(Criterion criterion, SingleCounter single) {
		NetflowAlarmValueProvider instance = NetflowAlarmValueProvider.getInstance();
		if (criterion instanceof SimpleCriterion) {
			SimpleCriterion sc = (SimpleCriterion) criterion;
			// A simple criterion on field F whose value is 5 gives "F = 5; ".
			return sc.getFieldName() + " = " + instance.getValue(single.getVolumes(), sc.getFieldName()) + "; ";
		}
		else if (criterion instanceof CompositeCriterion) {
			StringBuffer sb = new StringBuffer();
			CompositeCriterion cc = (CompositeCriterion) criterion;
			// Child texts are concatenated in order; two simple children give, for example, "A =
			// 5; B = 3; ".
			for (Criterion c : cc.getCriterions()) {
				sb.append(getTriggerValues(c, single));
			}
			return sb.toString();
		}
		// Criterion types other than simple and composite yield null.
		return null;
	}

	private String getSingleSourceDescription(SmartCounter counter, SingleCounter single) {
		StringBuffer description = new StringBuffer(counter.getScopeType().name());
		description.append("(");
		description.append(counter.getScopeId());
		description.append(")-");
		description.append(counter.getObjectType().name());
		// Gives "S(1)-O(x)" when the single counter has an identifier, and "S(1)-O" otherwise.
		if (single.getIdentifier() != null) {
			description.append("(");
			description.append(single.getIdentifier());
			description.append(")");
		}
		return description.toString();
	}
}
