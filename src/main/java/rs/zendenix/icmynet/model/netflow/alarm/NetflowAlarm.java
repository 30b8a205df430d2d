package rs.zendenix.icmynet.model.netflow.alarm;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.login.User;

/**
 * A NetFlow alarm: a criterion over the traffic of one object type (hosts, conversations, ...) in
 * one scope (an exporter, interface, pattern, subnet, subnet set or end user; a null scope id is the
 * whole scope type). A throughput alarm tests the rates of the counters of every writer run; a
 * volume alarm tests the bytes summed over its alarm period in Elasticsearch. Each event it starts
 * or ends is mailed to its users.
 */
@Entity
@Table(name = "netflow_alarm", schema = "event_alarm_action")
public class NetflowAlarm {

    /** The two kinds of alarm, stored in the kind column. */
    public enum Kind {
        THROUGHPUT, VOLUME
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "kind", nullable = false)
    private Kind kind;

    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "message")
    private String message;

    @Column(name = "level")
    private String level;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "criterion_id", nullable = false)
    private Criterion criterion;

    @Enumerated(EnumType.STRING)
    @Column(name = "scope_type", nullable = false)
    private NetflowAlarmScopeType scopeType;

    /** null for the whole network; else deviceId, deviceId-ifIndex, patternId, subnetId-patternId, setId-patternId or userId */
    @Column(name = "scope_id")
    private String scopeId;

    @Enumerated(EnumType.STRING)
    @Column(name = "object_type", nullable = false)
    private NetflowAlarmObjectType objectType;

    /** ';'-separated object ids */
    @Column(name = "included_object_ids")
    private String includedObjectIds;

    /** ';'-separated object ids */
    @Column(name = "excluded_object_ids")
    private String excludedObjectIds;

    /** the window of a volume alarm; null for a throughput alarm */
    @Enumerated(EnumType.STRING)
    @Column(name = "alarm_period")
    private NetflowAlarmPeriod alarmPeriod;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "netflow_alarm_user", schema = "event_alarm_action",
            joinColumns = @JoinColumn(name = "alarm_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
    private List<User> users = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getLevel() {
        return level;
    }

    public Criterion getCriterion() {
        return criterion;
    }

    public NetflowAlarmScopeType getScopeType() {
        return scopeType;
    }

    public String getScopeId() {
        return scopeId;
    }

    public NetflowAlarmObjectType getObjectType() {
        return objectType;
    }

    public String getIncludedObjectIds() {
        return includedObjectIds;
    }

    /**
     * The older name of {@link #getIncludedObjectIds()} (AlarmTrigger).
     */
    public String getObjectId() {
        return includedObjectIds;
    }

    public String getExcludedObjectIds() {
        return excludedObjectIds;
    }

    public NetflowAlarmPeriod getAlarmPeriod() {
        return alarmPeriod;
    }

    /**
     * @return the users to notify, never null
     */
    public List<User> getUsers() {
        return users;
    }
}
