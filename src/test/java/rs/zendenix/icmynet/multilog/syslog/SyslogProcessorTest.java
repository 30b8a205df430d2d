/*
 * Each case packs a syslog line into a UDP datagram from the loopback address on port 514 and runs
 * it through the SyslogProcessor singleton. The test then checks the parsed text, time and
 * exporter address. RFC 5424 headers, RFC 3164 headers with and without a hostname, and a line
 * with no header are all covered.
 */
package rs.zendenix.icmynet.multilog.syslog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import rs.zendenix.icmynet.model.multilog.SyslogMessage;

class SyslogProcessorTest {

    private static SyslogMessage parse(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 514);
        return SyslogProcessor.getInstance().createSyslogMessageFromPacket(packet);
    }

    @Test
    void rfc5424MessageFollowsStructuredDataAndTakesHeaderTime() {
        // The second structured-data element holds an escaped "]" inside a quoted value, so the
        // parser must not end the element there. The byte order mark and the trailing newline are
        // not part of the expected text.
        SyslogMessage m = parse("<165>1 2024-03-05T10:15:30.250+02:00 dc1 auth 42 ID47"
                + " [origin ip=\"10.0.0.1\"][note text=\"a \\] b\"] \uFEFFlogon alice\n");
        assertEquals("127.0.0.1", m.getExporterAddress().toString());
        assertEquals("logon alice", m.getMessage());
        // 10:15:30.250 at +02:00 is 08:15:30.250 UTC, so the header time is taken with its offset.
        assertEquals(Date.from(OffsetDateTime.parse("2024-03-05T08:15:30.250Z").toInstant()), m.getTime());

        // Dashes stand for nil fields, including the timestamp, and the message after them is
        // still found.
        assertEquals("logon bob", parse("<165>1 - dc1 auth - - - logon bob").getMessage());
    }

    @Test
    void rfc3164MessageSkipsHostnameButKeepsTag() {
        SyslogMessage m = parse("<38>Mar  5 10:15:30 host1 sshd[42]: Accepted password for alice");
        assertEquals("sshd[42]: Accepted password for alice", m.getMessage());
        LocalDateTime local = LocalDateTime.ofInstant(m.getTime().toInstant(), ZoneId.systemDefault());
        // The BSD timestamp has no year and no zone, so it is compared in the system zone with
        // whatever year the parser chose.
        assertEquals(LocalDateTime.of(local.getYear(), 3, 5, 10, 15, 30), local);

        // Two days ahead of receipt: a message of last year (the BSD timestamp has no year).
        LocalDateTime now = LocalDateTime.now();
        // "ppd" pads the day to two characters with a space, as in "Mar  5", matching the BSD
        // format.
        LocalDateTime ahead = now.plusDays(2).withHour(12).withMinute(0).withSecond(0).withNano(0);
        String stamp = ahead.format(DateTimeFormatter.ofPattern("MMM ppd HH:mm:ss", Locale.ENGLISH));
        LocalDateTime parsed = LocalDateTime.ofInstant(parse("<38>" + stamp + " host1 x").getTime().toInstant(),
                ZoneId.systemDefault());
        // Because a stamp two days ahead of receipt is read as last year, the result is exactly
        // one year earlier.
        assertEquals(ahead.minusYears(1), parsed);

        // With no hostname, the tag follows the timestamp directly and is kept in the message.
        assertEquals("su: 'su root' failed", parse("<34>Oct 11 22:14:15 su: 'su root' failed").getMessage());
        // A line with no priority or header is taken whole as the message.
        assertEquals("no header at all", parse("no header at all").getMessage());
    }
}
