/*
 * Base for the pattern counters. It holds the pattern, subnet and set ids that decide which scope
 * a counter reports under, and it implements the scope-related SmartCounter methods for every
 * subclass. Subclasses set these ids in their constructors and supply the object type, counting
 * and related-counter lookup.
 */
package rs.zendenix.icmynet.flow.aggregator.pattern.counter;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmScopeType;

/**
 * Base pattern subnet counter
 */
public abstract class PatternSubnetScope implements SmartCounter {
    /**
     * Pattern id
     */
    protected Long patternId;
    /**
     * Configuration subnet id
     */
    protected Long subnetId;
    /**
     * Configuration set id
     */
    protected Long setId;

    /**
     * Reported by didWriteTraffic; it starts false and nothing in this class sets it.
     */
    protected boolean wroteTraffic = false;

    /**
     * Getters/setters
     */
    public Long getPatternId() {
        return this.patternId;
    }

    public void setPatternId(Long patternId) {
        this.patternId = patternId;
    }

    public Long getSubnetId() {
        return this.subnetId;
    }

    public void setSubnetId(Long subnetId) {
        this.subnetId = subnetId;
    }

    public Long getSetId() {
        return this.setId;
    }

    public void setSetId(Long setId) {
        this.setId = setId;
    }

    /**
     * Get scope type
     */
    @Override
    public NetflowAlarmScopeType getScopeType() {
        // A subnet id takes precedence over a set id, and with neither the scope is the whole
        // pattern, for example subnetId 7 with setId 4 still gives SUBNET.
        if (this.subnetId != null) {
            return NetflowAlarmScopeType.SUBNET;
        } else {
            if (this.setId != null) {
                return NetflowAlarmScopeType.SET;
            } else {
                return NetflowAlarmScopeType.PATTERN;
            }
        }
    }

    /**
     * Get scope id
     */
    @Override
    public String getScopeId() {
        // Follows the same precedence as getScopeType: subnet 7 in pattern 3 gives "7-3", set 4 in
        // pattern 3 gives "4-3", and a pattern alone gives "3". patternId must be non-null or
        // toString throws NullPointerException.
        if (this.subnetId != null) {
            return this.subnetId.toString() + "-" + this.patternId.toString();
        } else {
            if (this.setId != null) {
                return this.setId.toString() + "-" + this.patternId.toString();
            } else {
                return this.patternId.toString();
            }
        }
    }

    @Override
    public IPAddress getSourceIP() {
        // Every pattern scope counter returns null here.
        return null;
    }

    @Override
    public boolean didWriteTraffic() {
        return this.wroteTraffic;
    }
}
