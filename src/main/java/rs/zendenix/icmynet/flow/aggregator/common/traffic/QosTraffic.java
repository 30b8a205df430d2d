package rs.zendenix.icmynet.flow.aggregator.common.traffic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleTosCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

/**
 * Counters per TOS value, taken from the SRC_TOS field of each flow. Nothing is truncated, so
 * every TOS value seen stays in the map.
 */
public class QosTraffic extends Traffic {

    /**
     * Flows without a SRC_TOS field share this key, and getRelatedCounters("-1") returns their
     * counter.
     */
    private static final int DEFAULT_KEY = -1;

    private HashMap<Integer, SingleTosCounter> map;

    /**
     * Constructs the traffic statistics for Type of Service - TOS
     */
    public QosTraffic() {
        map = new HashMap<Integer, SingleTosCounter>(20);
    }

    /**
     * Returns the traffic statistics for all TOSs.
     * 
     * @return the traffic statistics for all TOSs.
     */
    public HashMap<Integer, SingleTosCounter> getAllTraffic() {
        // This is the live map, not a copy.
        return map;
    }

    /**
     * Returns the traffic statistics for the specified TOS.
     * 
     * @param tos
     *            The TOS for which the statistics is being requested.
     * @return The traffic statistics for the TOS.
     */
    public SingleTosCounter getSingleTosTraffic(int tos) {
        // Returns null for a TOS that no flow has carried yet.
        return map.get(tos);
    }

    /**
     * Counts TOS traffic attributes for the flow, taking into account the specified interface direction
     * 
     * @param flow
     *            The flow containing the counted traffic.
     * @param direction
     *            The interface direction for which the flow occurs.
     */
    public void count(CFlow flow, TrafficDirection direction) {
        Integer tosNumber = flow.getInt(CFlowType.SRC_TOS.type());
        if (tosNumber == null) {
            tosNumber = DEFAULT_KEY;
        }
        SingleTosCounter tos = map.get(tosNumber);
        if (tos == null) {
            tos = new SingleTosCounter(tosNumber);
            map.put(tosNumber, tos);
        }

        Long bytes = flow.getLong(CFlowType.IN_BYTES.type());
        if (bytes == null) {
            bytes = 0l;
        }
        Long packets = flow.getLong(CFlowType.IN_PKTS.type());
        if (packets == null) {
            packets = 0l;
        }
        // A record without a flow count is counted as one flow, while missing bytes and packets
        // add zero.
        Long flows = flow.getLong(CFlowType.FLOWS.type());
        if (flows == null) {
            flows = 1l;
        }
        // No origin is passed, so TOS volume is split only by interface direction.
        tos.count(bytes, packets, flows, direction);
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {

        List<SingleCounter> related = new ArrayList<SingleCounter>();

        try {
            if (identifier == null) {
                related.addAll(map.values());
            } else {
                // A non-numeric identifier yields an empty list, never null.
                Integer key = Integer.parseInt(identifier);
                SingleTosCounter specific = map.get(key);
                if (specific != null) {
                    related.add(specific);
                }
            }
        } catch (NumberFormatException e) {
            // The identifier is not a number.
        }
        return related;
    }

    /**
     * Returns the TOSs that are among the specified number of top TOSs in any volume category, or all TOSs if there
     * are fewer than requested.
     * 
     * @param keep
     *            The number of top TOSs that are requested.
     * @return List of top TOSs.
     */
    public List<SingleTosCounter> getTopTos(int keep) {
        // The values are copied, so sorting leaves the map untouched. If keep exceeds the count,
        // all TOS values come back in map order; a negative keep returns an empty list.
        List<SingleTosCounter> content = new ArrayList<SingleTosCounter>(map.values());
        if (keep > content.size()) {
            return content;
        }

        // This is the union of the top keep in six categories. It holds between keep and 6 × keep
        // entries, e.g. 2 to 12 for keep 2, bounded by the number of TOS values.
        HashMap<Integer, SingleTosCounter> top = new HashMap<Integer, SingleTosCounter>();
        Comparator<SingleCounter> comparator_Volume_BytesIn;

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleTosCounter) traffic).getVolume().getBytesIn();
            }

        };
        // sort them by required order
        Collections.sort(content, comparator_Volume_BytesIn);
        // and take top X
        for (int i = 0; i < keep; i++) {
            SingleTosCounter tos = content.get(i);
            top.put(tos.getTosNumber(), tos);
        }

        // Collections.sort is stable, so ties keep the order of the previous pass. Reordering the
        // passes can change which tied TOS values are kept.
        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleTosCounter) traffic).getVolume().getBytesOut();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleTosCounter tos = content.get(i);
            if (!top.containsKey(tos.getTosNumber())) {
                top.put(tos.getTosNumber(), tos);
            }
        }

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleTosCounter) traffic).getVolume().getPacketsIn();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleTosCounter tos = content.get(i);
            if (!top.containsKey(tos.getTosNumber())) {
                top.put(tos.getTosNumber(), tos);
            }
        }

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleTosCounter) traffic).getVolume().getPacketsOut();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleTosCounter tos = content.get(i);
            if (!top.containsKey(tos.getTosNumber())) {
                top.put(tos.getTosNumber(), tos);
            }
        }

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleTosCounter) traffic).getVolume().getFlowsIn();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleTosCounter tos = content.get(i);
            if (!top.containsKey(tos.getTosNumber())) {
                top.put(tos.getTosNumber(), tos);
            }
        }

        comparator_Volume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleTosCounter) traffic).getVolume().getFlowsOut();
            }
        };
        Collections.sort(content, comparator_Volume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleTosCounter tos = content.get(i);
            if (!top.containsKey(tos.getTosNumber())) {
                top.put(tos.getTosNumber(), tos);
            }
        }

        // The list follows HashMap iteration order, not rank.
        return new ArrayList<SingleTosCounter>(top.values());
    }
}
