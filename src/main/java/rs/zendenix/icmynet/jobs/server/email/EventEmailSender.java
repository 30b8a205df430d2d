/*
 * Turns two maps of events to users into mail messages and sends them over one SMTP connection.
 * sendEmails first builds every message, started events before ended ones, then opens the
 * transport on the first message that is still due and checks the deadline before each send. A
 * failed send is logged and the loop goes on, but a failed connect ends it. The session's timeouts
 * follow the time limit, clamped to between one and thirty seconds.
 */
package rs.zendenix.icmynet.jobs.server.email;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.User;

/**
 * Mails every newly started and newly ended event to the users of its alarm, one message per event
 * addressed to all of them, through the SMTP server of the settings (flow.smtp.host, flow.smtp.port,
 * sender flow.smtp.from). Sending stops when the time budget is spent; the messages left are logged
 * and dropped.
 */
public class EventEmailSender {

    private static final Logger logger = LogManager.getLogger(EventEmailSender.class);

    /**
     * Settings key of the sender address that addMessages puts on each message.
     */
    static final String SMTP_FROM = "flow.smtp.from";

    /** upper bound of each SMTP connect, read and write, in ms */
    private static final long MAX_SMTP_TIMEOUT = 30000;

    private final EmailBuilder builder;

    /**
     * Started events mapped to the users to mail; addMessages skips a null map.
     */
    private final Map<Event, List<User>> activeEvents;

    /**
     * Ended events mapped to the users to mail, handled like activeEvents.
     */
    private final Map<Event, List<User>> inactiveEvents;

    public EventEmailSender(EmailBuilder builder, Map<Event, List<User>> activeEvents,
            Map<Event, List<User>> inactiveEvents) {
        this.builder = builder;
        this.activeEvents = activeEvents;
        this.inactiveEvents = inactiveEvents;
    }

    /**
     * @param timeLimit milliseconds from now; no message is begun after that
     */
    public void sendEmails(long timeLimit) {
        // The deadline is fixed before any message is built, so build time counts against the
        // budget: a timeLimit of 5000 at time 1000 gives a deadline of 6000.
        long deadline = System.currentTimeMillis() + timeLimit;
        List<Message> messages = new ArrayList<>();
        Session session = createSession(timeLimit);
        try {
            addMessages(session, activeEvents, true, messages);
            addMessages(session, inactiveEvents, false, messages);
        } catch (MessagingException e) {
            logger.error("Could not build the event e-mails", e);
            return;
        }
        // Returning here avoids connecting to the server when no event has a recipient.
        if (messages.isEmpty()) {
            return;
        }
        int sent = 0;
        Transport transport = null;
        try {
            for (Message message : messages) {
                // Checked only before each message, so a send begun just before the deadline can
                // run up to the SMTP timeout past it; messages not reached are counted in the
                // warning below.
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
                // Connecting lazily means no connection is opened when the deadline has already
                // passed before the first message.
                if (transport == null) {
                    transport = session.getTransport("smtp");
                    transport.connect();
                }
                try {
                    // The recipients are taken from the message itself, i.e. the TO list set in
                    // addMessages.
                    transport.sendMessage(message, message.getAllRecipients());
                    sent++;
                } catch (MessagingException e) {
                    logger.error("Could not send the e-mail \"" + message.getSubject() + "\"", e);
                }
            }
        } catch (MessagingException e) {
            // Reached when getTransport or connect fails, which abandons every message not yet
            // sent.
            logger.error("Could not connect to the SMTP server " + Settings.get(Settings.SMTP_HOST) + ":"
                    + Settings.get(Settings.SMTP_PORT), e);
        } finally {
            // Runs also after a runtime exception; close ignores a null transport when no
            // connection was opened.
            close(transport);
        }
        // Any shortfall, whether from the deadline, send errors or a failed connect, ends up as
        // this warning.
        if (sent < messages.size()) {
            logger.warn("Sent " + sent + " of " + messages.size() + " event e-mails within " + timeLimit + " ms");
        } else {
            logger.debug("Sent " + sent + " event e-mails");
        }
    }

    private Session createSession(long timeLimit) {
        // Each timeout is the time limit clamped to 1000..30000 ms: a limit of 500 gives 1000,
        // 10000 stays 10000, 120000 gives 30000.
        String timeout = String.valueOf(Math.max(1000, Math.min(timeLimit, MAX_SMTP_TIMEOUT)));
        Properties properties = new Properties();
        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.host", Settings.get(Settings.SMTP_HOST));
        properties.put("mail.smtp.port", Settings.get(Settings.SMTP_PORT));
        properties.put("mail.smtp.connectiontimeout", timeout);
        properties.put("mail.smtp.timeout", timeout);
        properties.put("mail.smtp.writetimeout", timeout);
        return Session.getInstance(properties);
    }

    private void addMessages(Session session, Map<Event, List<User>> events, boolean started, List<Message> messages)
            throws MessagingException {
        if (events == null) {
            return;
        }
        for (Map.Entry<Event, List<User>> entry : events.entrySet()) {
            Address[] recipients = recipients(entry.getValue());
            if (recipients.length == 0) {
                continue;
            }
            MimeMessage message = new MimeMessage(session);
            // An address that fails to parse throws AddressException, a MessagingException, which
            // aborts the whole batch in sendEmails.
            message.setFrom(new InternetAddress(Settings.get(SMTP_FROM)));
            message.setRecipients(Message.RecipientType.TO, recipients);
            // Subject and body are encoded as UTF-8 so that non-ASCII descriptions survive.
            message.setSubject(builder.buildSubject(entry.getKey(), started), "UTF-8");
            message.setText(builder.buildBody(entry.getKey(), started), "UTF-8");
            message.setSentDate(new Date());
            messages.add(message);
        }
    }

    /* the distinct valid addresses of the users; a user without one is skipped */
    private Address[] recipients(List<User> users) {
        // The linked set drops duplicate addresses while keeping user order, so two users sharing
        // an address get one copy.
        Set<Address> addresses = new LinkedHashSet<>();
        if (users != null) {
            for (User user : users) {
                String email = user.getEmail();
                if (email == null || email.trim().isEmpty()) {
                    continue;
                }
                try {
                    // Strict parsing rejects malformed addresses, which are logged and skipped
                    // instead of failing the message.
                    addresses.add(new InternetAddress(email.trim(), true));
                } catch (MessagingException e) {
                    logger.warn("Skipping the invalid e-mail address \"" + email + "\"");
                }
            }
        }
        return addresses.toArray(new Address[0]);
    }

    private void close(Transport transport) {
        if (transport != null) {
            try {
                transport.close();
            } catch (MessagingException e) {
                logger.debug("Could not close the SMTP connection", e);
            }
        }
    }
}
