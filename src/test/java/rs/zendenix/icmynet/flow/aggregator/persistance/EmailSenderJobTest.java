/*
 * Runs EmailSenderJob directly, with its input in a job data map, against an SMTP server started
 * for each test, and then reads what the server received. The SMTP host and port are set as system
 * properties before the server starts. The users who should get mail are stored as rows so that
 * they come back as entities, and the after-each step stops the server and deletes those rows. One
 * test checks the recipients, subjects and bodies of started and ended alarms, and the other gives
 * a negative time budget and expects no mail at all.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobDataMap;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import rs.zendenix.icmynet.flow.aggregator.alarm.AlarmTestData;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.manager.TestRows;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.User;

/**
 * EmailSenderJob against GreenMail on 127.0.0.1 (port 17025).
 */
class EmailSenderJobTest {

    private static final int SMTP_PORT = 17025;

    private GreenMail greenMail;

    /**
     * Ids of the users that user inserted, kept so they can be deleted after each test.
     */
    private final List<Object> users = new ArrayList<>();

    @BeforeEach
    void startSmtp() {
        // The mail host and port reach the job through these system properties, set before it
        // runs.
        System.setProperty(Settings.SMTP_HOST, "127.0.0.1");
        System.setProperty(Settings.SMTP_PORT, String.valueOf(SMTP_PORT));
        greenMail = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
    }

    @AfterEach
    void stopSmtp() {
        greenMail.stop();
        users.forEach(id -> TestRows.run("DELETE FROM framework.app_user WHERE id = ?", id));
    }

    @Test
    void mailsStartedAndEndedEventsToTheAlarmUsers() throws Exception {
        Event ended = event("Ended alarm");
        // The end time marks this event as ended, while the other event has only a start time.
        ended.setEndTime(new Date());
        // A 20 s budget leaves room for both mails, and the user without an address is included to
        // check that no mail goes to them.
        run(Collections.singletonMap(event("New alarm"), List.of(user("ops@example.org"), user(null))),
                Collections.singletonMap(ended, List.of(user("noc@example.org"))), 20000);

        // the started events are sent first, each to its users with an address
        assertTrue(greenMail.waitForIncomingEmail(5000, 2));
        MimeMessage[] received = greenMail.getReceivedMessages();
        // Exactly two messages arrive: one for each user with an address and none for the user
        // without one.
        assertEquals(2, received.length);
        assertEquals("ops@example.org", received[0].getAllRecipients()[0].toString());
        assertEquals(1, received[0].getAllRecipients().length);
        assertTrue(received[0].getSubject().contains("started: New alarm"));
        // The body carries the event's source description.
        assertTrue(((String) received[0].getContent()).contains("EXPORTER(1)-TOTAL"));
        assertEquals("noc@example.org", received[1].getAllRecipients()[0].toString());
        assertTrue(received[1].getSubject().contains("ended: Ended alarm"));
    }

    @Test
    void sendsNothingOnceTheTimeBudgetIsSpent() {
        // A budget of -1 is already spent when the job starts, so nothing is sent, even to a user
        // with an address.
        run(Collections.singletonMap(event("Late alarm"), List.of(user("ops@example.org"))), Collections.emptyMap(), -1);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /**
     * Puts the two event maps and the time budget into the job input, stores it under the input's
     * key and runs execute with a context built from the map; the job must not throw in either
     * test.
     */
    private void run(Map<Event, List<User>> active, Map<Event, List<User>> inactive, long budget) {
        EmailSenderJob.EmailJobInputData input = new EmailSenderJob.EmailJobInputData();
        input.setNewActiveAlarms(active);
        input.setNewInactiveAlarms(inactive);
        input.setSendTimeLimit(budget);
        JobDataMap map = new JobDataMap();
        map.put(EmailSenderJob.EmailJobInputData.MAP_KEY, input);
        assertDoesNotThrow(() -> new EmailSenderJob().execute(AlarmTestData.context(map)));
    }

    private static Event event(String alarm) {
        Event event = new Event();
        event.setActivatorDescription(alarm);
        event.setSourceDescription("EXPORTER(1)-TOTAL");
        event.setStartTime(new Date());
        return event;
    }

    /** a stored user of the given address, or (null) a user without one */
    private User user(String email) {
        // A user without an address is never stored, so there is no id and no row to delete.
        if (email == null) {
            return new User();
        }
        // The id is recorded in users so the after-each step deletes the row even when an
        // assertion fails.
        users.add(TestRows.insert("INSERT INTO framework.app_user (email) VALUES (?) RETURNING id", email));
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            // The last id added belongs to this user; it goes through Number because the insert
            // returns it untyped, and the user is detached once the manager closes.
            return em.find(User.class, ((Number) users.get(users.size() - 1)).longValue());
        } finally {
            em.close();
        }
    }
}
