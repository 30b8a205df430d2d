/*
 * Turns volume alarms into candidate events, one event per row of each alarm's query result,
 * stamped with the aggregation time. Rows are fetched once per instance and cached by alarm name.
 * setAggregationTime must run before getActiveEvents, because both the query window and the event
 * start time read it. Alarms whose query threw are remembered, so queryFailed can tell the caller
 * not to end their events.
 */
package rs.zendenix.icmynet.flow.aggregator.alarm.volume;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.aggregator.alarm.volume.hardwired.QueryResultDecoder;
import rs.zendenix.icmynet.flow.aggregator.alarm.volume.hardwired.VolumeAlarmTriggerQueryBuilder;
import rs.zendenix.icmynet.manager.ModuleUtils;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.utility.server.StreamExceptionUtil;

/**
 * Queries the data for a volume alarm and builds an event for every resulting row.
 */
public class VolumeAlarmTrigger {

	private Logger logger = LogManager.getLogger(VolumeAlarmTrigger.class);

	private EntityManager em;

	private QueryResultDecoder decoder = new QueryResultDecoder();

	private VolumeAlarmTriggerQueryBuilder queryBuilder = new VolumeAlarmTriggerQueryBuilder();

	private Date aggregationTime;

	// Query results cached per alarm name
	private HashMap<String, List<Object[]>> map = new HashMap<>();

	// Names of the alarms whose query failed: their state is unknown, so their events go on
	private Set<String> failedAlarms = new HashSet<>();

	public void setEm(EntityManager em) {
		this.em = em;
	}

	public Stream<Event> getActiveEvents(NetflowAlarm alarm) {
		try {
			List<Object[]> result;
			// Repeat calls for the same alarm reuse the rows but build new Event objects each
			// time. A failed query is not cached, so a later call queries again.
			if (map.containsKey(alarm.getName())) {
				result = map.get(alarm.getName());
			}
			else {
				result = queryBuilder.createQueryElasticsearch(alarm, calculateBeginningOfTimewindow(alarm));
				map.put(alarm.getName(), result);
			}
			// Rows are converted lazily through StreamExceptionUtil while the caller consumes the
			// stream, and only results that pass its success check are kept.
			return result.stream()
					.map(rawRow -> StreamExceptionUtil.exceptionSafe(rawRow, alarm, this::createEvent))
					.filter(StreamExceptionUtil::success)
					.map(StreamExceptionUtil::unwrapOptional);
		} catch (Exception e) {
			// A failed query yields no events for this alarm only; other alarms are still
			// evaluated, and queryFailed keeps this alarm's active events from being ended.
			logger.warn("Error while creating or executing query", e);
			failedAlarms.add(alarm.getName());
			return Stream.empty();
		}
	}

	private Event createEvent(Object[] rawRow, NetflowAlarm alarm) {
		Event toRet = new Event();
		toRet.setActivatorDescription(alarm.getName());
		toRet.setActivatorCondition(alarm.getCriterion().toString());
		toRet.setLevel(alarm.getLevel());
		toRet.setStartMessage(alarm.getMessage());
		toRet.setModule(ModuleUtils.moduleMap.get("netflow"));
		toRet.setStartTime(aggregationTime);
		// A triggering value is built only for a simple criterion; other criterion types get an
		// empty string.
		if (alarm.getCriterion() instanceof SimpleCriterion) {
			toRet.setTriggeringValues(decoder.createTriggeringValue(alarm, rawRow));
		}
		else {
			logger.warn("Can not create triggering value for NetFlow volume alarm \"" + alarm.getName() + "\" with criterion type: " + alarm.getCriterion().getClass().getSimpleName());
			toRet.setTriggeringValues("");
		}
		toRet.setSourceDescription(decoder.createSourceDescriptor(em, alarm, rawRow, calculateBeginningOfTimewindow(alarm), aggregationTime));
		return toRet;
	}

	boolean queryFailed(String alarmName) {
		return failedAlarms.contains(alarmName);
	}

	public void setAggregationTime(Date aggregationTime) {
		this.aggregationTime = aggregationTime;
	}

	Date calculateBeginningOfTimewindow(NetflowAlarm alarm) {
		// For an aggregation time of 12:00 and a 15-minute alarm period, the window begins at
		// 11:45.
		long aggregationTimeInMillis = aggregationTime.getTime();
		long alarmTimewindow = alarm.getAlarmPeriod().getPeriodInMillis();
		return new Date(aggregationTimeInMillis - alarmTimewindow);
	}
}
