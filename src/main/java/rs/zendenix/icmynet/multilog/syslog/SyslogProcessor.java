package rs.zendenix.icmynet.multilog.syslog;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;

/**
 * Turns syslog datagrams (RFC 5424, and the BSD form of RFC 3164) into SyslogMessages and hands
 * each message on to log management. Clients that take syslog datagrams register here.
 * <p>
 * Stand-in: the log-management module that processSyslogMessage hands messages to is not part of
 * this program. Here the hand-over only logs the message at debug level.
 */
public final class SyslogProcessor {

    private static final Logger logger = LogManager.getLogger(SyslogProcessor.class);

    private static final SyslogProcessor INSTANCE = new SyslogProcessor();

    /** PRI is at most 191 (facility 23, severity 7). */
    private static final int MAX_PRI = 191;
    private static final Pattern PRI = Pattern.compile("<(\\d{1,3})>");
    /** RFC 5424: a version number right after PRI, followed by a space. */
    private static final Pattern VERSION = Pattern.compile("[1-9]\\d{0,2} ");
    /** RFC 3164: "Mmm dd hh:mm:ss" (day padded with a space), some senders add a fraction. */
    private static final Pattern BSD_TIMESTAMP = Pattern.compile(
            "(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) ([ \\d]?\\d) (\\d\\d):(\\d\\d):(\\d\\d)(?:\\.\\d+)? ");
    private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";
    private static final String NIL = "-";
    private static final String BOM = "\uFEFF";

    private final List<SyslogProcessorClient> clients = new CopyOnWriteArrayList<>();

    private SyslogProcessor() {
    }

    public static SyslogProcessor getInstance() {
        return INSTANCE;
    }

    public void registerClient(SyslogProcessorClient client) {
        clients.add(client);
    }

    public void unregisterClient(SyslogProcessorClient client) {
        clients.remove(client);
    }

    /**
     * Parses a datagram. The sender's address is the exporter address. A datagram without a valid
     * PRI is all message; a message whose header tells no time gets the time of receipt.
     */
    public SyslogMessage createSyslogMessageFromPacket(DatagramPacket packet) {
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r' || text.charAt(end - 1) == '\0')) {
            end--;
        }
        text = text.substring(0, end);
        return parse(new Header(packet, new Date()), text);
    }

    /**
     * Hands the message to log management (stand-in: see the class comment).
     */
    public void processSyslogMessage(SyslogMessage message) {
        if (logger.isDebugEnabled()) {
            logger.debug("To log management: " + message);
        }
    }

    private static SyslogMessage parse(Header header, String text) {
        Matcher pri = PRI.matcher(text);
        if (!pri.lookingAt() || Integer.parseInt(pri.group(1)) > MAX_PRI) {
            return header.message(text);
        }
        String rest = text.substring(pri.end());
        if (VERSION.matcher(rest).lookingAt()) {
            return parse5424(header, rest);
        }
        return parse3164(header, rest);
    }

    /**
     * VERSION TIMESTAMP HOSTNAME APP-NAME PROCID MSGID STRUCTURED-DATA [SP MSG]
     */
    private static SyslogMessage parse5424(Header header, String rest) {
        String[] fields = rest.split(" ", 7);
        if (fields.length < 7) {
            return header.message(rest);
        }
        if (!NIL.equals(fields[1])) {
            header.time = parseRfc3339(fields[1], header.time);
        }
        String dataAndMessage = fields[6];
        String message = dataAndMessage.substring(endOfStructuredData(dataAndMessage));
        if (message.startsWith(" ")) {
            message = message.substring(1);
        }
        if (message.startsWith(BOM)) {
            message = message.substring(1);
        }
        return header.message(message);
    }

    /**
     * Index just after the STRUCTURED-DATA at the start of the text: "-", or one or more
     * [SD-ID PARAM="VALUE" ...] elements, where a value may hold \" \\ and \].
     */
    private static int endOfStructuredData(String text) {
        if (text.startsWith(NIL)) {
            return 1;
        }
        int i = 0;
        while (i < text.length() && text.charAt(i) == '[') {
            boolean quoted = false;
            i++;
            while (i < text.length()) {
                char c = text.charAt(i++);
                if (quoted && c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && c == ']') {
                    break;
                }
            }
        }
        return Math.min(i, text.length());
    }

    /**
     * [TIMESTAMP HOSTNAME] MSG, where TIMESTAMP is "Mmm dd hh:mm:ss" (or, as some relays send it,
     * an RFC 3339 time). A sender may leave out HOSTNAME and start MSG with its TAG ("su:",
     * "sshd[42]:").
     */
    private static SyslogMessage parse3164(Header header, String rest) {
        Matcher bsd = BSD_TIMESTAMP.matcher(rest);
        if (bsd.lookingAt()) {
            header.time = bsdTime(bsd, header.time);
            rest = rest.substring(bsd.end());
        } else {
            int space = rest.indexOf(' ');
            Date time = space > 0 ? parseRfc3339(rest.substring(0, space), null) : null;
            if (time == null) {
                return header.message(rest);
            }
            header.time = time;
            rest = rest.substring(space + 1);
        }
        int space = rest.indexOf(' ');
        String first = space < 0 ? rest : rest.substring(0, space);
        boolean isTag = first.endsWith(":") || first.contains("[");
        return header.message(isTag || space < 0 ? rest : rest.substring(space + 1));
    }

    /**
     * The BSD timestamp has no year and no zone: the local zone is taken, and the year of receipt,
     * or the year before when that would put the message more than a day after receipt.
     */
    private static Date bsdTime(Matcher bsd, Date received) {
        try {
            ZonedDateTime receivedAt = received.toInstant().atZone(ZoneId.systemDefault());
            int month = MONTHS.indexOf(bsd.group(1)) / 3 + 1;
            LocalDateTime local = LocalDateTime.of(receivedAt.getYear(), month, Integer.parseInt(bsd.group(2).trim()),
                    Integer.parseInt(bsd.group(3)), Integer.parseInt(bsd.group(4)), Integer.parseInt(bsd.group(5)));
            ZonedDateTime time = local.atZone(ZoneId.systemDefault());
            if (time.isAfter(receivedAt.plusDays(1))) {
                time = time.minusYears(1);
            }
            return Date.from(time.toInstant());
        } catch (DateTimeException e) {
            return received;
        }
    }

    private static Date parseRfc3339(String text, Date fallback) {
        try {
            Instant instant = OffsetDateTime.parse(text).toInstant();
            return Date.from(instant);
        } catch (DateTimeException e) {
            return fallback;
        }
    }

    /**
     * What the header gives a message: the sender and the time.
     */
    private static final class Header {

        private final DatagramPacket packet;
        private Date time;

        private Header(DatagramPacket packet, Date received) {
            this.packet = packet;
            this.time = received;
        }

        private SyslogMessage message(String text) {
            return new SyslogMessage(IPAddressFactory.createAddress(packet.getAddress().getAddress()), time, text);
        }
    }
}
