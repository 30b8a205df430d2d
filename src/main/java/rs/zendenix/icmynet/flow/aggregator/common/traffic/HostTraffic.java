package rs.zendenix.icmynet.flow.aggregator.common.traffic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleHostCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

/**
 * Per-host traffic counters keyed by address. The map grows until it holds more than limit hosts.
 * Then truncate(keep) cuts it down to the hosts that rank in the top keep of any of the twelve
 * volume categories.
 */
public class HostTraffic extends Traffic {

    /**
     * With these defaults a truncation leaves between 500 and 6000 hosts. That is at least the 500
     * top hosts of one category, and at most 500 distinct hosts from each of twelve categories.
     */
    private static final int DEFAULT_LIMIT = 5000;
    private static final int DEFAULT_KEEP = 500;

    private int limit;
    private int keep;

    private boolean isUserMapping;

    private Map<IPAddress, SingleHostCounter> map;

    /**
     * Constructs host traffic counter.
     * 
     * @param isUserMapping
     *            Indicates whether this instance should be used to hold host traffic or user traffic.
     */
    public HostTraffic(boolean isUserMapping) {
        this(DEFAULT_LIMIT, DEFAULT_KEEP, isUserMapping);
    }

    /**
     * Constructs host traffic counter with the default limit and keep values, with <code>isUserMapping</code> set to
     * <code>false</code>, indicating that this instance should hold host traffic.
     */
    public HostTraffic() {
        this(DEFAULT_LIMIT, DEFAULT_KEEP, false);
    }

    /**
     * Constructs host traffic counter with specified limit for number of mapped hosts and specified number of top
     * hosts to keep when traffic statistics must be truncated.
     * 
     * @param limit
     *            Indicates the maximum number of mapped hosts.
     * @param keep
     *            Indicates the number of top hosts for each traffic type to keep.
     * @param isUserMapping
     *            Indicates whether this instance should be used to hold host traffic or user traffic.
     */
    public HostTraffic(int limit, int keep, boolean isUserMapping) {
        this.limit = limit;
        this.keep = keep;
        this.isUserMapping = isUserMapping;

        // The map can reach limit + 1 entries, because count truncates only once the size exceeds
        // limit.
        map = new HashMap<IPAddress, SingleHostCounter>(limit + 1);
    }

    /**
     * Returns traffic statistics for all hosts / users that are remembered.
     * 
     * @return the traffic statistics for all hosts / users.
     */
    public Map<IPAddress, SingleHostCounter> getAllTraffic() {
        // This is the live map, so later counting and truncation change what the caller holds.
        return map;
    }

    /**
     * Returns traffic statistics for the specified host / user.
     * 
     * @param host
     *            The address of the host for which the traffic is requested.
     * @return the traffic statistics for the host / user.
     */
    public SingleHostCounter getSingleHostTraffic(IPAddress host) {
        return map.get(host);
    }

    /**
     * Counts the traffic attributes of the specified flow, keeping in mind the specified interface direction.
     * 
     * @param flow
     *            The flow that contains the counted traffic.
     * @param direction
     *            The interface direction of the flow.
     */
    public void count(CFlow flow, TrafficDirection direction) {
        // Missing byte and packet counts add nothing, while a record without a flow count is still
        // counted as one flow.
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

        // If the truncating should be performed
        boolean doCheck = false;

        // With user mapping only one address per flow is counted, picked by the direction.
        // Otherwise both the source and the destination host get the flow, each under its own
        // origin.
        if (isUserMapping) {
            doCheck = countHostReturnHostIsNew(flow, direction, getOriginByDirection(direction), bytes, packets, flows);
        } else {
            doCheck = countHostReturnHostIsNew(flow, direction, TrafficOrigin.SOURCE, bytes, packets, flows);
            // The non-short-circuit |= makes sure the destination is counted even when the source
            // host was new.
            doCheck |= countHostReturnHostIsNew(flow, direction, TrafficOrigin.DESTINATION, bytes, packets, flows);
        }

        // Only a newly added host can grow the map, so the size check is skipped when both hosts
        // were already known.
        if (doCheck && map.size() > limit) {
            truncate(keep);
        }
    }

    /**
     * Determines the traffic origin for the specified direction.
     * 
     * @param direction
     *            The interface direction.
     * @return traffic source if the direction is out, traffic destination otherwise.
     */
    private TrafficOrigin getOriginByDirection(TrafficDirection direction) {
        // Any direction other than OUT, null included, gives DESTINATION.
        if (direction == TrafficDirection.OUT) {
            return TrafficOrigin.SOURCE;
        } else {
            return TrafficOrigin.DESTINATION;
        }
    }

    /**
     * Inverts the traffic origin.
     * 
     * @param origin
     *            the origin to be inverted.
     * @return the traffic source if the provided origin is traffic destination, traffic destination otherwise.
     */
    private TrafficOrigin invert(TrafficOrigin origin) {
        // Any origin other than DESTINATION, null included, gives DESTINATION.
        if (origin == TrafficOrigin.DESTINATION) {
            return TrafficOrigin.SOURCE;
        } else {
            return TrafficOrigin.DESTINATION;
        }
    }

    /**
     * Counts the host traffic attributes from the flow. The host for which the traffic is counted is determined based
     * on the traffic origin, inverted when user traffic is held.
     * 
     * @param flow
     *            The flow that contains the traffic to be counted.
     * @param direction
     *            The interface direction for which the flow occurs.
     * @param origin
     *            The traffic origin should be counted.
     * @param bytes
     *            The number of bytes from the flow.
     * @param packets
     *            The number of packets from the flow.
     * @param flows
     *            The number of flows from the flow.
     * 
     * @return <code>true</code> if the new host was counted(thus a new host number was added), <code>false</code>
     *         otherwise.
     */
    private boolean countHostReturnHostIsNew(CFlow flow, TrafficDirection direction, TrafficOrigin origin, Long bytes,
            Long packets, Long flows) {

        // With user mapping the address comes from the opposite end of the flow, while the amounts
        // are still recorded under origin. For an OUT flow the origin is SOURCE, so the
        // destination address is counted in its source volume.
        TrafficOrigin originForIp = null;
        if (isUserMapping) {
            originForIp = invert(origin);
        } else {
            originForIp = origin;
        }

        IPAddress address = flow.getSrcOrDstIpAddress(originForIp);

        boolean isNew = false;

        // A flow without an address at this end is skipped and never reports a new host.
        if (address != null) {
            SingleHostCounter host = map.get(address);
            if (host == null) {
                host = new SingleHostCounter(address);
                map.put(address, host);
                isNew = true;
            }
            // Amounts are added for both new and already known hosts.
            host.count(bytes, packets, flows, direction, origin);
        }
        return isNew;
    }

    /**
     * Truncates this counter. Only the specific amount of top traffic hosts is being kept and the rest is discarded.
     * This method does nothing if the provided number is greater than the current size of the internal
     * <code>HashMap</code> instance.
     * 
     * @param keep
     *            Indicates the number of hosts that should be kept in each category.
     */
    public void truncate(int keep) {

        // When keep equals the size, the map is rebuilt with every host. A smaller keep drops the
        // hosts that rank in no category.
        if (keep > map.size()) {
            return;
        }

        // Take all counters
        Collection<SingleHostCounter> temp = map.values();
        // values() is a view backed by the map, so the counters are copied into an array before
        // clear() would empty it.
        SingleHostCounter[] mapValues = temp.toArray(new SingleHostCounter[temp.size()]);
        // From here on the map is rebuilt only from counters selected out of mapValues.
        map.clear();

        // Comparators
        VolumeComparator comparator_SourceVolume_BytesIn;

        // After each selection the loop reads the first keep entries of mapValues. The selecting
        // call must therefore leave the chosen counters at the front of the array.
        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getSourceVolume().getBytesIn();
            }

        };
        // sort them by required order
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        // and take top X
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            map.put(s.getHostAddress(), s);
        }

        // The same variable takes the comparator of each following category in turn. Every later
        // pass only adds hosts not yet kept, so the result is the union of the top keep of all
        // twelve categories.
        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getSourceVolume().getBytesOut();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            // A host already kept for an earlier category is not put again.
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getDestinationVolume().getBytesIn();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getDestinationVolume().getBytesOut();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getSourceVolume().getPacketsIn();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getSourceVolume().getPacketsOut();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getDestinationVolume().getPacketsIn();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getDestinationVolume().getPacketsOut();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getSourceVolume().getFlowsIn();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getSourceVolume().getFlowsOut();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getDestinationVolume().getFlowsIn();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }

        comparator_SourceVolume_BytesIn = new VolumeComparator() {
            @Override
            public long getVolume(SingleCounter traffic) {
                return ((SingleHostCounter) traffic).getDestinationVolume().getFlowsOut();
            }
        };
        selectTopKeepCounters(mapValues, keep, comparator_SourceVolume_BytesIn);
        for (int i = 0; i < keep; i++) {
            SingleHostCounter s = mapValues[i];
            if (!map.containsKey(s.getHostAddress())) {
                map.put(s.getHostAddress(), s);
            }
        }
    }

    /**
     * A null identifier returns every host. Otherwise the identifier is turned into an address and
     * at most its own counter is returned.
     */
    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {

        // The result is never null; an identifier rejected with IllegalArgumentException yields an
        // empty list instead of an exception.
        List<SingleCounter> related = new ArrayList<SingleCounter>();

        try {
            if (identifier == null) {
                related.addAll(map.values());
            } else {
                IPAddress key = IPAddressFactory.createAddress(identifier);
                SingleHostCounter specific = map.get(key);
                if (specific != null) {
                    related.add(specific);
                }
            }
        } catch (IllegalArgumentException e) {
            // The address is not valid or it is not supported version.
        }
        return related;
    }
}
