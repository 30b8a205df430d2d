package rs.zendenix.icmynet.model.netflow.usermapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A user known from syslog logon messages, named by user name and domain (the pair is unique), with
 * the sessions the user opened. The id is the user id the per-user counters are kept under.
 */
@Entity
@Table(name = "end_user", schema = "netflow")
public class EndUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "username", nullable = false)
    private String username;

    @Column(name = "domain")
    private String domain;

    @OneToMany(mappedBy = "user")
    @OrderBy("startTime")
    private List<UserSession> sessions = new ArrayList<>();

    public Long getId() {
        return id;
    }

    /**
     * The same as getId().
     */
    public Long getUserId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * "DOMAIN\\username", or the user name alone when the domain is empty.
     */
    public String getDisplayText() {
        return domain == null || domain.isEmpty() ? username : domain + "\\" + username;
    }

    public List<UserSession> getSessions() {
        return sessions;
    }

    public void addSession(UserSession session) {
        session.setUser(this);
        sessions.add(session);
    }

    /**
     * Users are equal when user name and domain are: the caches hold detached copies of one user
     * beside the instance an entity manager holds.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EndUser)) {
            return false;
        }
        EndUser other = (EndUser) o;
        return Objects.equals(username, other.getUsername()) && Objects.equals(domain, other.getDomain());
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, domain);
    }

    @Override
    public String toString() {
        return getDisplayText() + " (" + id + ")";
    }
}
