package rs.zendenix.icmynet.jobs.server.email;

import java.text.SimpleDateFormat;
import java.util.Date;

import rs.zendenix.icmynet.model.event.Event;

/**
 * Writes the subject and plain-text body of the e-mail that tells a user an event of one module
 * started or ended.
 */
public class EmailBuilder {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String moduleTag;

    public EmailBuilder(String moduleTag) {
        this.moduleTag = moduleTag;
    }

    /**
     * @param started true for a newly started event, false for an ended one
     */
    public String buildSubject(Event event, boolean started) {
        return "[" + moduleTag + "] " + (started ? "Event started: " : "Event ended: ")
                + event.getActivatorDescription() + " - " + event.getSourceDescription();
    }

    /**
     * @param started true for a newly started event, false for an ended one
     */
    public String buildBody(Event event, boolean started) {
        StringBuilder body = new StringBuilder();
        body.append(started ? "An event started." : "An event ended.").append("\n\n");
        line(body, "Alarm", event.getActivatorDescription());
        line(body, "Level", event.getLevel());
        line(body, "Condition", event.getActivatorCondition());
        line(body, "Source", event.getSourceDescription());
        line(body, "Source IP", event.getSourceIP());
        line(body, "Triggering values", event.getTriggeringValues());
        line(body, "Message", event.getStartMessage());
        line(body, "Started", format(event.getStartTime()));
        line(body, "Ended", format(event.getEndTime()));
        return body.toString();
    }

    /* appends "name: value", leaving out empty values */
    private void line(StringBuilder body, String name, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            body.append(name).append(": ").append(value).append('\n');
        }
    }

    private String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
