package rs.zendenix.icmynet.manager.netflow;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.netflow.usermapping.EndUser;
import rs.zendenix.icmynet.model.netflow.usermapping.UserSession;

/**
 * Reads and ends users' sessions through the entity manager it is lent; the caller owns the
 * transaction.
 */
public class UserMappingManager {

    private EntityManager em;

    public void setEm(EntityManager em) {
        this.em = em;
    }

    /**
     * @return the user's open session on the address, or null
     */
    public UserSession getOpenedSession(String domain, String username, IPAddress ipAddress) {
        TypedQuery<UserSession> query = em.createQuery("SELECT s FROM UserSession s JOIN s.user u"
                + " WHERE u.username = :username AND " + domainCondition(domain)
                + " AND s.ipAddress = :ip AND s.endTime IS NULL ORDER BY s.startTime DESC", UserSession.class);
        query.setParameter("username", username).setParameter("ip", ipAddress).setMaxResults(1);
        if (domain != null) {
            query.setParameter("domain", domain);
        }
        List<UserSession> sessions = query.getResultList();
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    public boolean doesUserHaveOpenedSessionOnIp(EndUser user, IPAddress ipAddress) {
        return getOpenedSession(user.getDomain(), user.getUsername(), ipAddress) != null;
    }

    /**
     * Ends, as of now, every open session on the address.
     */
    public void logoffAllUsersOnIp(IPAddress ipAddress) {
        Date now = new Date();
        List<UserSession> sessions = em.createQuery("SELECT s FROM UserSession s"
                + " WHERE s.ipAddress = :ip AND s.endTime IS NULL", UserSession.class)
                .setParameter("ip", ipAddress).getResultList();
        for (UserSession session : sessions) {
            session.setEndTime(now);
        }
        em.flush();
    }

    /**
     * @return the user, or null when there is none of that name in that domain
     */
    public EndUser getUser(String username, String domain) {
        TypedQuery<EndUser> query = em.createQuery("SELECT u FROM EndUser u WHERE u.username = :username AND "
                + domainCondition(domain), EndUser.class);
        query.setParameter("username", username);
        if (domain != null) {
            query.setParameter("domain", domain);
        }
        List<EndUser> users = query.getResultList();
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * @return the users with at least one open session
     */
    public List<EndUser> getAllLoggedInUsers() {
        return em.createQuery("SELECT u FROM EndUser u WHERE EXISTS (SELECT s FROM UserSession s"
                + " WHERE s.user = u AND s.endTime IS NULL)", EndUser.class).getResultList();
    }

    public List<EndUser> getAllUsers() {
        return em.createQuery("SELECT u FROM EndUser u", EndUser.class).getResultList();
    }

    /**
     * @return the addresses of the user's sessions that were open at some time between start and end
     */
    public List<IPAddress> getAllIpAddressesInTimewindow(Long userId, Date start, Date end) {
        return em.createQuery("SELECT DISTINCT s.ipAddress FROM UserSession s WHERE s.user.id = :userId"
                + " AND s.startTime <= :end AND (s.endTime IS NULL OR s.endTime >= :start)", IPAddress.class)
                .setParameter("userId", userId).setParameter("start", start).setParameter("end", end)
                .getResultList();
    }

    private static String domainCondition(String domain) {
        return domain == null ? "u.domain IS NULL" : "u.domain = :domain";
    }
}
