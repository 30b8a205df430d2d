/*
 * Starts the user-mapping collector and processor threads against the real database and sends them
 * syslog datagrams over loopback UDP. startService commits the listening port, a timeout of 1 and
 * three filters. It then links UserMappingCollector to UserMappingProcessor through a
 * PacketBuffer, and the processor updates the shared UserMappingCache. Each test resends a message
 * until the cache, and where checked the stored user_session rows, show the expected state.
 * stopService stops both threads, removes the filters and created users, and restores both
 * properties to their defaults.
 */
package rs.zendenix.icmynet.flow.usermapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;
import rs.zendenix.icmynet.model.netflow.configuration.NetFlowConfiguration;
import rs.zendenix.icmynet.model.netflow.usermapping.UserFilterType;
import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingFilter;

/**
 * The user-mapping service as ServiceController starts it: syslog messages sent to the collector's
 * port on 127.0.0.1, matched against stored filters, give users logged in on addresses.
 */
class UserMappingServiceTest {

    /**
     * Committed as END_USER_COLLECTION_PORT before the collector starts; sendUntil sends to the
     * same port.
     */
    private static final int PORT = 18514;
    private static final List<NetFlowConfiguration<Integer>> PROPERTIES = List.of(FlowConfigurationDefaults.END_USER_COLLECTION_PORT,
            FlowConfigurationDefaults.END_USER_COLLECTION_PORT_TIMEOUT);

    /**
     * Kept so stopService can delete the persisted filters with a new EntityManager.
     */
    private static final List<UserMappingFilter> filters = new ArrayList<>();
    private static UserMappingCache cache;
    private static UserMappingCollector collector;
    private static UserMappingProcessor processor;

    @BeforeAll
    static void startService() {
        // Points the collector at loopback. stopService clears the property again.
        System.setProperty(Settings.COLLECTOR_ADDRESS, "127.0.0.1");
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        em.getTransaction().begin();
        SystemPropertiesManager properties = new SystemPropertiesManagerImpl();
        properties.setEm(em);
        properties.setSystemProperty("netflow", PROPERTIES.get(0).getName(), PORT);
        properties.setSystemProperty("netflow", PROPERTIES.get(1).getName(), 1);
        // The trailing * takes the rest of the line after the user's address, such as "(kerberos)"
        // in the test messages.
        filters.add(new UserMappingFilter("Logon of <USERNAME> in <DOMAIN> from <USER-IP> *",
                UserFilterType.AUTHENTICATION_SERVER, new SimpleCriterion("ADDRESS_EQUALS", "EXPORTER", "127.0.0.1"), true));
        filters.add(new UserMappingFilter("Logoff of <USERNAME> in <DOMAIN> from <USER-IP> *",
                UserFilterType.LOGOFF, new SimpleCriterion("ADDRESS_IN", "EXPORTER", "127.0.0.0/8"), true));
        // Has no <DOMAIN> token and ends with <USER-IP>, which is the case
        // logonWithoutDomainAtTheEndOfTheMessage covers.
        filters.add(new UserMappingFilter("Accepted password for <USERNAME> from <USER-IP>",
                UserFilterType.AUTHENTICATION_SERVER, new SimpleCriterion("ADDRESS_EQUALS", "EXPORTER", "127.0.0.1"), true));
        // All three filters are committed before either thread is started.
        filters.forEach(em::persist);
        em.getTransaction().commit();
        em.close();

        cache = new UserMappingCache();
        PacketBuffer buffer = new PacketBuffer();
        collector = new UserMappingCollector(buffer);
        processor = new UserMappingProcessor(buffer, cache);
        collector.start();
        processor.start();
    }

    @AfterAll
    static void stopService() throws InterruptedException {
        collector.setRunning(false);
        processor.setRunning(false);
        // Only the processor is interrupted. Each thread then gets up to 5 seconds to finish.
        processor.interrupt();
        collector.join(5000);
        processor.join(5000);
        System.clearProperty(Settings.COLLECTOR_ADDRESS);
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        em.getTransaction().begin();
        // The filters were detached when startService closed its EntityManager, so merge
        // reattaches each one before removal.
        filters.forEach(f -> em.remove(em.merge(f)));
        // Deletes the users the tests created: those in domain H8, plus h8-dave, whose message
        // carries no domain.
        em.createNativeQuery("DELETE FROM netflow.end_user WHERE domain = 'H8' OR username = 'h8-dave'").executeUpdate();
        SystemPropertiesManager properties = new SystemPropertiesManagerImpl();
        properties.setEm(em);
        PROPERTIES.forEach(p -> properties.setSystemProperty("netflow", p.getName(), p.getDefaultValue()));
        em.getTransaction().commit();
        em.close();
    }

    /** Sends the message to the collector until the condition holds (the socket opens in the collector's thread). */
    private static void sendUntil(String message, BooleanSupplier condition) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The condition is checked before each send, so a message goes out only while the
            // expected state is missing, once every 300 ms. A datagram sent before the collector's
            // socket opens is lost, and resending covers that. After 15 seconds the assertion
            // fails and names the message.
            for (long deadline = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(300)) {
                assertTrue(System.currentTimeMillis() < deadline, "not processed: " + message);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), PORT));
            }
        }
    }

    /** "open" or "closed" for each stored session of the user on the address, oldest first. */
    private static List<String> sessions(String username, String ip) {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            List<String> states = new ArrayList<>();
            // Reads only sessions of users in domain H8. A null end_time counts as open.
            for (Object end : em.createNativeQuery("SELECT s.end_time FROM netflow.user_session s JOIN netflow.end_user u"
                    + " ON u.id = s.user_id WHERE u.username = ?1 AND u.domain = 'H8' AND s.ip_address = ?2 ORDER BY s.id")
                    .setParameter(1, username).setParameter(2, ip).getResultList()) {
                states.add(end == null ? "open" : "closed");
            }
            return states;
        } finally {
            em.close();
        }
    }

    private static boolean loggedIn(String username, IPAddress ip) {
        // isUser is checked first, so getUserForIp is only called for an address the cache holds.
        return cache.isUser(ip) && username.equals(cache.getUserForIp(ip).getUsername());
    }

    @Test
    void logonOpensSessionAndLogoffClosesIt() throws Exception {
        IPAddress ip = IPAddressFactory.createAddress("10.18.0.7");
        // Uses a BSD-style syslog header, while most other messages use the numbered RFC 5424 form
        // with dashes, so both forms are exercised.
        sendUntil("<38>Mar  5 10:15:30 dc1 auth: Logon of alice in H8 from 10.18.0.7 (kerberos)",
                () -> loggedIn("alice", ip) && sessions("alice", "10.18.0.7").equals(List.of("open")));

        // Done once the address has left the cache and alice's single session has an end time.
        sendUntil("<38>1 - dc1 auth - - - Logoff of alice in H8 from 10.18.0.7 (kerberos)",
                () -> !cache.isUser(ip) && sessions("alice", "10.18.0.7").equals(List.of("closed")));
    }

    @Test
    void anotherUsersLogonOnTheAddressEndsTheFirstSession() throws Exception {
        IPAddress ip = IPAddressFactory.createAddress("10.18.0.8");
        sendUntil("<38>1 - dc1 auth - - - Logon of bob in H8 from 10.18.0.8 (ntlm)", () -> loggedIn("bob", ip));

        sendUntil("<38>1 - dc1 auth - - - Logon of carol in H8 from 10.18.0.8 (ntlm)",
                () -> loggedIn("carol", ip) && sessions("carol", "10.18.0.8").equals(List.of("open")));
        // Once carol's session is open, bob's earlier session on the same address must already be
        // closed.
        assertEquals(List.of("closed"), sessions("bob", "10.18.0.8"));
    }

    @Test
    void lateLogoffOfTheFormerUserKeepsTheNewOneLoggedIn() throws Exception {
        IPAddress ip = IPAddressFactory.createAddress("10.18.0.10");
        sendUntil("<38>1 - dc1 auth - - - Logon of erin in H8 from 10.18.0.10 (ntlm)", () -> loggedIn("erin", ip));
        sendUntil("<38>1 - dc1 auth - - - Logon of frank in H8 from 10.18.0.10 (ntlm)", () -> loggedIn("frank", ip));

        AtomicBoolean sent = new AtomicBoolean();
        // getAndSet returns false on the first check and true afterwards, so the logoff goes out
        // exactly once and its effect is not awaited here.
        sendUntil("<38>1 - dc1 auth - - - Logoff of erin in H8 from 10.18.0.10 (ntlm)", () -> sent.getAndSet(true));
        // a logon elsewhere, processed after the logoff
        IPAddress other = IPAddressFactory.createAddress("10.18.0.11");
        sendUntil("<38>1 - dc1 auth - - - Logon of grace in H8 from 10.18.0.11 (ntlm)", () -> loggedIn("grace", other));
        // frank still holds the address, so erin's late logoff did not remove the newer user.
        assertTrue(loggedIn("frank", ip));
    }

    /** A match string may leave out the domain and end with a token. */
    @Test
    void logonWithoutDomainAtTheEndOfTheMessage() throws Exception {
        IPAddress ip = IPAddressFactory.createAddress("10.18.0.9");
        // Only the cache is checked, because sessions reads users in domain H8 and this message
        // sets no domain.
        sendUntil("<38>Mar  5 10:15:30 host1 sshd[42]: Accepted password for h8-dave from 10.18.0.9",
                () -> loggedIn("h8-dave", ip));
    }
}
