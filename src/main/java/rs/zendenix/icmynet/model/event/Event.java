/*
 * Persists one alarm event as a row of event_alarm_action.event through JPA. Plain getters and
 * setters carry the activator, level, source, messages and times. The module link can be set but
 * has no getter in this class. Before insert, activatorDescription, sourceDescription and
 * startTime must be set, since those columns are declared not nullable.
 */
package rs.zendenix.icmynet.model.event;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;

/**
 * One occurrence of an alarm condition: started when an alarm's criterion first holds for a source,
 * ended (endTime set) when it no longer does. The activator is the alarm (its name and condition),
 * the source the counter or query row it held for. Events are map keys of the e-mail maps and are
 * compared by identity.
 */
@Entity
@Table(name = "event", schema = "event_alarm_action")
public class Event {

    /**
     * Filled by the database's identity column when the row is inserted, so a new Event has a null
     * id until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "activator_description", nullable = false)
    private String activatorDescription;

    @Column(name = "activator_condition")
    private String activatorCondition;

    @Column(name = "level")
    private String level;

    @Column(name = "source_ip")
    private IPAddress sourceIP;

    @Column(name = "source_description", nullable = false)
    private String sourceDescription;

    @Column(name = "start_message")
    private String startMessage;

    @Column(name = "triggering_values")
    private String triggeringValues;

    /**
     * Stored with both date and time (TemporalType.TIMESTAMP), and required on insert.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_time", nullable = false)
    private Date startTime;

    /** null while the event is active */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_time")
    private Date endTime;

    /**
     * Loaded together with the event (EAGER); the join column holds the module's tag, which is the
     * module's id. Only setModule exists, so code holding an Event cannot read the module back
     * through this class.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "module")
    private ModuleIdentificator module;

    public Long getId() {
        return id;
    }

    public String getActivatorDescription() {
        return activatorDescription;
    }

    public void setActivatorDescription(String activatorDescription) {
        this.activatorDescription = activatorDescription;
    }

    public String getActivatorCondition() {
        return activatorCondition;
    }

    public void setActivatorCondition(String activatorCondition) {
        this.activatorCondition = activatorCondition;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public IPAddress getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(IPAddress sourceIP) {
        this.sourceIP = sourceIP;
    }

    public String getSourceDescription() {
        return sourceDescription;
    }

    public void setSourceDescription(String sourceDescription) {
        this.sourceDescription = sourceDescription;
    }

    public String getStartMessage() {
        return startMessage;
    }

    public void setStartMessage(String startMessage) {
        this.startMessage = startMessage;
    }

    public String getTriggeringValues() {
        return triggeringValues;
    }

    public void setTriggeringValues(String triggeringValues) {
        this.triggeringValues = triggeringValues;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * A non-null time marks the event as ended; writing null again makes it read as active once
     * more.
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setModule(ModuleIdentificator module) {
        this.module = module;
    }
}
