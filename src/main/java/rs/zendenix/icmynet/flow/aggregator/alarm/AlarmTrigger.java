package rs.zendenix.icmynet.flow.aggregator.alarm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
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
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

/**
 * <p>
 * Class that is responsible for verification of triggered alarms and creating of new events. Result of the trigger,
 * are new active alarms, inactive alarms (ended) and data about users that wanted to be notified for specific event.
 * </p>
 * <p>
 * Next to these functionalities, it also closes events that are not active any more. This will happen when some event
 * that was previously active is not detected any more in given dataset (for some criterion the values where lower than
 * the specified thresholds). It also marks event as ended on appropriate time.
 * </p>
 *
 */
public class AlarmTrigger {

	private static Logger logger = Logger.getLogger(AlarmTrigger.class);

	private static final String NETFLOW_MODULE_TAG = "netflow";

	/**
	 * A collection of smart counters. Each of counters represent traffic data for one group. Each one
	 * of the counters is being verified for triggered alarms.
	 */
	private List<SmartCounter> data;
	
	/**
	 * Date of the latest tick that this data is related to. This will be the date set for all started or ended events.
	 */
	private Date time;
	
	/**
	 * List of all alarms.
	 */
	private List<NetflowAlarm> allAlarms;
	
	private List<Event> allActiveEvents;
	
	/**
	 * Map contains list of newly started events, detected in this execution. This map contains all new alarms
	 * for all users. Each key is new alarm, and value coresponds to users that wanted
	 * to be notified.
	 */
	private Map<Event, List<User>> newActiveAlarms;
	/**
	 * Map containing list of ongoing events, that should be ended in this execution. This map represents all alarms that 
	 * should be ended, for all users. The structure is the same as for newActiveAlarms map.
	 */
	private Map<Event, List<User>> newInactiveAlarms;
	
	/**
	 * @param data - a collection of smart counters. Each of counters represent traffic data for one group. Each one
	 * of the counters is being verified for triggered alarms.
	 * @param time - date of the latest tick that this data is related to. This will be the date set for all
	 * started or ended events.
	 */
	public AlarmTrigger(List<SmartCounter> data, Date time) {
		this.data = data;
		this.time = time;
		this.newActiveAlarms = new HashMap<Event, List<User>>();
		this.newInactiveAlarms = new HashMap<Event, List<User>>();
	}
	
	/**
	 * Method checks if specific alarms are triggered. It tokes each of alarms that are represented with
	 * SmartCounters in this object, and check if there any alarm that is triggered specifyed with thresholds.
	 * After trigger passes, created data is put in variables newActiveAlarms (new triggers) and newInactiveAlarms
	 * (events that are inactive now).
	 */
	public void checkForTriggeredAlarms() {
		logger.debug("Checking triggered flow alarms");
		// prepare em and alarm manager (we need to connect to a database to load all alarms)
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try {
			NetflowAlarmManager alarmMngr = new NetflowAlarmManagerImpl();
			alarmMngr.setEm(em);
			
			EventManager eventMngr = new EventManagerImpl();
			eventMngr.setEm(em);
	
			allAlarms = alarmMngr.getAllAlarms();
			allActiveEvents = getAllActiveEventsForModule(eventMngr,
					ModuleUtils.moduleMap.get(NETFLOW_MODULE_TAG));
			
			em.getTransaction().begin();
			// for each counter, iterate through all alarms, and trigger them
			for (SmartCounter counter : data) {
				// get all alarms that should be triggered for specific scope and object
				List<NetflowAlarm> alarmsForCounter = getAlarmsForScopeAndObject(counter.getScopeType(), 
						counter.getScopeId(), counter.getObjectType());
				if (alarmsForCounter != null && !alarmsForCounter.isEmpty()) {
					
					Map<EventIdentifier, Event> ongoing = getOngoingEventsForCounter(counter);
					
					for (NetflowAlarm alarm : alarmsForCounter) {
						List<Event> triggered = trigger(alarm, counter);
						for (Event event : triggered) {
							EventIdentifier id = new EventIdentifier(event);
							if (ongoing.containsKey(id)) {
								logger.debug("Event ACTIVE [" + event.getActivatorDescription() + "(" + event.getLevel() +
										") - " + event.getSourceDescription() + "]");
								ongoing.remove(id);
							} else {
								event.setStartTime(time);
								event = eventMngr.saveEvent(event, NETFLOW_MODULE_TAG);
								List<User> list = alarm.getUsers();
								if (list != null && !list.isEmpty()) {
									newActiveAlarms.put(event, list);
								}
								logger.debug("Event START [" + event.getActivatorDescription() + "(" + event.getLevel() + 
										") - " + event.getSourceDescription() + "]");
							}
						}
					}
					// now we have stoped events that should be updated, and new triggers for events that 
					// starts now
					for (Event event : ongoing.values()) {
						event.setEndTime(time);
						event = eventMngr.saveEvent(event, NETFLOW_MODULE_TAG);
						NetflowAlarm alarm = alarmMngr.getAlarmForNameAndMessage(event.getActivatorDescription(), event.getStartMessage());
						if (alarm != null) {
							List<User> list = alarm.getUsers();
							if (list != null && !list.isEmpty()) {
								newInactiveAlarms.put(event, list);
							}
						}
						logger.debug("Event END [" + event.getActivatorDescription() + "(" + event.getLevel() + ") - " + 
								event.getSourceDescription() + "]");
					}
		
				}
			}
			// each of events that are now left here, were not in the set, and they should be turned to end
			if (allActiveEvents != null && !allActiveEvents.isEmpty()) {
				for (Event event : allActiveEvents) {
					event.setEndTime(time);
					event = eventMngr.saveEvent(event, NETFLOW_MODULE_TAG);
					NetflowAlarm alarm = alarmMngr.getAlarmForNameAndMessage(event.getActivatorDescription(), event.getStartMessage());
					if (alarm != null) {
						List<User> list = alarm.getUsers();
						if (list != null && !list.isEmpty()) {
							newInactiveAlarms.put(event, list);
						}
					}
					logger.debug("Event END [" + event.getActivatorDescription() + "(" + event.getLevel() + ") - " + 
							event.getSourceDescription() + "]");
				}
			}
			em.getTransaction().commit();
		} catch (Exception e) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			newActiveAlarms.clear();
			newInactiveAlarms.clear();
			logger.error("Error checking triggered flow alarms", e);
			e.printStackTrace();
		} finally {
			em.close();
		}
	}

	private List<Event> getAllActiveEventsForModule(EventManager eventMngr,ModuleIdentificator moduleNetflow) {
		List<Event> foundActive = eventMngr.findAllActiveEventsForModule(moduleNetflow);
		if (foundActive != null && !foundActive.isEmpty()) {
			return new ArrayList<Event>(foundActive);
		}
		return null;
	}

	/**
	 * @param counter
	 * @return - eventId, event map for ongoing events.
	 */
	private Map<EventIdentifier, Event> getOngoingEventsForCounter(
			SmartCounter counter) {
		List<Event> active = getActiveEventsForScopeAndObject(counter.getScopeType(), counter.getScopeId(), counter.getObjectType(),
				counter.getSourceIP());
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
			NetflowAlarmScopeType scopeType, String scopeId,
			NetflowAlarmObjectType objectType) {
		List<NetflowAlarm> alarms = new ArrayList<NetflowAlarm>();
		if (allAlarms != null && ! allAlarms.isEmpty()) {
			for (NetflowAlarm alarm : allAlarms) {
				if (alarm.getScopeType().equals(scopeType) && (alarm.getScopeId() == null || alarm.getScopeId().equals(scopeId))
						&& alarm.getObjectType().equals(objectType)) {
					alarms.add(alarm);
				}
			}
		}
		return alarms;
	}
	
	private List<Event> getActiveEventsForScopeAndObject(
			NetflowAlarmScopeType scopeType, String scopeId,
			NetflowAlarmObjectType objectType, IPAddress ipAddress) {
		// active event description -> it can be taken and compared
		String description = scopeType.name() + "(" + scopeId + ")-" + objectType.name();
		List<Event> active = new ArrayList<Event>();
		if (allActiveEvents != null && ! allActiveEvents.isEmpty()) {
			for (Event event : allActiveEvents) {
				if (event.getSourceDescription().startsWith(description)) {
					// if ip address of counter is present, it is also necessary to check it
					if ((ipAddress == null || ipAddress.equals(event.getSourceIP()))) {
						active.add(event);
					}
				}
			}
			allActiveEvents.removeAll(active);
		}
		return active;
	}
	

	private List<Event> trigger(NetflowAlarm alarm, final SmartCounter counter) {
		List<Event> triggered = new ArrayList<Event>();
		List<SingleCounter> counters = counter.getRelatedCounters(alarm.getObjectId());
		for (SingleCounter single : counters) {
			if (alarm.getCriterion().eval(single.getVolumes(), NetflowAlarmValueProvider.getInstance())) {
				// create and add event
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

	/* builds "field = value; " entries for every field used by the criterion, with the current values */
	private String getTriggerValues(Criterion criterion, SingleCounter single) {
		NetflowAlarmValueProvider instance = NetflowAlarmValueProvider.getInstance();
		if (criterion instanceof SimpleCriterion) {
			SimpleCriterion sc = (SimpleCriterion) criterion;
			return sc.getFieldName() + " = " + instance.getValue(single.getVolumes(), sc.getFieldName()) + "; ";
		} else if (criterion instanceof CompositeCriterion) {
			StringBuffer sb = new StringBuffer();
			CompositeCriterion cc = (CompositeCriterion) criterion;
			for (Criterion c : cc.getCriterions()) {
				sb.append(getTriggerValues(c, single));
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * This method generates single source description. In multiple source descriptions there is
	 * only a list of objects (ids of objects). In single source, we have full hierarchy info (object and 
	 * group that's related).
	 * @param counter - counter that holds source info.
	 * @param single - single element used as source element.
	 * @return - properly formated description.
	 */
	private String getSingleSourceDescription(SmartCounter counter, SingleCounter single) {
		StringBuffer description = new StringBuffer(counter.getScopeType().name());
		description.append("(");
		description.append(counter.getScopeId());
		description.append(")-");
		description.append(counter.getObjectType().name());
		if (single.getIdentifier() != null) {
			description.append("(");
			description.append(single.getIdentifier());
			description.append(")");
		}
		return description.toString();
	}	
	
	private class EventIdentifier {
		private String alarm;
		private String source;
		
		public EventIdentifier(Event event) {
			this.alarm = event.getActivatorDescription();
			this.source = event.getSourceDescription();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof EventIdentifier) {
				EventIdentifier id = (EventIdentifier) obj;
				return alarm.equals(id.alarm) && source.equals(id.source);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return alarm.hashCode() + 12 * source.hashCode();
		}
	}
}
