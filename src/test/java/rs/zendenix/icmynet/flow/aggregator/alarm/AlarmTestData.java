package rs.zendenix.icmynet.flow.aggregator.alarm;

import java.lang.reflect.Proxy;
import java.util.function.Function;

import javax.persistence.EntityManager;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.login.User;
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

    /** stores an alarm with its criterion and one user of the given address */
    public static NetflowAlarm storeAlarm(NetflowAlarm.Kind kind, String name, Criterion criterion,
            NetflowAlarmScopeType scope, String scopeId, NetflowAlarmObjectType object, NetflowAlarmPeriod period,
            String email) {
        NetflowAlarm alarm = new NetflowAlarm();
        alarm.setKind(kind);
        alarm.setName(name);
        alarm.setCriterion(criterion);
        alarm.setScopeType(scope);
        alarm.setScopeId(scopeId);
        alarm.setObjectType(object);
        alarm.setAlarmPeriod(period);
        User user = new User();
        user.setEmail(email);
        alarm.getUsers().add(user);
        inTransaction(em -> {
            alarm.getUsers().forEach(em::persist);
            em.persist(alarm.getCriterion());
            em.persist(alarm);
            return null;
        });
        return alarm;
    }

    /** removes the alarm, its criterion, its users and the events it raised */
    public static void remove(NetflowAlarm alarm) {
        inTransaction(em -> {
            em.createQuery("DELETE FROM Event e WHERE e.activatorDescription = :name")
                    .setParameter("name", alarm.getName()).executeUpdate();
            NetflowAlarm stored = em.find(NetflowAlarm.class, alarm.getId());
            em.remove(stored);
            em.remove(stored.getCriterion());
            stored.getUsers().forEach(em::remove);
            return null;
        });
    }

    /** the one stored event of the alarm */
    public static Event storedEvent(NetflowAlarm alarm) {
        return inTransaction(em -> em.createQuery("SELECT e FROM Event e WHERE e.activatorDescription = :name",
                Event.class).setParameter("name", alarm.getName()).getSingleResult());
    }

    private static <T> T inTransaction(Function<EntityManager, T> work) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            em.getTransaction().begin();
            T result = work.apply(em);
            em.getTransaction().commit();
            return result;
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
