/*
 * Answers NetflowAlarmManager's queries with JPQL through an entity manager that the caller lends
 * by setEm, which must happen before any query method runs. The two kind-filtered lists share one
 * private query that filters on the Kind enum and orders by id, so results come back in a stable
 * order. The name-and-message lookup picks one of two query texts because an equality test against
 * null matches no rows.
 */
package rs.zendenix.icmynet.manager.netflow;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;

/**
 * JPA implementation of {@link NetflowAlarmManager} over event_alarm_action.netflow_alarm.
 */
public class NetflowAlarmManagerImpl implements NetflowAlarmManager {

    /**
     * Null until setEm runs; every query method reads it.
     */
    private EntityManager em;

    @Override
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Override
    public List<NetflowAlarm> getThroughputAlarms() {
        return getAlarms(NetflowAlarm.Kind.THROUGHPUT);
    }

    @Override
    public List<NetflowAlarm> getVolumeAlarms() {
        return getAlarms(NetflowAlarm.Kind.VOLUME);
    }

    @Override
    public List<NetflowAlarm> getAllAlarms() {
        return em.createQuery("SELECT a FROM NetflowAlarm a ORDER BY a.id", NetflowAlarm.class).getResultList();
    }

    @Override
    public NetflowAlarm getAlarmForNameAndMessage(String name, String message) {
        TypedQuery<NetflowAlarm> query;
        // A null message needs IS NULL: in JPQL, as in SQL, comparing a column with a null
        // parameter is never true, so the = form would find nothing.
        if (message == null) {
            query = em.createQuery("SELECT a FROM NetflowAlarm a WHERE a.name = :name AND a.message IS NULL",
                    NetflowAlarm.class);
        } else {
            query = em.createQuery("SELECT a FROM NetflowAlarm a WHERE a.name = :name AND a.message = :message",
                    NetflowAlarm.class).setParameter("message", message);
        }
        // setMaxResults(1) with getResultList avoids the exceptions getSingleResult throws on no
        // row or several rows; with duplicates, which row comes first is left to the database, as
        // there is no ORDER BY.
        List<NetflowAlarm> alarms = query.setParameter("name", name).setMaxResults(1).getResultList();
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    private List<NetflowAlarm> getAlarms(NetflowAlarm.Kind kind) {
        return em.createQuery("SELECT a FROM NetflowAlarm a WHERE a.kind = :kind ORDER BY a.id", NetflowAlarm.class)
                .setParameter("kind", kind).getResultList();
    }
}
