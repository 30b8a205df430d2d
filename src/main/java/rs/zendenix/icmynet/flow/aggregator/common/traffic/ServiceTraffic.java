package rs.zendenix.icmynet.flow.aggregator.common.traffic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import rs.zendenix.icmynet.flow.aggregator.common.TrafficDirection;
import rs.zendenix.icmynet.flow.aggregator.common.TrafficOrigin;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.mapping.ServiceMapping;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;
import rs.zendenix.icmynet.flow.collector.flow.CFlowType;

/**
 * Class representing traffic volumes per service.
 *
 */
public class ServiceTraffic extends Traffic {

    /**
     * A cleanup runs once 3001 services are held. Afterwards the top 500 services of each metric
     * remain.
     */
    private static final int DEFAULT_LIMIT = 3000;
    private static final int DEFAULT_KEEP = 500;

    // maximal number of counters before cleanup triggered
    private int limit;

    // number of counters to keep in cleanup
    private int keep;

    // map with number of conversations per port
    private Map<Long, AtomicLong> counter;

    // truncated map of services that generated most traffic
    private HashMap<Long, SingleServiceCounter> map;

    // use direction provided in argument instead of origin based on port value
    private boolean userMapping = false;

    /**
     * Uses the default limit and keep. userMapping chooses whether count() takes the origin from
     * the direction or from the ports.
     */
    public ServiceTraffic(boolean userMapping) {
        this(DEFAULT_LIMIT, DEFAULT_KEEP, userMapping);
    }

    public ServiceTraffic() {
        this(DEFAULT_LIMIT, DEFAULT_KEEP, false);
    }

    public ServiceTraffic(int limit, int keep, boolean userMapping) {

        this.limit = limit;
        this.keep = keep;
        this.userMapping = userMapping;
        this.counter = new HashMap<Long, AtomicLong>();

        // Sized for limit + 1 entries, the largest size the map reaches before count() calls
        // truncate.
        this.map = new HashMap<Long, SingleServiceCounter>(limit + 1);

    }

    /**
     * Returns the live map, not a copy. truncate() later clears and refills this same instance.
     */
    public HashMap<Long, SingleServiceCounter> getAllTraffic() {
        return map;
    }

    /**
     * Retrieve traffic volumes of single service for specific service.
     * @param port
     * @return
     */
    public SingleServiceCounter getSingleServiceTraffic(Long port) {
        return map.get(port);
    }

    /**
     * Main method for counting traffic on specific service.
     */
    public void count(CFlow flow, TrafficDirection direction) {

        // Set only when a new service entry is created, so truncate is considered only when the
        // map grows.
        boolean doCheck = false;

        // number of bytes on accounted flow
        Long bytes = flow.getLong(CFlowType.IN_BYTES.type());
        if (bytes == null) {
            bytes = 0L;
        }

        // number of packets on accounted flow
        Long packets = flow.getLong(CFlowType.IN_PKTS.type());
        if (packets == null) {
            packets = 0L;
        }

        // number of flows for particular matching signature
        Long flows = flow.getLong(CFlowType.FLOWS.type());
        // A record without a FLOWS field counts as one flow, while missing bytes or packets count
        // as zero.
        if (flows == null) {
            flows = 1L;
        }

        // source and destination ports are required to identify service
        Long srcPort = flow.getLong(CFlowType.L4_SRC_PORT.type());
        Long dstPort = flow.getLong(CFlowType.L4_DST_PORT.type());

        // Records without both L4 ports add nothing, neither to the port conversation counts nor
        // to any service.
        if (srcPort != null && dstPort != null) {
            // always increase port conversation counter, regardless of unknown port or not
            increaseCount(srcPort, dstPort);

            // identify service, preferring the lower known port
            Long port;
            // Example: for ports 51000 and 443 with 443 known, the service is 443. When both are
            // known, e.g. 80 and 443, the lower one, 80, wins.
            if (ServiceMapping.get().isKnown(Math.min(srcPort, dstPort))) {
                port = Math.min(srcPort, dstPort);
            } else {
                if (ServiceMapping.get().isKnown(Math.max(srcPort, dstPort))) {
                    port = Math.max(srcPort, dstPort);
                } else {
                    port = resolveUnknown(srcPort, dstPort);
                }
            }

            // determine traffic origin either from direction or from source port and resolved port
            TrafficOrigin origin = null;
            if (userMapping) {
                origin = getOriginByDirection(direction);
            } else {
                // Origin is SOURCE when the resolved service port is the source port, so equal
                // source and destination ports always give SOURCE.
                origin = getOriginByPort(srcPort, port);
            }

            // locate service counter object
            SingleServiceCounter service = map.get(port);
            if (service == null) {
                // truncate() rebuilds map keys from this int through getService(), so the key and
                // getService() must stay equal.
                service = new SingleServiceCounter(port.intValue());
                map.put(port, service);
                doCheck = true;
            }

            service.count(bytes, packets, flows, direction, origin);
        }

        // cleanup is necessary only when service counter is added, not when new traffic is added to existing one
        if (doCheck && map.size() > limit) {
            // Shrinks the map to the union of the top keep services of each of the 12 metrics.
            // With the defaults, 500 to 6000 entries remain.
            truncate(keep);
        }

    }

    /**
     * Get origin enum based on comparing source port value to determined one.
     */
    private TrafficOrigin getOriginByPort(Long srcPort, Long port) {
        // Compares the Long values, not references.
        if (port.equals(srcPort)) {
            return TrafficOrigin.SOURCE;
        }

        return TrafficOrigin.DESTINATION;
    }

    /**
     * Get origin enum based on direction argument.
     * OUT direction counted on source origin side, everything else on destination side.
     * @param direction
     * @return
     */
    private TrafficOrigin getOriginByDirection(TrafficDirection direction) {
        // Any direction other than OUT, null included, maps to DESTINATION.
        if (direction == TrafficDirection.OUT) {
            return TrafficOrigin.SOURCE;
        }

        return TrafficOrigin.DESTINATION;
    }

    /**
     * Increase port counters.
     * @param srcPort
     * @param dstPort
     */
    private void increaseCount(Long srcPort, Long dstPort) {
        // Each flow record adds 1 per port regardless of its FLOWS value. If both ports are equal,
        // the same counter is raised twice.
        AtomicLong countSrc = this.counter.get(srcPort);
        AtomicLong countDst = this.counter.get(dstPort);

        if (countSrc == null) {
            countSrc = new AtomicLong(0);
            this.counter.put(srcPort, countSrc);
        }

        if (countDst == null) {
            countDst = new AtomicLong(0);
            this.counter.put(dstPort, countDst);
        }

        countSrc.set(countSrc.get() + 1);
        countDst.set(countDst.get() + 1);
    }

    /**
     * Resolve service port when neither port is a known service.
     *
     * @param srcPort
     * @param dstPort
     * @return
     */
    private Long resolveUnknown(Long srcPort, Long dstPort) {

        // count() increments both ports before calling this, so the zero defaults apply only to
        // other callers.
        AtomicLong countSrc = this.counter.get(srcPort);
        AtomicLong countDst = this.counter.get(dstPort);

        if (countSrc == null) {
            countSrc = new AtomicLong(0);
        }

        if (countDst == null) {
            countDst = new AtomicLong(0);
        }

        // on equal conversation number use lowest port, otherwise port with most conversations
        if (countSrc.get() == countDst.get()) {
            return Math.min(srcPort, dstPort);
        } else {
            return countSrc.get() > countDst.get() ? srcPort : dstPort;
        }

    }

    /**
     * Truncate map to preserve required number of top services per traffic metric.
     * @param keep
     */
    public void truncate(int keep) {
        // When keep equals the map size, cleanup still runs. This check guarantees the loops below
        // never index past the end of mapValues.
        if (keep > map.size()) {
            // enforce cleanup only when total number of entries is above $keep
            return;
        }

        // create temporary array
        Collection<SingleServiceCounter> temp = map.values();
        // values() is a view backed by the map, so it must be copied into an array before clear()
        // empties it.
        SingleServiceCounter[] mapValues = temp.toArray(new SingleServiceCounter[temp.size()]);

        // clear the map, top entries are put back below
        map.clear();

        int i;
        SingleServiceCounter s;
        Long port;

        // Each selection reorders mapValues in place. Afterwards only its first keep slots hold
        // that metric's top entries, in no particular order.
        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getSourceVolume().getBytesIn();
            }
        });
        // Entries for the first metric go in directly. Later metrics add only ports that are not
        // yet present.
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            map.put(new Long(s.getService()), s);
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getSourceVolume().getBytesOut();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            // Skips ports already kept by an earlier metric. A service in the top of several
            // metrics is stored once.
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getDestinationVolume().getBytesIn();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getDestinationVolume().getBytesOut();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getSourceVolume().getPacketsIn();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getSourceVolume().getPacketsOut();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getDestinationVolume().getPacketsIn();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getDestinationVolume().getPacketsOut();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getSourceVolume().getFlowsIn();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getSourceVolume().getFlowsOut();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getDestinationVolume().getFlowsIn();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }

        selectTopKeepCounters(mapValues, keep, new VolumeComparator() {
            public long getVolume(SingleCounter traffic) {
                return ((SingleServiceCounter) traffic).getDestinationVolume().getFlowsOut();
            }
        });
        for (i = 0; i < keep; i++) {
            s = mapValues[i];
            port = new Long(s.getService());
            if (!map.containsKey(port)) {
                map.put(port, s);
            }
        }
    }

    /**
     * Return all SingleServiceCounter objects held in map related to external
     * identifier that is represent single service.
     *
     * If null is provided all are returned, but when service number provided as String,
     * only one (single SingleServiceCounter) object from map is returned.
     *
     * @param identifier Representing service number or null to return all
     * @return
     */
    public List<SingleCounter> getRelatedCounters(String identifier) {
        List<SingleCounter> related = new ArrayList<SingleCounter>();

        try {
            if (identifier == null) {
                // The list holds the map's own counter objects, so changes made through them
                // affect this instance.
                related.addAll(map.values());
            } else {
                // A non-numeric identifier throws here and yields an empty list. A numeric port
                // not in the map also yields an empty list.
                Long key = Long.parseLong(identifier);

                SingleServiceCounter specific = map.get(key);
                if (specific != null) {
                    related.add(specific);
                }
            }
        } catch (NumberFormatException e) {
            // do nothing
        }

        return related;
    }
}
