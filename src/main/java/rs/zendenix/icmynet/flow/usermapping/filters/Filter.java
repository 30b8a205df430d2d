package rs.zendenix.icmynet.flow.usermapping.filters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.zendenix.icmynet.flow.usermapping.AuthEvent;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;

/**
 * Base class for oppening/closing authentication events.
 * Sublasses should implement the abstract methods for determing an event opens or closes session,
 * extracting the user name, domain and an ip address in case of an open event.
 */
public abstract class Filter {

    private Filter next;

    /**
     * The chain head is static and shared by all callers. It starts as a StubFilter, so getFirst
     * never returns null.
     */
    private static Filter firstFilter = new StubFilter();

    /**
     * Must return null for non-accepted message.
     *
     * @param syslogMessage log message
     * @return AuthEvent instance containing extracted data.
     */
    public AuthEvent doFilter(SyslogMessage syslogMessage) {
        // The first filter that accepts a message owns it. If its processMessage returns null,
        // doFilter returns null and later filters in the chain are not tried.
        if (acceptMessage(syslogMessage)) {
            return processMessage(syslogMessage);
        } else if (next != null) {
            return next.doFilter(syslogMessage);
        } else {
            return null;
        }
    }

    /**
     * Performs the vital part of filtering.
     * Implementation is filter specific.
     *
     * @param syslogMessage log message to be inspected by the filter
     * @return AuthEvent instance resulting from the message, null if nothing could be extracted.
     */
    protected abstract AuthEvent processMessage(SyslogMessage syslogMessage);

    /**
     * Establishes whether the filter accepts the message.
     *
     * @param syslogMessage log message
     * @return true if the message is accepted by this filter, false otherwise
     */
    protected abstract boolean acceptMessage(SyslogMessage syslogMessage);


    public static Filter getFirst() {
        return firstFilter;
    }

    /**
     * Prepends to the chain, so the most recently added filter is tried first and the StubFilter
     * stays at the end.
     */
    public static void addFilter(Filter newFilter) {
        newFilter.next = getFirst();
        firstFilter = newFilter;
    }

    /**
     * Performs regex extraction for a specified pattern and input string.
     * Expects only one group to be matched and returns a value of that group.
     *
     * @param pattern compiled regex pattern to search on
     * @param in      String input containing the entire syslog message
     * @return String matched group
     */
    protected static String doExtract(Pattern pattern, String in) {
        // find() matches anywhere in the input. The pattern needs at least one capturing group, or
        // group(1) throws IndexOutOfBoundsException.
        Matcher matcher = pattern.matcher(in);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }


    /**
     * Sets the chain of filters to empty.
     */
    public static void clear() {
        // Drops every added filter from the chain that getFirst returns.
        firstFilter = new StubFilter();
    }

}
