/*
 * Maps one row of netflow.user_session, a user's logon on one address. EndUser.addSession links a
 * session to its user through setUser, and isActive treats a session as open while no end time is
 * set.
 */
package rs.zendenix.icmynet.model.netflow.usermapping;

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

/**
 * A user's logon on one address: open (active) until its end time is set.
 */
@Entity
@Table(name = "user_session", schema = "netflow")
public class UserSession {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Non-null and loaded lazily. This side holds the user_id column that EndUser.sessions
     * (mappedBy "user") reads, so it must be set before the session is persisted.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    private EndUser user;

    @Column(name = "ip_address", nullable = false)
    private IPAddress ipAddress;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_time", nullable = false)
    private Date startTime;

    /**
     * Null means the session is still open.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_time")
    private Date endTime;

    /**
     * Package-private, so EndUser.addSession can fill both sides of the link at once.
     */
    void setUser(EndUser user) {
        this.user = user;
    }

    public IPAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IPAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isActive() {
        return endTime == null;
    }
}
