package rs.zendenix.icmynet.flow.aggregator.persistance.elastic.aggregator;

import java.time.LocalDateTime;

import rs.zendenix.icmynet.elastic.ElasticGrainIndices;

/**
 * Settings for one aggregation run. Source documents are read with time in [fromTime, toTime),
 * grouped into buckets of grain seconds, and written to daily indices of dstIndex, each stamped
 * with tenantId.
 */
public class ElasticAggregatorProperties {
    private ElasticGrainIndices srcIndex;
    private ElasticGrainIndices dstIndex;
    private LocalDateTime fromTime;
    private LocalDateTime toTime;
    /**
     * Bucket length in seconds. It is the histogram's fixed interval and a divisor when sizing
     * composite pages, so it must be non-zero.
     */
    private int grain;
    private int tenantId;

    /**
     * @return the srcIndex
     */
    public ElasticGrainIndices getSrcIndex() {
        return srcIndex;
    }

    /**
     * @param srcIndex the srcIndex to set
     */
    public void setSrcIndex(ElasticGrainIndices srcIndex) {
        this.srcIndex = srcIndex;
    }

    /**
     * @return the dstIndex
     */
    public ElasticGrainIndices getDstIndex() {
        return dstIndex;
    }

    /**
     * @param dstIndex the dstIndex to set
     */
    public void setDstIndex(ElasticGrainIndices dstIndex) {
        this.dstIndex = dstIndex;
    }

    /**
     * @return the fromTime
     */
    public LocalDateTime getFromTime() {
        return fromTime;
    }

    /**
     * @param fromTime the fromTime to set
     */
    public void setFromTime(LocalDateTime fromTime) {
        this.fromTime = fromTime;
    }

    /**
     * @return the toTime
     */
    public LocalDateTime getToTime() {
        return toTime;
    }

    /**
     * @param toTime the toTime to set
     */
    public void setToTime(LocalDateTime toTime) {
        this.toTime = toTime;
    }

    /**
     * @return the grain
     */
    public int getGrain() {
        return grain;
    }

    /**
     * @param grain the grain to set
     */
    public void setGrain(int grain) {
        this.grain = grain;
    }

    /**
     * @return the tenantId
     */
    public int getTenantId() {
        return tenantId;
    }

    /**
     * @param tenantId the tenantId to set
     */
    public void setTenantId(int tenantId) {
        this.tenantId = tenantId;
    }

}
