/*
 * Base class for every per-user counter. It fixes the scope to USER, uses the user id as the scope
 * id and reports no source IP. Its factory builds the counter for one CounterType when the
 * configuration tracks that type for the user; UserMappingCounter calls the factory once per
 * CounterType to assemble a user's set.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping.counter;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.Configuration;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;
import rs.zendenix.icmynet.model.netflow.conf.ConfigurationType;
import rs.zendenix.icmynet.model.netflow.conf.CounterType;

public abstract class UserMappingScope implements SmartCounter {

    protected Long userId;
    protected boolean wroteTraffic = false;

    public UserMappingScope(Long userId) {
        this.userId = userId;
    }

    @Override
    public NetflowAlarmScopeType getScopeType() {
        return NetflowAlarmScopeType.USER;
    }

    @Override
    public String getScopeId() {
        // The scope id is the decimal text of the user id; for example, user 42 gives "42".
        return userId.toString();
    }

    @Override
    public IPAddress getSourceIP() {
        // Returns null, because a user scope has no source address attached here.
        return null;
    }

    @Override
    public boolean didWriteTraffic() {
        return wroteTraffic;
    }

    /**
     * Returns null when the configuration does not track the type for this user, and also for
     * CHILDREN, so callers must skip null. An untracked type never reaches the switch, so it
     * yields null and does not throw.
     */
    public static UserMappingScope getCounter(final CounterType type, Long userId) {
        UserMappingScope toRet = null;
        if (Configuration.get().trackUser(type, userId)) {
            // The configured END_USER keep value replaces the defaults of the subclasses'
            // one-argument constructors.
            int whatToKeep = Configuration.get().whatToKeep(type, ConfigurationType.END_USER, userId);
            switch (type) {
                case AS:
                    toRet = new UserMappingAsCounter(userId, whatToKeep);
                    break;
                case CHILDREN:
                    break;
                case CONVERSATION:
                    toRet = new UserMappingConversationCounter(userId, whatToKeep);
                    break;
                case HOST:
                    toRet = new UserMappingHostCounter(userId, whatToKeep);
                    break;
                case PROTOCOL:
                    toRet = new UserMappingProtocolCounter(userId, whatToKeep);
                    break;
                case QOS:
                    toRet = new UserMappingQosCounter(userId, whatToKeep);
                    break;
                case SERVICE:
                    toRet = new UserMappingServiceCounter(userId, whatToKeep);
                    break;
                // A tracked type that has no case here throws IllegalArgumentException.
                default:
                    throw new IllegalArgumentException(type.name() + " nije podrzan za UserMapping.");
            }
        }
        return toRet;
    }
}
