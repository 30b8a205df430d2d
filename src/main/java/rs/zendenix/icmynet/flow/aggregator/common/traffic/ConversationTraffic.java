/*
 * Aggregates flow counts per conversation, keyed by a string built from the endpoint addresses, a
 * chosen service port and the protocol. count reads the totals, addresses, ports and protocol from
 * each flow, records the port pair with PortCounter, picks one port through ServiceMapping or
 * PortCounter, builds the key, and updates or creates a SingleConversationCounter. When a new
 * conversation pushes the map past limit, truncate rebuilds the map from the union of the top keep
 * counters under six rankings. The user-mapping flag builds keys from the remote address alone, so
 * the key then cannot tell local addresses apart.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.common.PortCounter;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.mapping.ServiceMapping;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowField;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

/**
 * Conversation traffic counter class.
 *
 */
public class ConversationTraffic extends Traffic {
    private static final int DEFAULT_LIMIT = 5000;
    private static final int DEFAULT_KEEP = 500;

    private int limit;

    private int keep;

    private boolean isUserMapping;

    /**
     * Keyed by the generated conversation id. getAllTraffic returns this same instance, so holders
     * of it see later updates and truncation.
     */
    private Map<String, SingleConversationCounter> map;

    private static final Logger logger = LogManager
            .getLogger(ConversationTraffic.class);

    /**
     * Constructor with default values.
     */
    public ConversationTraffic() {
        this(DEFAULT_LIMIT, DEFAULT_KEEP, false);
    }

    /**
     * Constructor with default values
     *
     * @param isUserMapping
     *            user mapping flag
     */
    public ConversationTraffic(boolean isUserMapping) {
        this(DEFAULT_LIMIT, DEFAULT_KEEP, isUserMapping);
    }

    /**
     * Constructor.
     * 
     * @param limit
     *            preferred maximum traffic size
     * @param keep
     *            preferred truncated traffic size if limit reached
     * @param isUserMapping
     *            user mapping flag
     */
    public ConversationTraffic(int limit, int keep, boolean isUserMapping) {
        this.limit = limit;
        this.keep = keep;
        this.isUserMapping = isUserMapping;
        // A capacity of limit + 1 covers the largest size the map reaches before truncation.
        map = new HashMap<>(limit + 1);
    }

    /**
     * Get all traffic.
     * 
     * @return collection of traffic
     */
    public Map<String, SingleConversationCounter> getAllTraffic() {
        return map;
    }

    /**
     * Get single conversation traffic
     *
     * @param id
     *            conversation identifier to be found
     * @return single conversation traffic
     */
    public SingleConversationCounter getSingleConversationTraffic(String id) {
        return map.get(id);
    }

    /**
     * Count flow into appropriate conversation traffic.
     * 
     * @param flow
     *            flow
     * @param direction
     *            traffic direction
     */
    public void count(CFlow flow, TrafficDirection direction) {
        boolean doCheck = false;
        Long bytes = flow.getLong(CFlowType.IN_BYTES.type());
        if (bytes == null) {
            bytes = 0L;
        }
        Long packets = flow.getLong(CFlowType.IN_PKTS.type());
        if (packets == null) {
            packets = 0L;
        }
        // A missing flow count defaults to one, while missing byte and packet counts default to
        // zero.
        Long flows = flow.getLong(CFlowType.FLOWS.type());
        if (flows == null) {
            flows = 1L;
        }

        // The IPv4 address is preferred; the IPv6 field is read only when the IPv4 field is
        // absent.
        CFlowField srcField = flow.getField(CFlowType.IPV4_SRC_ADDR.type());
        if (srcField == null) {
            srcField = flow.getField(CFlowType.IPV6_SRC_ADDR.type());
        }

        CFlowField dstField = flow.getField(CFlowType.IPV4_DST_ADDR.type());
        if (dstField == null) {
            dstField = flow.getField(CFlowType.IPV6_DST_ADDR.type());
        }

        Long srcPort = flow.getLong(CFlowType.L4_SRC_PORT.type());
        Long dstPort = flow.getLong(CFlowType.L4_DST_PORT.type());
        Integer protocol = flow.getInt(CFlowType.PROTOCOL.type());

        // A flow that lacks either address, either port or the protocol is ignored entirely, and
        // this check comes before PortCounter is updated.
        if (srcField == null || dstField == null || srcPort == null
                || dstPort == null || protocol == null) {
            return;
        }

        // Every usable flow records its port pair, even when a known service port decides the
        // result below.
        PortCounter.getInstance().increaseCount(srcPort, dstPort);
        Long port;
        // The lower port is tried first as a known service, then the higher one. For ports 51514
        // and 443, the result is 443 if 443 is known; PortCounter chooses only when neither port
        // is known.
        if (ServiceMapping.get().isKnown(
                Math.min(srcPort, dstPort))) {
            port = Math.min(srcPort, dstPort);
        } else if (ServiceMapping.get().isKnown(
                Math.max(srcPort, dstPort))) {
            port = Math.max(srcPort, dstPort);
        } else {
            port = PortCounter.getInstance().resolveUnknown(
                    srcPort, dstPort);
        }

        // The first address is always the flow's source and the second is always its destination.
        IPAddress firstIpAddress = IPAddressFactory.createAddress(srcField.getValue());
        IPAddress secondIpAddress = IPAddressFactory.createAddress(dstField.getValue());

        String id = null;
        // With user mapping, the key uses only the remote address: the source for IN and the
        // destination otherwise. Without it, both addresses go into the key.
        if (isUserMapping) {
            id = SingleConversationCounter.generateKeyOneIp(
                    getAnotherIpFromEndUserPointOfView(direction,
                            firstIpAddress, secondIpAddress),
                    port.intValue(), protocol);
        } else {
            id = SingleConversationCounter.generateKeyTwoIps(firstIpAddress,
                    secondIpAddress, port.intValue(), protocol);
        }

        SingleConversationCounter conversation = map.get(id);
        if (conversation == null) {
            // A new counter is built from the addresses of the flow that created it.
            conversation = new SingleConversationCounter(id, firstIpAddress,
                    secondIpAddress, port.intValue(), protocol);
            map.put(id, conversation);
            doCheck = true;
        }
        // The initiator flag is recomputed and overwritten on every flow, so it reflects the ports
        // of the latest flow.
        conversation.setSourceInitiator(isSourceInitiator(srcPort, dstPort));
        conversation.count(bytes, packets, flows, direction, firstIpAddress);

        // Example with the defaults: the 5001st distinct conversation makes the size exceed 5000
        // and triggers truncation down around the top 500 for each metric.
        if (doCheck && map.size() > limit) {
            truncate(keep);
        }
    }

    private IPAddress getAnotherIpFromEndUserPointOfView(
            TrafficDirection direction, IPAddress srcIpAddress,
            IPAddress dstIpAddress) {
        // IN returns the source address; any other direction returns the destination.
        return direction == TrafficDirection.IN ? srcIpAddress : dstIpAddress;
    }

    /**
     * Truncate traffic if needed.
     */
    public void truncate(int keep) {
        // The method returns early only when keep exceeds the size. Equal size proceeds, because
        // the loops below read keep array slots.
        if (keep > map.size()) {
            return;
        }
        logger.debug("Truncating current size " + map.size() + " down to "
                + keep);

        Collection<SingleConversationCounter> temp = map.values();

        // The values are copied before the map is cleared, because the values view would empty
        // along with the map.
        SingleConversationCounter[] mapValues = temp
                .toArray(new SingleConversationCounter[temp.size()]);
        map.clear();

        // Each ranking reorders the array in place, and the loop reads its first keep slots, so it
        // relies on selectTopKeepCounters placing its picks there.
        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleConversationCounter) traffic).getVolume()
                        .getBytesIn();
            }
        });

        for (int i = 0; i < keep; i++) {
            SingleConversationCounter s = mapValues[i];
            map.put(s.getIdentifier(), s);
        }
        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleConversationCounter) traffic).getVolume()
                        .getBytesOut();
            }
        });
        // Later rankings add only ids that are not already kept, so the map ends with between keep
        // and six times keep counters, for example up to 3000 with keep 500.
        for (int i = 0; i < keep; i++) {
            SingleConversationCounter s = mapValues[i];
            if (!map.containsKey(s.getIdentifier())) {
                map.put(s.getIdentifier(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleConversationCounter) traffic).getVolume()
                        .getPacketsIn();
            }
        });
        for (int i = 0; i < keep; i++) {
            SingleConversationCounter s = mapValues[i];
            if (!map.containsKey(s.getIdentifier())) {
                map.put(s.getIdentifier(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleConversationCounter) traffic).getVolume()
                        .getPacketsOut();
            }
        });
        for (int i = 0; i < keep; i++) {
            SingleConversationCounter s = mapValues[i];
            if (!map.containsKey(s.getIdentifier())) {
                map.put(s.getIdentifier(), s);
            }
        }

        // Flow counts are the last two rankings, so bytes, packets and flows are each ranked once
        // in each direction.
        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleConversationCounter) traffic).getVolume()
                        .getFlowsIn();
            }
        });
        for (int i = 0; i < keep; i++) {
            SingleConversationCounter s = mapValues[i];
            if (!map.containsKey(s.getIdentifier())) {
                map.put(s.getIdentifier(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleConversationCounter) traffic).getVolume()
                        .getFlowsOut();
            }
        });
        for (int i = 0; i < keep; i++) {
            SingleConversationCounter s = mapValues[i];
            if (!map.containsKey(s.getIdentifier())) {
                map.put(s.getIdentifier(), s);
            }
        }

    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {
        List<SingleCounter> related = new ArrayList<>();
        try {
            // A null identifier returns all conversations. Otherwise the identifier is used
            // directly as the key, giving a list with one element or an empty list.
            if (identifier == null) {
                related.addAll(map.values());
            } else {
                SingleConversationCounter specific = map.get(identifier);
                if (specific != null) {
                    related.add(specific);
                }
            }
        } catch (IllegalArgumentException e) {
            // Ignored - no related counters.
        }
        return related;
    }

    /**
     * Returns <i>true</i> if source is initiator.
     * 
     * @param srcPort
     *            source port
     * @param dstPort
     *            destination port
     * @return <i>true</i> if source is initiator
     */
    public boolean isSourceInitiator(Long srcPort, Long dstPort) {
        // Both ports must be non-null, because they are unboxed for this comparison; count
        // guarantees this. Source 51514 with destination 443 gives true when 51514 is not a known
        // service, and equal ports give true under the same condition.
        if (srcPort >= dstPort) {
            // Source port is probably ephemeral.
            if (!ServiceMapping.get().isKnown(srcPort)) {
                return true;
            }
        }
        // A source port lower than the destination port, or a source port that is a known service,
        // makes the result false; for example, source 443 with destination 51514 gives false.
        return false;
    }
}
