/*
 * Aggregates byte, packet and flow counts per autonomous system number, holding one
 * SingleAsCounter per ASN in a HashMap. Callers pass flows to count, which reads the totals,
 * chooses which AS fields to credit from the user-mapping flag and the direction, and creates a
 * counter the first time an ASN appears. When a new ASN pushes the map past limit, truncate
 * rebuilds the map from the union of the top keep counters under twelve separate rankings, so an
 * AS that is large on any one metric is kept. getAllTraffic hands out the live map itself, and
 * getRelatedCounters returns one counter or all of them.
 */
package rs.zendenix.icmynet.flow.aggregator.common.traffic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleAsCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

/**
 * AS traffic counter class.
 *
 */
public class AsTraffic extends Traffic {
    /**
     * Map size that, once exceeded by a newly added ASN, triggers truncation.
     */
    private static final int DEFAULT_LIMIT = 1000;
    /**
     * Number of top counters taken from each ranking when truncating; the rebuilt map is the union
     * of these picks.
     */
    private static final int DEFAULT_KEEP = 100;

    private int limit;

    private int keep;

    /**
     * When true, only the AS on the remote side of each flow is credited, chosen by direction;
     * when false, both the source and the destination AS are credited.
     */
    private boolean isUserMapping;

    /**
     * Keyed by ASN and shared by count, truncate and the getters; getAllTraffic returns this same
     * instance, so holders of it see later counting and truncation.
     */
    private HashMap<Long, SingleAsCounter> map;

    /**
     * Constructor with default values.
     */
    public AsTraffic() {
        this(DEFAULT_LIMIT, DEFAULT_KEEP, false);
    }

    /**
     * Constructor with default values except for user mapping
     *
     * @param isUserMapping
     *            user mapping flag
     */
    public AsTraffic(boolean isUserMapping) {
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
    public AsTraffic(int limit, int keep, boolean isUserMapping) {
        this.limit = limit;
        this.keep = keep;
        this.isUserMapping = isUserMapping;
        // A capacity of limit + 1 matches the largest size the map reaches before truncate runs,
        // though HashMap's default load factor can still trigger a resize below that size.
        map = new HashMap<>(limit + 1);
    }

    /**
     * Get all traffic.
     * 
     * @return collection of traffic
     */
    public HashMap<Long, SingleAsCounter> getAllTraffic() {
        // Returns the internal map, not a copy.
        return map;
    }

    /**
     * Get single AS traffic
     *
     * @param as
     *            ASN to be found
     * @return single AS traffic
     */
    public SingleAsCounter getSingleAsTraffic(Long as) {
        return map.get(as);
    }

    /**
     * Count flow into appropriate AS traffic.
     * 
     * @param flow
     *            flow
     * @param direction
     *            traffic direction
     */
    public void count(CFlow flow, TrafficDirection direction) {
        // Missing byte and packet counts become zero, but a missing flow count becomes one, so
        // each record adds at least one flow.
        Long bytes = flow.getLong(CFlowType.IN_BYTES.type());
        if (bytes == null) {
            bytes = 0L;
        }
        Long packets = flow.getLong(CFlowType.IN_PKTS.type());
        if (packets == null) {
            packets = 0L;
        }
        Long flows = flow.getLong(CFlowType.FLOWS.type());
        if (flows == null) {
            flows = 1L;
        }
        // Becomes true only when a new counter was created, so the size check runs only after the
        // map has grown.
        boolean doCheck = false;
        if (isUserMapping) {
            // With user mapping, inbound traffic credits the source AS under origin DESTINATION,
            // and outbound traffic credits the destination AS under origin SOURCE.
            if (direction == TrafficDirection.IN) {
                doCheck = getCounterAndCount(
                        flow.getLong(CFlowType.SRC_AS.type()), direction,
                        bytes, packets, flows, TrafficOrigin.DESTINATION);
            } else {
                doCheck = getCounterAndCount(flow.getLong(CFlowType.DST_AS.type()),
                        direction, bytes, packets, flows, TrafficOrigin.SOURCE);
            }
        } else {
            // Without user mapping the flow is credited twice: to the source AS as SOURCE and to
            // the destination AS as DESTINATION; if both fields hold the same ASN, that one
            // counter receives both entries.
            doCheck = getCounterAndCount(flow.getLong(CFlowType.SRC_AS.type()),
                    direction, bytes, packets, flows, TrafficOrigin.SOURCE);
            // Both calls always run, because the right-hand call is a statement and is not
            // short-circuited; |= keeps a true result from the source call.
            doCheck |= getCounterAndCount(flow.getLong(CFlowType.DST_AS.type()),
                    direction, bytes, packets, flows,
                    TrafficOrigin.DESTINATION);
        }

        if (isUserMapping && direction == TrafficDirection.IN) {

        }
        if (isUserMapping && direction == TrafficDirection.OUT) {

        }
        // Example with the defaults: the 1001st distinct ASN makes the size 1001 > 1000, so the
        // map is rebuilt around the top 100 counters for each metric.
        if (doCheck && map.size() > limit) {
            truncate(keep);
        }
    }

    /**
     * Looks up or creates the counter for asNumber, then adds the totals to it. A null ASN,
     * meaning the field is absent from the flow, is skipped and returns false. Returns true only
     * when a counter was created.
     */
    private boolean getCounterAndCount(Long asNumber, TrafficDirection direction,
                                       Long bytes, Long packets, Long flows,
                                       TrafficOrigin trafficOrigin) {
        boolean doCheck = false;
        if (asNumber != null) {
            SingleAsCounter as = map.get(asNumber);
            if (as == null) {
                as = new SingleAsCounter(asNumber);
                map.put(asNumber, as);
                doCheck = true;
            }
            as.count(bytes, packets, flows, direction, trafficOrigin);
        }
        return doCheck;
    }

    /**
     * Truncate traffic if needed.
     */
    public void truncate(int keep) {
        // This keep is the parameter, not the field. The method returns early only when keep is
        // larger than the map; a keep equal to the size still rebuilds, and each loop below reads
        // keep array slots, so at least that many counters are needed.
        if (keep > map.size()) {
            return;
        }
        Collection<SingleAsCounter> temp = map.values();

        // The values are copied into an array before clearing, because the values view is backed
        // by the map and would empty along with it.
        SingleAsCounter[] mapValues = temp.toArray(new SingleAsCounter[temp
                .size()]);
        // From here the map is refilled only from the picks below; any counter not chosen by any
        // ranking is dropped together with its totals.
        map.clear();
        // Each ranking reorders the array in place. The following loop reads the first keep slots,
        // so it depends on selectTopKeepCounters leaving its top picks there.
        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getSourceVolume()
                                .getBytesIn();
                    }
                });
        // The first ranking fills the empty map directly. Later rankings add only ASNs that are
        // not yet present, so the result holds between keep and twelve times keep counters, for
        // example up to 1200 with keep 100.
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            map.put(s.getAsNumber(), s);
        }

        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getSourceVolume()
                                .getBytesOut();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        // The destination-side byte rankings follow the same pattern but use getDestinationVolume
        // instead of getSourceVolume.
        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getDestinationVolume()
                                .getBytesIn();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getDestinationVolume()
                                .getBytesOut();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        // Packet counts are ranked in the same four combinations of side and direction as the byte
        // counts.
        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getSourceVolume()
                                .getPacketsIn();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getSourceVolume()
                                .getPacketsOut();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getDestinationVolume()
                                .getPacketsIn();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getDestinationVolume()
                                .getPacketsOut();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        // Flow counts are ranked last; after the twelfth pass, every AS that placed in the top
        // keep on any metric is back in the map.
        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getSourceVolume()
                                .getFlowsIn();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getSourceVolume()
                                .getFlowsOut();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getDestinationVolume()
                                .getFlowsIn();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }

        selectTopKeepCounters(mapValues, keep,
                new Traffic.VolumeComparator() {
                    @Override
                    public long getVolume(SingleCounter traffic) {
                        return ((SingleAsCounter) traffic).getDestinationVolume()
                                .getFlowsOut();
                    }
                });
        for (int i = 0; i < keep; i++) {
            SingleAsCounter s = mapValues[i];
            if (!map.containsKey(s.getAsNumber())) {
                map.put(s.getAsNumber(), s);
            }
        }
    }

    @Override
    public List<SingleCounter> getRelatedCounters(String identifier) {
        // A null identifier returns every counter. Otherwise the identifier is parsed as an ASN,
        // so "64512" yields that AS's counter if one exists.
        List<SingleCounter> related = new ArrayList<>();
        try {
            if (identifier == null) {
                related.addAll(map.values());
            } else {
                // A non-numeric identifier throws NumberFormatException, which is caught below, so
                // the caller gets an empty list instead of an error.
                Long key = Long.parseLong(identifier);
                SingleAsCounter specific = map.get(key);
                if (specific != null) {
                    related.add(specific);
                }
            }
        } catch (NumberFormatException e) {
            // Not a number - no related counters.
        }
        // A new list is returned each time; an unknown ASN also gives an empty list.
        return related;
    }

}
