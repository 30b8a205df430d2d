package rs.zendenix.icmynet.flow.usermapping.filters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.usermapping.AuthEvent;
import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;
import rs.zendenix.icmynet.model.netflow.usermapping.UserFilterType;

/**
 * Implementation of user defined filter.
 * It consists of the following elements:
 * Acceptance criterion, criterion that exporter address must meet to accept a message
 * Matching pattern, a Regex which contains captured groups: username, domain and ip address (if present)
 * IP extraction startegy. One of the IpExtractionStrategy constants, which performs extracting of the Ip
 * address. It acts as follows:
 * * For UserFilterType.WORKING_STATION, exporter address is used
 * * For other filter types, extraction of the IP address is done from the Syslog message
 */
public class UserDefinedFilter extends Filter {

    public enum IpExtractionStrategy {
        FROM_EXPORTER_FIELD {
            @Override
            public IPAddress extractIpAddress(SyslogMessage syslogMessage, Pattern ipPattern) {
                return syslogMessage.getExporterAddress();
            }
        },
        FROM_MESSAGE_FIELD {
            @Override
            public IPAddress extractIpAddress(SyslogMessage syslogMessage, Pattern ipPattern) {
                Matcher m = ipPattern.matcher(syslogMessage.getMessage());
                // The ip group name is looked up in the matching pattern, so that pattern must
                // define a named group "ip" or group() throws IllegalArgumentException. The
                // address comes from the first match.
                return m.find() ? IPAddressFactory.createAddress(m.group(UserMappingToken.IP_ADDRESS.getGroupName())) : null;
            }
        };

        public abstract IPAddress extractIpAddress(SyslogMessage syslogMessage, Pattern ipPattern);
    }

    private UserDefinedFilter() {
    }

    private Pattern matchingPattern;
    private IpExtractionStrategy ipStrategy;
    private boolean sessionStart = true;
    private Criterion acceptanceCriterion;


    @Override
    protected AuthEvent processMessage(SyslogMessage syslogMessage) {
        final Matcher matcher = matchingPattern.matcher(syslogMessage.getMessage());
        if (matcher.find()) {
            AuthEvent event = new AuthEvent();
            // The "username" named group must exist in the matching pattern, or group() throws
            // IllegalArgumentException. A pattern without the "domain" group gives no domain.
            event.setUsername(matcher.group(UserMappingToken.USERNAME.getGroupName()));
            event.setDomain(matchingPattern.pattern().contains("(?<" + UserMappingToken.DOMAIN.getGroupName() + ">")
                    ? matcher.group(UserMappingToken.DOMAIN.getGroupName()) : null);
            event.setIpAddress(extractIpAddress(syslogMessage));
            // A LOGOFF filter ends sessions, every other type starts them.
            event.setSessionStart(sessionStart);
            event.setTime(syslogMessage.getTime());
            return event;
        }
        return null;
    }

    @Override
    protected boolean acceptMessage(SyslogMessage syslogMessage) {
        // The exporter address is checked first. The pattern is searched here and searched again
        // in processMessage.
        return acceptanceCriterion.eval(syslogMessage.getExporterAddress().toString()) &&
                matchingPattern.matcher(syslogMessage.getMessage()).find();
    }


    private IPAddress extractIpAddress(SyslogMessage syslogMessage) {
        return ipStrategy.extractIpAddress(syslogMessage, matchingPattern);
    }

    public static class Builder {
        private static Builder instance;
        private UserDefinedFilter objToBuild = new UserDefinedFilter();

        /**
         * Every call returns the same shared Builder and starts a new object, so an unfinished
         * build from an earlier get() is discarded.
         */
        public static Builder get() {
            if (instance == null) {
                instance = new Builder();
            }
            instance.createObjectToBuild();

            return instance;
        }

        public Builder setMatchingPattern(Pattern matchingPattern) {
            objToBuild.matchingPattern = matchingPattern;

            return this;
        }

        public Builder setIpStrategy(UserFilterType filterType) {
            // Any type other than WORKING_STATION, including null, reads the IP from the message.
            objToBuild.sessionStart = filterType != UserFilterType.LOGOFF;
            objToBuild.ipStrategy = (filterType == UserFilterType.WORKING_STATION) ?
                    IpExtractionStrategy.FROM_EXPORTER_FIELD :
                    IpExtractionStrategy.FROM_MESSAGE_FIELD;

            return this;
        }

        public Builder setIpStrategy(IpExtractionStrategy ipStrategy) {
            objToBuild.ipStrategy = ipStrategy;

            return this;
        }

        public Builder setAcceptanceCriterion(Criterion criterion) {
            objToBuild.acceptanceCriterion = criterion;

            return this;
        }

        public UserDefinedFilter build() throws IllegalStateException {
            if (objToBuild.matchingPattern == null) {
                throw new IllegalStateException("Matching pattern must be specified.");
            }
            if (objToBuild.acceptanceCriterion == null) {
                throw new IllegalStateException("Acceptance criterion must be specified.");
            }
            if (objToBuild.ipStrategy == null) {
                throw new IllegalStateException("IP extraction strategy must be specified.");
            }

            final UserDefinedFilter result = objToBuild;
            // After build(), setters and build() throw NullPointerException until get() is called
            // again.
            objToBuild = null;

            return result;
        }

        private void createObjectToBuild() {
            objToBuild = new UserDefinedFilter();
        }

    }

}
