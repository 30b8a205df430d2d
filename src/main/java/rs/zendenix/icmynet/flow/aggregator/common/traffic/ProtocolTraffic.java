/*
 * Keeps one SingleProtocolCounter per protocol number and feeds each flow's bytes, packets and
 * flow count into it for the given interface direction. count creates a protocol's counter the
 * first time that protocol is seen. getRelatedCounters and getTopProtocols then read those same
 * counters back, the first by a numeric key or all of them, the second as a merged top list across
 * six volume measures. All methods share the single map, and no method here removes entries from
 * it. getAllTraffic returns that live map, not a copy.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleProtocolCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

public class ProtocolTraffic extends Traffic {

    /**
     * Flows with no protocol field are counted together under this key instead of being dropped,
     * and getRelatedCounters can reach them with "-1".
     */
    private static final int DEFAULT_KEY = -1;

    private HashMap<Integer, SingleProtocolCounter> map;

    /**
     * Constructs the traffic statistics for protocols.
     */
    public ProtocolTraffic() {
        // The capacity of 20 only sizes the initial table; the map still grows for every further
        // distinct protocol number.
        map = new HashMap<Integer, SingleProtocolCounter>(20);
    }

    /**
     * Returns the traffic statistics for all protocols.
     * 
     * @return the traffic statistics for all protocols.
     */
    public HashMap<Integer, SingleProtocolCounter> getAllTraffic() {
        // Callers get the internal map itself, so any change they make alters the stored counters.
        return map;
    }

    /**
     * Returns the traffic statistics for the specified protocol.
     * 
     * @param protocol
     *            The protocol for which the statistics is being requested.
     * @return The traffic statistics for the protocol.
     */
    public SingleProtocolCounter getSingleProtocolTraffic(int protocol) {
        return map.get(protocol);
    }

    /**
     * Counts protocol traffic attributes for the flow, taking into account the specified interface direction
     * 
     * @param flow
     *            The flow containing the counted traffic.
     * @param direction
     *            The interface direction for which the flow occurs.
     */
    public void count(CFlow flow, TrafficDirection direction) {
        // A null here means the flow has no protocol field, which selects the DEFAULT_KEY bucket.
        Integer number = flow.getInt(CFlowType.PROTOCOL.type());
        if (number == null) {
            number = DEFAULT_KEY;
        }
        // Later flows with the same protocol number find this counter and add to it instead of
        // replacing it.
        SingleProtocolCounter protocol = map.get(number);
        if (protocol == null) {
            protocol = new SingleProtocolCounter(number);
            map.put(number, protocol);
        }

        // Missing bytes and packets default to 0, but a missing flow count defaults to 1, so every
        // record counts as at least one flow; a flow carrying only protocol 6 adds 0 bytes, 0
        // packets and 1 flow to counter 6.
        Long bytes = flow.getLong(CFlowType.IN_BYTES.type());
        if (bytes == null) {
            bytes = 0l;
        }
        Long packets = flow.getLong(CFlowType.IN_PKTS.type());
        if (packets == null) {
            packets = 0l;
        }
        Long flows = flow.getLong(CFlowType.FLOWS.type());
        if (flows == null) {
            flows = 1l;
        }
        protocol.count(bytes, packets, flows, direction);
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {

        List<SingleCounter> related = new ArrayList<SingleCounter>();

        try {
            // A null identifier asks for every counter rather than one.
            if (identifier == null) {
                related.addAll(map.values());
            } else {
                // A non-numeric identifier throws NumberFormatException, which is caught below, so
                // the caller gets an empty list.
                Integer key = Integer.parseInt(identifier);
                SingleProtocolCounter specific = map.get(key);
                if (specific != null) {
                    related.add(specific);
                }
            }
        } catch (NumberFormatException e) {
            // The identifier is not a number.
        }
        // The list is empty, never null, when the identifier is unknown or cannot be parsed.
        return related;
    }

    /**
     * Returns the protocols that are among the specified number of top protocols in any volume category, or all
     * protocols if there are fewer than requested.
     * 
     * @param keep
     *            The number of top protocols that are requested.
     * @return List of top protocols.
     */
    public List<SingleProtocolCounter> getTopProtocols(int keep) {
        // The counters are copied into a new list so the repeated sorts never reorder the map.
        List<SingleProtocolCounter> content = new ArrayList<SingleProtocolCounter>(map.values());
        // When keep equals the size the method still sorts and returns every protocol; a negative
        // keep skips all loops and returns an empty list.
        if (keep > content.size()) {
            return content;
        }

        HashMap<Integer, SingleProtocolCounter> top = new HashMap<Integer, SingleProtocolCounter>();
        Comparator<SingleCounter> comparator_Volume_BytesIn;

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleProtocolCounter) traffic).getVolume().getBytesIn();
            }

        };
        // sort them by required order
        Collections.sort(content, comparator_Volume_BytesIn);
        // and take top X
        for (int i = 0; i < keep; i++) {
            SingleProtocolCounter protocol = content.get(i);
            top.put(protocol.getProtocolNumber(), protocol);
        }

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleProtocolCounter) traffic).getVolume().getBytesOut();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleProtocolCounter protocol = content.get(i);
            // Keys are protocol numbers, so a protocol that ranks in several categories appears
            // once; with keep 2, a bytes-in top {6, 17} and a bytes-out top {6, 1} give {6, 17,
            // 1}.
            if (!top.containsKey(protocol.getProtocolNumber())) {
                top.put(protocol.getProtocolNumber(), protocol);
            }
        }

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleProtocolCounter) traffic).getVolume().getPacketsIn();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleProtocolCounter protocol = content.get(i);
            if (!top.containsKey(protocol.getProtocolNumber())) {
                top.put(protocol.getProtocolNumber(), protocol);
            }
        }

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleProtocolCounter) traffic).getVolume().getPacketsOut();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleProtocolCounter protocol = content.get(i);
            if (!top.containsKey(protocol.getProtocolNumber())) {
                top.put(protocol.getProtocolNumber(), protocol);
            }
        }

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleProtocolCounter) traffic).getVolume().getFlowsIn();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleProtocolCounter protocol = content.get(i);
            if (!top.containsKey(protocol.getProtocolNumber())) {
                top.put(protocol.getProtocolNumber(), protocol);
            }
        }

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleProtocolCounter) traffic).getVolume().getFlowsOut();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleProtocolCounter protocol = content.get(i);
            if (!top.containsKey(protocol.getProtocolNumber())) {
                top.put(protocol.getProtocolNumber(), protocol);
            }
        }

        // The list holds between keep and six times keep protocols, in HashMap order rather than
        // by rank.
        return new ArrayList<SingleProtocolCounter>(top.values());
    }
}
