package rs.zendenix.icmynet.model.netflow;

import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

/**
 * The time grains of the stored traffic. G1 holds the counters as written, every one or five
 * minutes (the aggregation interval); G2 sums them per hour and G3 per day. The name is the grain
 * part of the traffic table names (exporter_device_as_g1_&lt;suffix&gt;), so both G1 grains share it.
 */
public enum TrafficGrain {
    ONE_ONE("g1", 1, 1),
    ONE_FIVE("g1", 5, 2),
    TWO("g2", 60, 8),
    THREE("g3", 24 * 60, 52);

    private final String name;
    private final int periodInMinutes;
    private final int keepInWeeks;

    TrafficGrain(String name, int periodInMinutes, int keepInWeeks) {
        this.name = name;
        this.periodInMinutes = periodInMinutes;
        this.keepInWeeks = keepInWeeks;
    }

    /**
     * @return the grain part of the table names: g1, g2 or g3
     */
    public String getName() {
        return name;
    }

    public int periodInMinutes() {
        return periodInMinutes;
    }

    public long periodInMillis() {
        return periodInMinutes * 60_000L;
    }

    /**
     * @return how many weekly partitions of this grain are kept (DatabaseCleaner reads the weeks of
     *         THREE from the settings instead)
     */
    public int keepInWeeks() {
        return keepInWeeks;
    }

    /**
     * The grain of a table name part. "g1" gives the G1 grain of the configured aggregation
     * interval.
     *
     * @throws IllegalArgumentException for a name that is no grain
     */
    public static TrafficGrain getGrain(String name) {
        if (ONE_ONE.name.equals(name)) {
            return AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5 ? ONE_FIVE : ONE_ONE;
        }
        for (TrafficGrain grain : values()) {
            if (grain.name.equals(name)) {
                return grain;
            }
        }
        throw new IllegalArgumentException("No traffic grain " + name);
    }
}
