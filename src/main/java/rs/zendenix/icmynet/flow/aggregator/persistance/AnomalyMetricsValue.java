/*
 * Carries one anomaly-detection result for a time, traffic class, aggregation key, attribute and
 * feature. It holds the measured value, baseline, deviations, thresholds, normalised value, alarm
 * flag and model coefficients. It is filled by the public constructor and read through getters,
 * with no setters.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

public class AnomalyMetricsValue {
    
    /**
     * Fields have package access, so other classes in this package can read and change them
     * directly.
     */
    long    time;
    String  trafficClassId;
    String  aggKeyName;
    /**
     * Neither constructor assigns aggKeyValue, so it stays null unless same-package code sets it.
     */
    String  aggKeyValue;
    String  attributeName;
    Double  attributeValue;
    String feature;
    Double  value;
    Double  baseline;
    Double  std;
    Double  std_baseline;
    Double  threshold_lower;
    Double  threshold_upper;
    Double  norm_value;
    Boolean alarm;
    /**
     * True only when the attribute name contains neither "Src" nor "Dst".
     */
    Boolean behaviour;
    Double  alpha1;
    Double  alpha2;
    Double  k1;
    Double  k2;
    Double  anomaly_score_delta;


    /**
     * Usable only inside this class; it sets the time to now and the traffic class to "Others" and
     * leaves every other field null.
     */
    private AnomalyMetricsValue() {
        time = System.currentTimeMillis();
        trafficClassId = "Others";
    }

    /**
     * The aggKey argument is stored as aggKeyName, and the value argument fills both value and
     * attributeValue.
     */
    public AnomalyMetricsValue(long time,
                             String trafficClassId,
                             String aggKey,
                             String attribute,
                             String feature,
                             Double value,
                             Double normValue,
                             Double baselinePrediction,
                             Double standardDeviation,
                             Double standardDeviationPrediction,
                             Double thresholdLow,
                             Double thresholdUp,
                             Double alpha1,
                             Double alpha2,
                             Double k1,
                             Double k2,
                             Boolean alarm,
                             Double anomaly_score_delta) {
        this.time = time;
        this.trafficClassId = trafficClassId;
        this.aggKeyName = aggKey;
        this.feature = feature;
        this.attributeName = attribute;
        this.value = value;
        this.attributeValue = value;
        this.baseline = baselinePrediction;
        this.std = standardDeviation;
        this.std_baseline = standardDeviationPrediction;
        this.threshold_lower = thresholdLow;
        this.threshold_upper = thresholdUp;
        // The caller's normalised value: the value scaled so the lower threshold maps to 0 and the
        // upper to 1, or its sentinel where the thresholds are equal.
        this.norm_value = normValue;
        this.alarm = alarm;
        this.alpha1 = alpha1;
        this.alpha2 = alpha2;
        this.k1 = k1;
        this.k2 = k2;
        this.anomaly_score_delta = anomaly_score_delta;
        // Case sensitive and throws NullPointerException for a null attribute: "bytesSrc" gives
        // false, "bytes" and "bytessrc" give true.
        this.behaviour = !attributeName.contains("Src") && !attributeName.contains("Dst");
    }

    public String getAggKeyName() {
        return this.aggKeyName;
    }

    public String getAttributeName() {
        return this.attributeName;
    }

    /**
     * Holds the same value as getValue, since both fields come from one constructor argument.
     */
    public Double getAttributeValue() {
        return this.attributeValue;
    }

    public String getTrafficClassId() {
        return this.trafficClassId;
    }

    /**
     * Derived from the attribute name at construction, not passed in by the caller.
     */
    public Boolean getBehaviour() {
        return this.behaviour;
    }

    public long getTime() {
        return this.time;
    }

    public String getFeature() {
        return this.feature;
    }

    public Double getValue() {
        return this.value;
    }

    public Double getBaseline() {
        return this.baseline;
    }

    public Double getStd() {
        return this.std;
    }

    public Double getStd_baseline() {
        return this.std_baseline;
    }

    public Double getThreshold_lower() {
        return this.threshold_lower;
    }

    public Double getThreshold_upper() {
        return this.threshold_upper;
    }

    public Double getNorm_value() {
        return this.norm_value;
    }

    public Boolean getAlarm() {
        return this.alarm;
    }

    public Double getAlpha1() {
        return this.alpha1;
    }

    public Double getAlpha2() {
        return this.alpha2;
    }
    public Double getK1() {
        return this.k1;
    }

    public Double getK2() {
        return this.k2;
    }

    public Double getAnomalyScoreDelta() {
        return this.anomaly_score_delta;
    }
}
