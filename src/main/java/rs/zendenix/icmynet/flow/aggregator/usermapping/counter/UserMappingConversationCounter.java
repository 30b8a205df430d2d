/*
 * Counts a user's traffic per conversation in a ConversationTraffic store and trims it to keep
 * entries on each read. The configured keep comes from UserMappingScope.getCounter; the
 * one-argument constructor uses 10. Each flow goes to the store together with the direction that
 * the handler chose.
 */
package rs.zendenix.icmynet.flow.aggregator.usermapping.counter;

import java.util.Collection;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.ConversationTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.model.netflow.alarm.NetflowAlarmObjectType;

public class UserMappingConversationCounter extends UserMappingScope {

    /**
     * The number of conversation entries kept when the traffic is read.
     */
    private int keep;
    private ConversationTraffic traffic;

    public UserMappingConversationCounter(Long userId) {
        this(userId, 10);
    }

    public UserMappingConversationCounter(Long userId, int keep) {
        super(userId);
        this.keep = keep;
        traffic = new ConversationTraffic(true);
    }

    @Override
    public NetflowAlarmObjectType getObjectType() {
        return NetflowAlarmObjectType.CONVERSATION;
    }

    @Override
    public void count(CFlow flow, TrafficDirection direction) {
        traffic.count(flow, direction);
    }

    /**
     * Calls truncate(keep) on the stored traffic before collecting its values, so every read trims
     * the store first and returns what remains.
     */
    public Collection<SingleConversationCounter> getConversationTraffic() {
        traffic.truncate(keep);
        return traffic.getAllTraffic().values();
    }

    @Override
    public List<SingleCounter> getRelatedCounters(final String identifier) {
        return traffic.getRelatedCounters(identifier);
    }
}
