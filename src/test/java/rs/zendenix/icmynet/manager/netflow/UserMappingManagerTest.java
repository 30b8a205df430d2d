/*
 * One test stores an EndUser with five sessions at known millisecond times. It then asks
 * UserMappingManager for that user's addresses within a window and compares the result with the
 * expected set, so order and duplicates do not matter. The finally block rolls back any open
 * transaction, deletes the sessions and then the user, and closes the EntityManager.
 */
package rs.zendenix.icmynet.manager.netflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.model.netflow.usermapping.EndUser;
import rs.zendenix.icmynet.model.netflow.usermapping.UserSession;

class UserMappingManagerTest {

    /**
     * Times are in milliseconds, and a null end marks a session that is still open. The session is
     * added to the user before it is persisted, which ties the two together.
     */
    private static UserSession session(EndUser user, String ip, long start, Long end) {
        UserSession s = new UserSession();
        s.setIpAddress(IPAddressFactory.createAddress(ip));
        s.setStartTime(new Date(start));
        s.setEndTime(end == null ? null : new Date(end));
        user.addSession(s);
        return s;
    }

    /** The window is [1000 s, 2000 s]: sessions overlapping it count, with open ones. */
    @Test
    void addressesInTimewindowAreThoseOfSessionsOverlappingIt() {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        EndUser user = new EndUser();
        user.setUsername("h8-window");
        user.setDomain("H8");
        try {
            em.getTransaction().begin();
            em.persist(user);
            // This session ends at 999 s, one second before the window starts, so it is left out.
            em.persist(session(user, "10.18.1.1", 500_000, 999_000L));
            // This session ends exactly at 1000 s, the window's start, and is expected in the
            // result, so the lower bound is inclusive.
            em.persist(session(user, "10.18.1.2", 500_000, 1_000_000L));
            em.persist(session(user, "10.18.1.3", 1_500_000, null));
            // This open session starts at 2000.001 s, just after the window, so being open alone
            // does not bring it in.
            em.persist(session(user, "10.18.1.4", 2_000_001, null));
            // This session starts exactly at the window's end and is expected in the result, so
            // that bound is inclusive too.
            em.persist(session(user, "10.18.1.5", 2_000_000, 3_000_000L));
            em.getTransaction().commit();

            UserMappingManager manager = new UserMappingManager();
            manager.setEm(em);
            Set<IPAddress> found = new HashSet<>(manager.getAllIpAddressesInTimewindow(user.getUserId(),
                    new Date(1_000_000), new Date(2_000_000)));
            Set<IPAddress> expected = new HashSet<>();
            for (String ip : new String[] {"10.18.1.2", "10.18.1.3", "10.18.1.5"}) {
                expected.add(IPAddressFactory.createAddress(ip));
            }
            assertEquals(expected, found);
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.getTransaction().begin();
            // Sessions are deleted before the user they belong to.
            em.createQuery("DELETE FROM UserSession s WHERE s.user = :u").setParameter("u", user).executeUpdate();
            em.createQuery("DELETE FROM EndUser u WHERE u.username = 'h8-window'").executeUpdate();
            em.getTransaction().commit();
            em.close();
        }
    }
}
