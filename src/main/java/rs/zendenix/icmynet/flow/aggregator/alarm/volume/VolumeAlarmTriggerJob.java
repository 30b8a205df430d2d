/*
 * Quartz job that reconciles volume alarm events at the aggregation time given in the job data. It
 * loads the volume alarms and the open netflow events named after them, and asks
 * VolumeAlarmTrigger for the events each alarm now yields. Within one transaction it saves the
 * yielded events whose identifier is not already open and ends the open events that were not
 * yielded again, unless their alarm's query failed. Started and ended events are paired with their
 * alarm's users in a JobOutputData put back into the job data map, which keeps empty maps when the
 * run fails. Quartz does not run this job detail concurrently.
 */
package rs.zendenix.icmynet.flow.aggregator.alarm.volume;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.flow.aggregator.alarm.EventIdentifier;
import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.manager.ModuleUtils;
import rs.zendenix.icmynet.manager.event.EventManager;
import rs.zendenix.icmynet.manager.event.EventManagerImpl;
import rs.zendenix.icmynet.manager.netflow.NetflowAlarmManager;
import rs.zendenix.icmynet.manager.netflow.NetflowAlarmManagerImpl;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.User;
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;

/**
 * Evaluates all volume alarms for the aggregation time, starts new events and ends events no longer triggered.
 */
@DisallowConcurrentExecution
public class VolumeAlarmTriggerJob extends ConnectionJob {

	private Logger logger = LogManager.getLogger(VolumeAlarmTriggerJob.class);

	private VolumeAlarmTrigger volumeAlarmTrigger;

	private NetflowAlarmManager alarmMngr;

	private EventManager eventMngr;

	public VolumeAlarmTriggerJob() {
		this.volumeAlarmTrigger = new VolumeAlarmTrigger();
		this.alarmMngr = new NetflowAlarmManagerImpl();
		this.eventMngr = new EventManagerImpl();
	}

	public VolumeAlarmTriggerJob(EntityManager em, VolumeAlarmTrigger volumeAlarmTrigger,
	                             NetflowAlarmManager alarmMngr, EventManager eventMngr) {
		this.volumeAlarmTrigger = volumeAlarmTrigger;
		this.em = em;
		this.alarmMngr = alarmMngr;
		this.eventMngr = eventMngr;
	}

	@Override
	public void executeJob(JobExecutionContext context) {
		// The inherited entity manager is shared by both managers and the trigger, so all their
		// reads and saves join one transaction.
		alarmMngr.setEm(em);
		eventMngr.setEm(em);
		volumeAlarmTrigger.setEm(em);
		JobDataMap jobDataMap = context.getMergedJobDataMap();
		Date aggregationTime = (Date) jobDataMap.get("aggregationTime");
		JobOutputData jobOutputData = new JobOutputData( );
		try {
			List<NetflowAlarm> allVolumeAlarms = alarmMngr.getVolumeAlarms();
			Map<String, NetflowAlarm> nameToAlarmMap =
					allVolumeAlarms.stream().collect(Collectors.toMap(NetflowAlarm::getName, a -> a));
			ModuleIdentificator netflowModuleIdentificator = ModuleUtils.moduleMap.get("netflow");
			List<Event> allPreviouslyActiveEvents = eventMngr.findAllActiveEventsForModule(netflowModuleIdentificator)
					.stream().filter(hasMappingToVolumeAlarm(nameToAlarmMap))
					.collect(Collectors.toList());
			volumeAlarmTrigger.setAggregationTime(aggregationTime);
			em.getTransaction().begin();
			Set<EventIdentifier> previouslyActiveEventsSet = createEventIdentifierSet(allPreviouslyActiveEvents);
			// The supplier is consumed twice. Because VolumeAlarmTrigger caches rows per alarm
			// name, the second pass reuses the query results but yields fresh Event objects, so
			// events are compared through EventIdentifier.
			Supplier<Stream<Event>> eventsSupplier =
					() -> allVolumeAlarms
							.stream().flatMap(volumeAlarmTrigger::getActiveEvents);
			// peek saves each new event as collect drains the stream.
			List<Event> justTriggeredEvents = eventsSupplier.get()
					.filter(eventIdNotContainedInSet(previouslyActiveEventsSet))
					.peek(eventMngr::saveEvent).collect(Collectors.toList());
			// This list also includes events that were already open; it decides which open events
			// still fire.
			List<Event> allTriggeredEvents = eventsSupplier.get().collect(Collectors.toList());
			// A previously active event ends only when no triggered event has its identifier and
			// its alarm's query did not fail; it is stamped with the aggregation time and saved.
			List<Event> inactiveEvents = allPreviouslyActiveEvents.stream()
					.filter(eventIdNotContainedInSet(createEventIdentifierSet(allTriggeredEvents)))
					.filter(event -> !volumeAlarmTrigger.queryFailed(event.getActivatorDescription()))
					.peek(event -> event.setEndTime(aggregationTime))
					.peek(eventMngr::saveEvent).collect(Collectors.toList());
			em.getTransaction().commit();
			// Built after the commit; each event's users come from the alarm named by its
			// activator description.
			jobOutputData.setNewActiveAlarms(createEventUsersMap(nameToAlarmMap, justTriggeredEvents));
			jobOutputData.setNewInactiveAlarms(createEventUsersMap(nameToAlarmMap, inactiveEvents));
		} catch (Exception ex) {
			// Rolling back discards every save made in this run, and the output keeps the empty
			// maps it was created with.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			logger.error("", ex);
		}
		// Stored on every run, so a reader of MAP_KEY always finds an output object.
		jobDataMap.put(JobOutputData.MAP_KEY, jobOutputData);
	}

	private Predicate<? super Event> eventIdNotContainedInSet(Set<EventIdentifier> activeEventsSet) {
		return event -> !activeEventsSet.contains(new EventIdentifier(event));
	}

	private Map<Event, List<User>> createEventUsersMap(Map<String, NetflowAlarm> nameToAlarmMap, List<Event> eventsList) {
		return eventsList.stream().collect(Collectors.toMap(e -> e, e -> nameToAlarmMap.get(e.getActivatorDescription()).getUsers()));
	}

	private Predicate<? super Event> hasMappingToVolumeAlarm(Map<String, NetflowAlarm> nameToAlarmMap) {
		return e -> nameToAlarmMap.containsKey(e.getActivatorDescription());
	}

	private Set<EventIdentifier> createEventIdentifierSet(List<Event> eventsList) {
		return eventsList.stream().map(EventIdentifier::new).collect(Collectors.toSet());
	}

	public static class JobOutputData {
		/**
		 * The key is "VolumeAlarmTriggerJob-output".
		 */
		public static final String MAP_KEY = VolumeAlarmTriggerJob.class.getSimpleName() + "-output";

		private Map<Event, List<User>> newActiveAlarms;

		private Map<Event, List<User>> newInactiveAlarms;

		/**
		 * Not set anywhere in this job.
		 */
		private long jobRunTime;

		public JobOutputData() {
			this.newActiveAlarms = new HashMap<>();
			this.newInactiveAlarms = new HashMap<>();
		}

		public Map<Event, List<User>> getNewActiveAlarms() {
			return newActiveAlarms;
		}

		public void setNewActiveAlarms(Map<Event, List<User>> newActiveAlarms) {
			this.newActiveAlarms = newActiveAlarms;
		}

		public Map<Event, List<User>> getNewInactiveAlarms() {
			return newInactiveAlarms;
		}

		public void setNewInactiveAlarms(Map<Event, List<User>> newInactiveAlarms) {
			this.newInactiveAlarms = newInactiveAlarms;
		}

		public void setJobRunTime(long jobRunTime) {
			this.jobRunTime = jobRunTime;
		}

		public long getJobRunTime() {
			return jobRunTime;
		}
	}
}
