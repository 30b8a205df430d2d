package rs.zendenix.icmynet.elastic;

/**
 * The time grains of the netflow counter indices. Each grain has daily indices named
 * getIndexName() + yyyyMMdd. The writers put one-minute and five-minute counters into the same G1
 * indices (the documents' grain field tells them apart), the roll-up makes hourly G2 and daily G3
 * documents from them.
 */
public enum ElasticGrainIndices {

    NETFLOW_G1_1("netflow_g1_", 60, 7),
    NETFLOW_G1_5("netflow_g1_", 300, 7),
    NETFLOW_G2("netflow_g2_", 3600, 92),
    NETFLOW_G3("netflow_g3_", 86400, 0);

    private final String indexName;
    private final int periodInSeconds;
    private final int daysToKeep;

    ElasticGrainIndices(String indexName, int periodInSeconds, int daysToKeep) {
        this.indexName = indexName;
        this.periodInSeconds = periodInSeconds;
        this.daysToKeep = daysToKeep;
    }

    /**
     * @return the prefix of the daily index names, e.g. "netflow_g1_"
     */
    public String getIndexName() {
        return indexName;
    }

    /**
     * @return the length of one document's time bucket in seconds
     */
    public int getPeriodInSeconds() {
        return periodInSeconds;
    }

    /**
     * @return how many days the daily indices are kept; 0 or less keeps them (the size and day
     *         limits of the configuration still apply)
     */
    public int getDaysToKeep() {
        return daysToKeep;
    }
}
