package rs.zendenix.icmynet.manager.netflow;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarm;

/**
 * Reads the stored NetFlow alarms of both kinds.
 */
public interface NetflowAlarmManager {

    void setEm(EntityManager em);

    /** the alarms checked against the counters of every writer run */
    List<NetflowAlarm> getThroughputAlarms();

    /** the alarms checked by the volume-alarm job against the stored traffic */
    List<NetflowAlarm> getVolumeAlarms();

    List<NetflowAlarm> getAllAlarms();

    /**
     * @return the alarm with this name and message, or null
     */
    NetflowAlarm getAlarmForNameAndMessage(String name, String message);
}
