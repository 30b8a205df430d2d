package rs.zendenix.icmynet.flow.usermapping.filters;

import rs.zendenix.icmynet.flow.usermapping.AuthEvent;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;

/**
 * Implementation of the Null object pattern applied to the
 * chain of filters.
 */
public final class StubFilter extends Filter {

    @Override
    protected AuthEvent processMessage(SyslogMessage syslogMessage) {
        return null;
    }

    /**
     * It never accepts, and as the last link its next is null, so doFilter ends with null.
     */
    @Override
    protected boolean acceptMessage(SyslogMessage syslogMessage) {
        return false;
    }

}
