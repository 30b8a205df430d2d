package rs.zendenix.icmynet.flow.aggregator.alarm;

import java.lang.reflect.Proxy;

import javax.persistence.EntityManager;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.TestRows;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmPeriod;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

/**
 * Rows and job contexts for the alarm and e-mail tests: an alarm with its criterion and one user,
 * removed again with the events it raised.
 */
public final class AlarmTestData {

    private AlarmTestData() {
    }

    /**
     * Stores an alarm with its criterion (field &gt; threshold) and one user of the given address.
     *
     * @return the alarm's name, by which the other methods find it
     */
    public static String storeAlarm(NetflowAlarm.Kind kind, String name, String field, String threshold,
            NetflowAlarmScopeType scope, String scopeId, NetflowAlarmObjectType object, NetflowAlarmPeriod period,
            String email) {
        TestRows.run("WITH c AS (INSERT INTO filter.criterion (kind, operator, field_name, value)"
                + " VALUES ('SIMPLE', 'GREATER_THAN', ?, ?) RETURNING id),"
                + " a AS (INSERT INTO event_alarm_action.netflow_alarm (kind, name, criterion_id, scope_type, scope_id,"
                + " object_type, alarm_period) SELECT ?, ?, c.id, ?, ?, ?, ? FROM c RETURNING id),"
                + " u AS (INSERT INTO framework.app_user (email) VALUES (?) RETURNING id)"
                + " INSERT INTO event_alarm_action.netflow_alarm_user (alarm_id, user_id) SELECT a.id, u.id FROM a, u",
                field, threshold, kind.name(), name, scope.name(), scopeId, object.name(),
                period == null ? null : period.name(), email);
        return name;
    }

    /** removes the alarm, its criterion, its users and the events it raised */
    public static void remove(String alarm) {
        TestRows.run("DELETE FROM event_alarm_action.event WHERE activator_description = ?", alarm);
        TestRows.run("DELETE FROM framework.app_user WHERE id IN (SELECT u.user_id FROM event_alarm_action.netflow_alarm_user u"
                + " JOIN event_alarm_action.netflow_alarm a ON a.id = u.alarm_id WHERE a.name = ?)", alarm);
        TestRows.run("DELETE FROM filter.criterion WHERE id IN (SELECT criterion_id FROM event_alarm_action.netflow_alarm"
                + " WHERE name = ?)", alarm);
        TestRows.run("DELETE FROM event_alarm_action.netflow_alarm WHERE name = ?", alarm);
    }

    /** the one stored event of the alarm */
    public static Event storedEvent(String alarm) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            return em.createQuery("SELECT e FROM Event e WHERE e.activatorDescription = :name", Event.class)
                    .setParameter("name", alarm).getSingleResult();
        } finally {
            em.close();
        }
    }

    /** a job context whose merged data map is the given one */
    public static JobExecutionContext context(JobDataMap map) {
        return (JobExecutionContext) Proxy.newProxyInstance(AlarmTestData.class.getClassLoader(),
                new Class<?>[] { JobExecutionContext.class },
                (proxy, method, args) -> "getMergedJobDataMap".equals(method.getName()) ? map : null);
    }
}
