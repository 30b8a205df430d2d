/*
 * Holds one entropy calculation result for a time and traffic class: two header rows and a value
 * row, aligned by column index. calculateAnomalyMetrics turns each column whose second header
 * starts with "E(" into an AnomalyMetricsValue keyed by its mapped field name. Depending on the
 * inputs it either seeds a fresh baseline from the current value or updates an exponentially
 * weighted baseline and deviation from the previous metrics. The smoothing factors alpha1 and
 * alpha2 and the band width k1 are shared by all paths, while k2 is only passed along. Callers
 * feed each returned map back in as previousAnomalyMetrics on the next interval.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.elastic.ElasticEntropyIndicesConstants;
import rs.zendenix.icmynet.flow.aggregator.BidirectionalFlowEntropyAggregator;

public class EntropyCalculationResults
{
	private static Logger logger = LogManager.getLogger(EntropyCalculationResults.class);
	
	private long time;
	private String trafficClass;
    private List<String> advancedProcessingHeader1 = null;
    private List<String> advancedProcessingHeader2 = null;
    private List<String> advancedProcessingRow = null;
    private List<List<String[]>> aggregatedData;
    private Double alpha1 = 0.1;
    private Double alpha2 = 0.05;
    private Double k1 = 4.0;
    private Double k2 = 5.0;
    private boolean emptyData = true;
    
    public List<String> getAdvancedProcessingHeader1() {return advancedProcessingHeader1;}
    public List<String> getAdvancedProcessingHeader2() {return advancedProcessingHeader2;}
    public List<String> getAdvancedProcessingRow() {return advancedProcessingRow;}
    public String getTrafficClass() {return trafficClass;}

    /**
     * Used only inside the class; stamps the current time, uses the "Others" class and marks the
     * data empty.
     */
    private EntropyCalculationResults() 
    {
    	time = System.currentTimeMillis();
    	this.trafficClass = "Others";
    	emptyData = true;
    }
    
    /**
     * Leaves the headers, row and aggregated data null and keeps emptyData true.
     */
    public EntropyCalculationResults(long time, String trafficClass)
    {
    	emptyData = true;
    	this.time = time;
    	this.trafficClass = trafficClass;
    }
    
    public EntropyCalculationResults(
    		long time, 
    		List<List<String[]>> aggregatedDataList, 
    		List<String> header1Row, 
    		List<String> header2Row, 
    		List<String> advancedProcessingRow, 
    		String trafficClass)
    {
    	this.time = time;
    	this.trafficClass = trafficClass;

    	this.aggregatedData = aggregatedDataList;
    	this.advancedProcessingHeader1 = header1Row;
    	this.advancedProcessingHeader2 = header2Row;
    	this.advancedProcessingRow = advancedProcessingRow;
    	this.trafficClass = trafficClass;
    	// Data counts as empty when the value row is null or has no columns.
    	this.emptyData = Objects.isNull(advancedProcessingRow) || 
    			Objects.nonNull(advancedProcessingRow)  && advancedProcessingRow.isEmpty();
    	
    	// Header1 must be non-null here. A size mismatch is only logged, although later loops
    	// index header1 by header2's positions.
    	if (this.advancedProcessingHeader1.size()!=this.advancedProcessingHeader2.size())
    		logger.warn("advancedProcessingHeader1.size() != advancedProcessingHeader2.size()");
    }  
 
    
    public long getTime()
	{
		return this.time;
	}
    
    public List<List<String[]>> getAggregatedData()
    {
    	return this.aggregatedData;
    }
    
    public Map<String, AnomalyMetricsValue> calculateAnomalyMetrics(
    		Map<String, AnomalyMetricsValue> previousAnomalyMetrics, boolean disableAlarms)
    {
    	// u sva tri slucaja indicira da prethodno nemamo adekvatne podatke
    	// i da je neophodno ponovo inicijalizovati sve anomaly metrike
    	if (emptyData || 
    			Objects.isNull(previousAnomalyMetrics) || 
    			Objects.nonNull(previousAnomalyMetrics) && previousAnomalyMetrics.isEmpty())
    		return getInitialAnomalyMetrics();
    	
    	// When the globally selected feature is "ALL", every metric is reseeded instead of
    	// updated.
    	if ("ALL".equals( BidirectionalFlowEntropyAggregator.getFeature() ))
    	{
    		// za "ALL" se sve anomaly metrike ponovo inicijalizuju
    		return getInitialAnomalyMetrics();
		}
    	
    	Map<String, AnomalyMetricsValue> anomalyMetricsMap = new HashMap<>();
    	// Header2 holds the attribute (for example "E(D(bytes))"), header1 the aggregation key,
    	// and the value row the number at the same index.
    	for (int index=0; index<advancedProcessingHeader2.size(); index++)
    	{
    		if (!advancedProcessingHeader2.get(index).startsWith("E("))
    			continue;
    		
    		String attribute = advancedProcessingHeader2.get(index);
    		String aggregationKey = advancedProcessingHeader1.get(index);
    		String feature = ElasticEntropyIndicesConstants.ANOMALY_METRICS.getCellMappedFieldName(
    			aggregationKey + "_" + attribute);
    		// Strips the "E(" wrapper and then an optional "D(" wrapper: "E(D(bytes))" becomes
    		// "D(bytes)" and then "bytes".
    		attribute = attribute.substring(2, attribute.length()-1);
    		attribute = attribute.startsWith("D(") ?
    			attribute.substring(2, attribute.length()-1) : attribute;
    		
    		// Builds key_attribute_trafficClass, with "flowCount" written as "flows" (for example
    		// "srcIp_flows_TCP"). A match with the selected feature reseeds only that column.
    		if ( (aggregationKey + "_" + ( attribute.equals("flowCount") ? "flows" : attribute) + "_" + trafficClass )
    			.equals( BidirectionalFlowEntropyAggregator.getFeature() ))
    		{
    			AnomalyMetricsValue anomalyMetricsValue = resetCurrentAlarm(
    				aggregationKey, 
    				attribute,
    				feature, 
    				index);
    			anomalyMetricsMap.put(feature, anomalyMetricsValue);
    		}
    		else
    		{
	        	// Throws NumberFormatException on a non-numeric cell. The previous map must
	        	// contain this feature, or the next lines throw a NullPointerException.
	        	Double value = Double.valueOf(advancedProcessingRow.get(index));
	        	AnomalyMetricsValue oldAnomalyMetricsValue = previousAnomalyMetrics.get(feature);
	        	
	        	// Despite its name, this is the absolute distance of the value from the previous
	        	// baseline, not a true standard deviation.
	        	Double standardDeviation = Math.abs(value - oldAnomalyMetricsValue.getBaseline());
	            Double normValue = -100d;
	            
	            // Places the value within the previous band, so lower gives 0 and upper gives 1.
	            // For example, lower 0.4, upper 0.6 and value 0.65 give 1.25. A collapsed band
	            // yields -100.
	            Double normValueCalculationResult = 
		            	oldAnomalyMetricsValue.getThreshold_upper().doubleValue() == 
		            	oldAnomalyMetricsValue.getThreshold_lower().doubleValue() ?
		            	Double.valueOf(-100) :
		                (value - oldAnomalyMetricsValue.getThreshold_lower())
		                / (oldAnomalyMetricsValue.getThreshold_upper() - oldAnomalyMetricsValue.getThreshold_lower());			    
			    try {
			    	normValueCalculationResult = 
			            	oldAnomalyMetricsValue.getThreshold_upper().doubleValue() == 
			            	oldAnomalyMetricsValue.getThreshold_lower().doubleValue() ?
			            	Double.valueOf(-100) :
			                (value - oldAnomalyMetricsValue.getThreshold_lower())
			                / (oldAnomalyMetricsValue.getThreshold_upper() - oldAnomalyMetricsValue.getThreshold_lower());	
			    }
			    catch (ArithmeticException e)
			    {
			    	logger.error("", e);
			    	normValue = -100d;
			    }
			    
			    // The self-inequality test is true only for NaN, so any NaN or infinite result
			    // becomes the -100 sentinel; otherwise the ratio is kept.
			    if(normValueCalculationResult != normValueCalculationResult)
                {
                	normValue = -100d;
                }
                else if(Double.isNaN(normValueCalculationResult.doubleValue()))
                {
                	normValue = -100d;
                }
                else if(Double.isInfinite(normValueCalculationResult.doubleValue())) 
                {
                	normValue = -100d;
                }
            	else if(Double.NaN == normValueCalculationResult.doubleValue()) 
                {
                	normValue = -100d;
                }
                else if("NaN".equalsIgnoreCase(normValueCalculationResult.toString())) 
                {
                	normValue = -100d;
                }
                else
                {
                	normValue = normValueCalculationResult;
                }
	
		    	// Raises an alarm when the value falls outside the previous band, unless alarms
		    	// are disabled.
		    	boolean alarm = disableAlarms ? false : 
		    		(value < oldAnomalyMetricsValue.getThreshold_lower()
	                || value > oldAnomalyMetricsValue.getThreshold_upper());
			    
	            // During an alarm the baseline is frozen, so anomalous values do not drag it.
	            // Otherwise it is smoothed with alpha1 = 0.1: baseline 0.5 and value 0.6 give
	            // 0.51.
	            Double baselinePrediction = alarm ? 
	            	oldAnomalyMetricsValue.getBaseline() : 
			            	(1 - alpha1)*oldAnomalyMetricsValue.getBaseline()+ alpha1*value;
		
	            // Same freezing rule for the deviation, smoothed with alpha2 = 0.05: old 0.02 and
	            // distance 0.1 give 0.95*0.02 + 0.05*0.1 = 0.024.
	            Double standardDeviationPrediction = alarm ? 
	            	oldAnomalyMetricsValue.getStd_baseline() : 
	            		(1 - alpha2)*oldAnomalyMetricsValue.getStd_baseline()+ alpha2*standardDeviation;

	            // The new band is baseline ± k1 times the deviation. With k1 = 4, 0.51 ± 4*0.024
	            // gives [0.414, 0.606].
	            Double thresholdUp = baselinePrediction + k1*standardDeviationPrediction;
	            Double thresholdLow = baselinePrediction - k1*standardDeviationPrediction;
	            
	            // A negative norm passes through unchanged (including the -100 sentinel), a norm
	            // above 1 gives its excess (1.25 gives 0.25), and a norm inside [0,1] gives 0.
	            Double anomalyScoreDelta = normValue < 0 ? normValue : (normValue > 1 ? normValue-1.0 : 0.0);
	            AnomalyMetricsValue anomalyMetricsValue = new AnomalyMetricsValue(
	            	time, 
	            	this.trafficClass, 
	            	aggregationKey,
	            	attribute, 
	            	feature,
	            	value,
	            	normValue,
	            	baselinePrediction,
	            	standardDeviation,
	            	standardDeviationPrediction,
	            	thresholdLow,
	            	thresholdUp,
	            	alpha1,
	            	alpha2,
		            k1,
		            k2,
	            	alarm,
	            	anomalyScoreDelta
            	);
	            anomalyMetricsMap.put(feature, anomalyMetricsValue);
            }
    	}
    	return anomalyMetricsMap;
    }
    
    /**
     * Seeds every "E(" column from the current row alone, with alarm false. The column parsing
     * matches calculateAnomalyMetrics, so both produce the same feature keys.
     */
    private Map<String, AnomalyMetricsValue> getInitialAnomalyMetrics()
    {
    	Map<String, AnomalyMetricsValue> anomalyMetrics = new HashMap<>();
    	// ako je metrika prazna inicijalizovana
    	if (advancedProcessingHeader2.size()==0) return anomalyMetrics;
    	
    	for (int index=0; index<advancedProcessingHeader2.size(); index++)
    	{
    		if (!advancedProcessingHeader2.get(index).startsWith("E("))
    			continue;
    		
    		String attribute = advancedProcessingHeader2.get(index);
    		String aggregationKey = advancedProcessingHeader1.get(index);
    		String feature = ElasticEntropyIndicesConstants.ANOMALY_METRICS.getCellMappedFieldName(
    			aggregationKey + "_" + attribute);
        	attribute = attribute.substring(2, attribute.length()-1);
    		// uklanja se i D(
        	attribute = attribute.startsWith("D(") ?
        			attribute.substring(2, attribute.length()-1) : attribute;
        	
        	Double value = Double.valueOf(advancedProcessingRow.get(index));
        	Double baselinePrediction = value;
        	// Seed deviation is 0.2*(1 - value). For value 0.75 it is 0.05, so the band is [0.55,
        	// 0.95] and norm = 0.2/0.4 = 0.5.
        	Double standardDeviationPrediction = 0.2*(1-value);
        	Double standardDeviation = standardDeviationPrediction;
        	Double thresholdLow = baselinePrediction - k1*standardDeviationPrediction;
        	Double thresholdUp = baselinePrediction + k1*standardDeviationPrediction;
        	// When value is 1 the deviation is 0, so the band collapses. Here that gives norm +100
        	// and a score delta of 99, unlike the -100 used in the update path.
        	Double normValue = thresholdUp.doubleValue() == thresholdLow.doubleValue() ? 
        		Double.valueOf(100) : (value - thresholdLow) / (thresholdUp - thresholdLow);
        	Boolean alarm = false;
        	
        	Double anomalyScoreDelta = normValue < 0 ? normValue : (normValue > 1 ? normValue-1.0 : 0.0);
            AnomalyMetricsValue anomalyMetricsValue = new AnomalyMetricsValue(
            	time, 
            	this.trafficClass, 
            	aggregationKey, 
            	attribute,
            	feature,
            	value,
            	normValue,
            	baselinePrediction,
            	standardDeviation,
            	standardDeviationPrediction,
            	thresholdLow,
            	thresholdUp,
            	alpha1,
            	alpha2,
	            k1,
	            k2,
            	alarm,
            	anomalyScoreDelta
        	);
            anomalyMetrics.put(feature, anomalyMetricsValue);
    	}
    	return anomalyMetrics;
    }

    /**
     * Seeds a single column exactly as getInitialAnomalyMetrics does, with baseline equal to value
     * and band value ± k1*0.2*(1 - value). It is used for the column matching the selected
     * feature.
     */
    private AnomalyMetricsValue resetCurrentAlarm(
    	String key,
    	String attribute,
    	String feature,
    	int index)
    {
    	Double value = Double.valueOf(advancedProcessingRow.get(index));
    	Double baselinePrediction = value;
    	Double standardDeviationPrediction = 0.2*(1-value);
    	Double standardDeviation = standardDeviationPrediction;
    	Double thresholdLow = baselinePrediction - k1*standardDeviationPrediction;
    	Double thresholdUp = baselinePrediction + k1*standardDeviationPrediction;
    	Double normValue = thresholdUp.doubleValue() == thresholdLow.doubleValue() ? 
    		Double.valueOf(100) : (value - thresholdLow) / (thresholdUp - thresholdLow);
    	Boolean alarm = false;
    	
    	Double anomalyScoreDelta = normValue < 0 ? normValue : (normValue > 1 ? normValue-1.0 : 0.0);
        AnomalyMetricsValue anomalyMetricsValue = new AnomalyMetricsValue(
        	time, 
        	this.trafficClass, 
        	key, 
        	attribute,
        	feature,
        	value,
        	normValue,
        	baselinePrediction,
        	standardDeviation,
        	standardDeviationPrediction,
        	thresholdLow,
        	thresholdUp,
        	alpha1,
        	alpha2,
            k1,
            k2,
        	alarm,
        	anomalyScoreDelta
    	);
        return anomalyMetricsValue;
    }

	public boolean isEmptyData()
	{
		return emptyData;
	}
}
