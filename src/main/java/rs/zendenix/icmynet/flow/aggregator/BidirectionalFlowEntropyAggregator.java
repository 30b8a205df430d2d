/*
 * Consumes bidirectional flows from a ring buffer on its own thread and feeds each flow to a set
 * of aggregators for its traffic class. When a flow from a new epoch arrives, it computes Shannon,
 * Rényi or Tsallis entropies over the finished epoch and queues CSV-ready results. The aggregator
 * configurations come from a JSON resource read in the constructor, giving one aggregator per
 * configuration per traffic class. The run loop and calculateEntropies share epoch state and
 * aggregators under one fair reentrant lock, so an outside call waits until the current flow is
 * fully handled. Callers drain the queued per-epoch results, oldest first, through
 * getExporterCounters.
 */
package rs.zendenix.icmynet.flow.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import main.io.InputFileReader;
import main.logic.EntropyCalculator;
import main.logic.FlowAggregatorElreRio;
import main.logic.RenyiEntropyCalculator;
import main.logic.ShannonEntropyCalculator;
import main.logic.TsallisEntropyCalculator;
import main.structures.AdvancedProcessingData;
import main.structures.AdvancedProcessingParameters;
import main.structures.AggregatedData;
import main.structures.AggregatedDataRow;
import main.structures.AggregationParameters;
import main.structures.EntropyParameters;
import main.structures.EntropyResult;
import main.structures.InputDataRow;
import main.structures.InputFileFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.persistance.EntropyCalculationResults;
import rs.zendenix.icmynet.flow.collector.flow.BidirectionalCFlow;
import rs.zendenix.icmynet.flow.observer.device.ExporterObserver;
import rs.zendenix.icmynet.flow.performance.BidirectionalFlowStatistics;
import rs.zendenix.icmynet.model.device.Device;

public class BidirectionalFlowEntropyAggregator extends Thread implements ExporterObserver{

	/**
	 * Static counter shared by all instances, used only to number instances in the creation log
	 * message; each constructor call increments it once.
	 */
	private static int instanceId = 1;
	/**
	 * Passed to the ring buffer on every read in run.
	 */
	public static final int THREAD_IDX = 1;
	/**
	 * Number of top-talker elements per distribution requested when each aggregated result is
	 * turned into CSV in calculateEntropies.
	 */
	private static final int ELEMENTS_PER_DISTRIBUTION = 5;
	private static Logger logger = LogManager.getLogger(BidirectionalFlowEntropyAggregator.class);
	private BidirectionalFlowRingBuffer buffer;
	private volatile List<AdvancedProcessingParameters> advancedProcessingParametersListFile;
	private volatile List<InputFileReader> inputFileReaders;
	
	/**
	 * Keyed by traffic class, matched against each flow's tag. Each list holds one aggregator per
	 * configuration in the order of advancedProcessingParametersListFile, so index i on both sides
	 * means the same configuration.
	 */
	private volatile Map<String, List<FlowAggregatorElreRio>> aggregatorsByTrafficClass;
	
    
    /**
     * Equals the number of parsed configurations, which is zero when the JSON could not be read or
     * parsed.
     */
    public final int numOfMasterRadAggregators;
    private volatile boolean run;
    
    /**
     * Long.MIN_VALUE marks that no flow has been seen yet, so the first flow opens an epoch
     * without triggering an entropy calculation.
     */
    private volatile long epochNumber = Long.MIN_VALUE;
	private volatile long aggregationTime = Long.MIN_VALUE;
	private volatile long flowsInEpoch = 0;
	/**
	 * Holds one list per finished epoch; the run thread appends and consumers poll, and the
	 * concurrent queue lets both sides work without the mutex.
	 */
	private volatile ConcurrentLinkedQueue<List<EntropyCalculationResults>> calculationResults;
	
	
	
	/**
	 * Created fair in the constructor, so the lock goes to the longest-waiting thread, which keeps
	 * the busy run loop from starving outside callers.
	 */
	private Lock mutex;
	
	/**
	 * Static, so it is shared by all instances; calculateEntropies sets it back to null after
	 * every calculation, whether it succeeds or fails.
	 */
	private static String resetByFeature = null;
	
	public static void setFeature(String feature) {
		resetByFeature = feature;
	}
	
	public static String getFeature() {		
		return resetByFeature;
	}
	

	
	/**
	 * Builds one InputFileReader only to get the key header needed to parse the JSON, then creates
	 * a fresh reader for every aggregator. If trafficClasses is empty or no configuration was
	 * parsed, the aggregator map stays empty.
	 */
	public BidirectionalFlowEntropyAggregator(BidirectionalFlowRingBuffer buffer, List<String> trafficClasses) throws IOException, ParseException {
		super("BidirectionalFlowEntropyAggregator");
		calculationResults = new ConcurrentLinkedQueue<>();
		this.buffer = buffer;
		aggregatorsByTrafficClass = new HashMap<>();
		
		inputFileReaders = new ArrayList<>();
		
		InputFileReader inputFileReader = new InputFileReader();
		InputFileFormat masterRadInputFileFormat = inputFileReader.getInputFileFormat();
	    
		InputStream resource = this.getClass().getResourceAsStream("/all_in_one.json");
	    Reader advancedProcessingFileReader = new InputStreamReader(resource);
	    try {
	        this.advancedProcessingParametersListFile = AdvancedProcessingParameters
		              .parseAdvancedProcessingParameters(advancedProcessingFileReader, masterRadInputFileFormat.getKeysHeader());
	    }
	    catch (IOException | org.json.simple.parser.ParseException e) {
	        // A read or parse failure leaves an empty configuration list instead of aborting
	        // construction, which yields zero aggregators.
	        this.advancedProcessingParametersListFile = new ArrayList<>();
	        logger.error("", e);
	    }
	    finally {
	        // Closed in finally so the resource stream is released whether parsing succeeded or
	        // not.
	        advancedProcessingFileReader.close();
	    }
	    numOfMasterRadAggregators = this.advancedProcessingParametersListFile.size();
	    // Statistics are sized to the configuration count because calculateEntropies reports each
	    // aggregator's totals by its id, which is the configuration index i.
	    BidirectionalFlowStatistics.getAndInit(numOfMasterRadAggregators);
		if (this.advancedProcessingParametersListFile.size() > 0) {
			for (String trafficClass : trafficClasses) {
				List<FlowAggregatorElreRio> aggregators = new ArrayList<>();
				for (int i = 0; i < this.advancedProcessingParametersListFile.size(); i++) {
					// Each aggregator gets its own reader. The shared list collects them across
					// classes in class order, so 2 classes and 3 configurations give 6 readers,
					// with positions 0 to 2 created for the first class.
					inputFileReader = new InputFileReader();
					masterRadInputFileFormat = inputFileReader.getInputFileFormat();
				    inputFileReaders.add(inputFileReader);
					AggregationParameters aggPar = this.advancedProcessingParametersListFile.get(i).getAggregationParameters();
					FlowAggregatorElreRio flowAggregator = new FlowAggregatorElreRio(i, inputFileReader, aggPar);
					aggregators.add(flowAggregator);
				}
				this.aggregatorsByTrafficClass.put(trafficClass, aggregators);
			}
		}
		
		mutex = new ReentrantLock(true);
		run = true;
		
		// Post-increment logs the current number and then advances it, so the first instance logs
		// 1.
		logger.info("Bidirectional flow entropy aggregator instanceId " + instanceId++ + " created.");
	}
	
	/**
	 * The run loop checks this volatile flag once per iteration, so the thread stops after the
	 * flow it is handling.
	 */
	public void stopAggregationAndEntropyCalculation() {
		run = false;
	}
	
	/**
	 * Returns the oldest queued epoch's results, or null when nothing is queued; poll removes the
	 * list, so each one is handed out only once.
	 */
	public List<EntropyCalculationResults> getExporterCounters(){
		return calculationResults.poll();
	}
	
	
	/**
	 * Called from run when a new epoch starts, with the lock already held by the same thread,
	 * which the reentrant lock allows; it may also be called from outside. Uses epochNumber and
	 * aggregationTime of the epoch being closed and produces one EntropyCalculationResults per
	 * traffic class, in the map's iteration order.
	 */
	public List<EntropyCalculationResults> calculateEntropies() {
		List<EntropyCalculationResults> entropyCalculationResultsByTrafficClasses = new ArrayList<>();
		try {
			mutex.lock();
		
			for (String trafficClass: aggregatorsByTrafficClass.keySet()) {
				List<FlowAggregatorElreRio> aggregators = aggregatorsByTrafficClass.get(trafficClass);
				EntropyCalculationResults entropyCalculationResults = null;
				List<AggregatedData> aggregatedDataList = new ArrayList<>();
				InputFileFormat inputFileFormat = null;
				List<List<String[]>> topTalkersAggregatedDataCsv = new ArrayList<>();
				
				for (FlowAggregatorElreRio aggregator: aggregators) {
					inputFileFormat = aggregator.getInputFileFormat();
					// Aggregates the flows collected since the last reset; aggregatedDataList
					// keeps configuration order so calculate_entropy can pair element i with
					// configuration i.
					AggregatedData aggregatedData = aggregator.aggregateCollectedFlows(epochNumber, aggregationTime);
					BidirectionalFlowStatistics.get().setAggData(aggregator.getId(), aggregator.getAggTot(), aggregator.getAgg2ndTot());
					aggregatedDataList.add(aggregatedData);
					topTalkersAggregatedDataCsv.add(aggregatedData.topTalkersToCsv(ELEMENTS_PER_DISTRIBUTION));
				}
				// inputFileFormat is whatever the last aggregator of this class returned, and
				// stays null when the class has no aggregators.
				ArrayList<AdvancedProcessingData> advancedProcessingData = calculate_entropy(advancedProcessingParametersListFile,
						inputFileFormat, aggregatedDataList);
		
		
		
				for (AdvancedProcessingData apd : advancedProcessingData) {
					Map<String, List<String[]>> entropiesCsv = null;		
									
					if ( Objects.nonNull(apd.getEntropyResults())) {
						entropiesCsv = new HashMap<>();
						List<EntropyResult> ers = apd.getEntropyResults();
						for (EntropyResult er : ers) {
							if (Objects.nonNull(er)) {
								entropiesCsv.put(er.getHeader1Cell(), er.toCsv());
							}	
						};
					}
					else {
						entropiesCsv = new HashMap<>();
						
					}
				}
		
		
		
				// One top-talker list per configuration, limited by that configuration's size and
				// aligned by index with advancedProcessingData for exportAdvancedProcessing.
				ArrayList<ArrayList<AggregatedDataRow>> topTalkersList = new ArrayList<>();
				for (AdvancedProcessingData currData : advancedProcessingData) {
					int topTalkersSize = currData.getTopTalkersSize();
					topTalkersList.add(currData.getAggregatedData().getTopTalkers(topTalkersSize));
				}
		
				entropyCalculationResults = exportAdvancedProcessing(aggregationTime, advancedProcessingData,
						inputFileFormat, topTalkersAggregatedDataCsv, topTalkersList, trafficClass);
			
				
				entropyCalculationResultsByTrafficClasses.add(entropyCalculationResults);
			}
			// Aggregators of every traffic class are cleared only after all classes are
			// calculated. If an IOException occurs, they are cleared and an empty list is
			// returned.
			setFeature(null);
			// Resets the per-epoch flow counter that getEntropyCalculationStructuresSizes reports.
			flowsInEpoch = 0;
			for (String trafficClassId: aggregatorsByTrafficClass.keySet()) {
				List<FlowAggregatorElreRio> aggregatorsElreRio = aggregatorsByTrafficClass.get(trafficClassId);
				for (FlowAggregatorElreRio aggregator: aggregatorsElreRio) {
					aggregator.clearCollectionsAndResetResults();
				}
			}
		}
		catch (IOException e) {
			logger.error("Error calculating entropies", e);
			setFeature(null);
			flowsInEpoch = 0;
			for (String trafficClassId: aggregatorsByTrafficClass.keySet()) {
				for (FlowAggregatorElreRio aggregator: aggregatorsByTrafficClass.get(trafficClassId)) {
					aggregator.clearCollectionsAndResetResults();
				}
			}
			// Returns an empty list rather than null; run still queues it, so a consumer may
			// receive an empty list for the failed epoch.
			return new ArrayList<>();
		}
		finally {
			// Unlocking in finally releases the lock on both the normal and the IOException return
			// path.
			mutex.unlock();
		}
		return entropyCalculationResultsByTrafficClasses;
	}
	
	
	
	
	
	
	/**
	 * Walks the configurations by index and pairs configuration i with aggregatedDataList element
	 * i, so the data list must be at least as long. Entropy type 1 selects Shannon, 2 Rényi and 3
	 * Tsallis; the last two also take the configured alpha values, and any other type is ignored.
	 * Each configuration yields one AdvancedProcessingData carrying its top-talker limit and file
	 * name.
	 */
	public ArrayList<AdvancedProcessingData> calculate_entropy(List<AdvancedProcessingParameters> advancedProcessingParametersList, InputFileFormat inputFileFormat,
            List<AggregatedData> aggregatedDataList) {
        ArrayList<AdvancedProcessingData> advancedProcessingData = new ArrayList<AdvancedProcessingData>();
        AggregatedData result = null;
		for (int i=0; i<advancedProcessingParametersList.size(); i++) {
           AggregationParameters aggPar = advancedProcessingParametersList.get(i).getAggregationParameters();
           ArrayList<EntropyParameters> entPar = advancedProcessingParametersList.get(i).getEntropyParametersList();
           
           result = aggregatedDataList.get(i);
           
           

           ArrayList<EntropyResult> entropyResult = new ArrayList<>();

           for (EntropyParameters params : entPar) {
                switch (params.getEntropyType()) {
                case 1:
                    EntropyCalculator entropyCalculator = new ShannonEntropyCalculator();
                    entropyCalculator.setEntropyNormalised(params.isEntropyNormalised());
                    entropyResult.add(entropyCalculator.calculateEntropy(result));
                    break;
                case 2:
                    entropyCalculator = new RenyiEntropyCalculator(params.getAlphaValues());
                    entropyCalculator.setEntropyNormalised(params.isEntropyNormalised());
                    entropyResult.add(entropyCalculator.calculateEntropy(result));
                    break;
                case 3:
                    entropyCalculator = new TsallisEntropyCalculator(params.getAlphaValues());
                    entropyCalculator.setEntropyNormalised(params.isEntropyNormalised());
                    entropyResult.add(entropyCalculator.calculateEntropy(result));
                    break;
                default:
                    break;
                }
            }
           
          
           AdvancedProcessingData currAdvancedProcessingData = new AdvancedProcessingData(result,
                  				  entropyResult, aggPar.getTopTalkersSize());
           currAdvancedProcessingData.setFileName(aggPar.getFileName());
           advancedProcessingData.add(currAdvancedProcessingData);
           
           // When the aggregated data is null, the entry is still added and the remaining
           // configurations are skipped, so the returned list can be shorter than the
           // configuration list.
           if (result == null) {
        	   break;
           }
        }
        return advancedProcessingData;
    }
	
	
	
	/**
	 * Returns an empty result for the traffic class when every top-talker list is null or empty.
	 * Otherwise it builds two header rows and one flat list of data cells, all grouped per
	 * configuration in index order.
	 */
	private EntropyCalculationResults exportAdvancedProcessing(long aggregationTime, ArrayList<AdvancedProcessingData> advancedData, InputFileFormat inputFileFormat, List<List<String[]>> aggregatedDataList,
            ArrayList<ArrayList<AggregatedDataRow>> topTalkersList, String trafficClass) {

		// Evaluates to true only when topTalkersList is non-null and non-empty; a null or empty
		// list takes the else branch.
		if (!Objects.isNull(topTalkersList) && (!Objects.nonNull(topTalkersList) || !topTalkersList.isEmpty())) {   
			boolean allElementsAreEmpty = true;

			for (ArrayList<AggregatedDataRow> topTalkers : topTalkersList) {
				allElementsAreEmpty = allElementsAreEmpty && (Objects.isNull(topTalkers) ||
						(Objects.nonNull(topTalkers) && topTalkers.isEmpty()));
			}

			if (allElementsAreEmpty) {
				return new EntropyCalculationResults(aggregationTime, trafficClass);
			}
		} else {
			return new EntropyCalculationResults(aggregationTime, trafficClass);
		}

        List<String> headerRow1 = new ArrayList<String>();
        List<String> headerRow2 = new ArrayList<String>();

        // Header row 1 labels every column of a configuration with its trimmed file name; for
        // example, a 20-character name keeps its first 12 characters. Configurations without
        // aggregated data get no columns in either header row.
        for(int i =0; i<advancedData.size(); i++) {
            // file name without its last 8 characters
            String nameNoDetails = advancedData.get(i).getFileName().substring(0,advancedData.get(i).getFileName().length() - 8);
            if(advancedData.get(i).getAggregatedData().getAggregatedData().size() != 0) {  
                // The column count is the length of the empty-row CSV string plus one, so a string
                // of length 4 gives 5 header cells.
                int commaCount = advancedData.get(i).getAggregatedData().getAggregatedData().get(0).getValue().toAdvancedEmptyProcessingCSVString().length();
                for (int j =0; j<commaCount + 1; j++) {
                    headerRow1.add(nameNoDetails);
                }
                for(EntropyResult er : advancedData.get(i).getEntropyResults()) {
                    for (int j =0; j<er.getEntropyHeader().size(); j++) {
                        headerRow1.add(nameNoDetails);
                    }
                }
            }  
        }

        // Uses the same configuration order and the same empty-data skip as header row 1, which
        // keeps the two rows aligned per configuration. The value headers come from the single
        // inputFileFormat passed in, so every configuration shares them.
        for(int i =0; i<advancedData.size(); i++) {
            AggregatedData aggData = advancedData.get(i).getAggregatedData();
            
            
            if(aggData.getAggregatedData().size() != 0) {
                headerRow2.add("epoch");
                headerRow2.add("attacks");
                for (String countByHeader: advancedData.get(i).getAggregatedData().getSecondDegreeHeaders()) {
                	headerRow2.add(countByHeader);
                }
                headerRow2.add("flowCount");
                for (String intSumHeader: inputFileFormat.getIntSumValsHeader()) {
                	headerRow2.add(intSumHeader);
                }
                for (String intMaxHeader: inputFileFormat.getIntMaxValsHeader()) {
                	headerRow2.add(intMaxHeader);
                }
                for (String realSumHeader: inputFileFormat.getRealSumValsHeader()) {
                	headerRow2.add(realSumHeader);
                }
                for (String realMaxHeader: inputFileFormat.getRealMaxValsHeader()) {
                	headerRow2.add(realMaxHeader);
                }

                ArrayList<EntropyResult> entropyResults = advancedData.get(i).getEntropyResults();
                if(entropyResults != null) {
                	for(EntropyResult entropyResult : entropyResults) {
                		if (entropyResult == null) {
                			continue;
                		}
                		for(String entHeader : entropyResult.getEntropyHeader()) {
                			headerRow2.add(entHeader);
                		}
                	}
                }
            }  
        }



        List<String> advancedProcessingRow = new ArrayList<String>();
        
        
        // maxRow is the length of the longest top-talker list, ignoring nulls; for example, lists
        // of sizes 3, 0 and 1 give 3 rows.
        int maxRow = 0;
        for (ArrayList<AggregatedDataRow> currData : topTalkersList) {
        	if (currData == null) {
        	} else {
        		maxRow = (currData.size()>maxRow)?currData.size():maxRow;
        	}
        }
        
        // Rows go one after another into a single flat list with no separators, so the header
        // width is what splits them. For each row index, each configuration adds its own row
        // cells, or empty cells shaped like its first row when its list is shorter. With sizes 3
        // and 1, rows 1 and 2 get padding for the second configuration, and empty lists add no
        // top-talker cells.
        for(int currRowIndex = 0; currRowIndex < maxRow; currRowIndex++) {         
        	for(int i =0; i < topTalkersList.size(); i++) {
            	ArrayList<AggregatedDataRow> currData = topTalkersList.get(i);
                if(currData == null) {
                }
                else {
                	if (currData.size() > currRowIndex) {

                		for(String value : currData.get(currRowIndex).getValue().toAdvancedProcessingCSVList())
                		{
                			advancedProcessingRow.add(value);
                		} 
                	}
                	else if (!currData.isEmpty()) {
                		// pad shorter lists with empty columns
                		for(String value : currData.get(0).getValue().toAdvancedEmptyProcessingCSVList())
                		{
                			advancedProcessingRow.add(value);
                		}
                	}
                	// Entropy cells for this row index come from the same row of each entropy
                	// result and are added only while that result has such a row; shorter entropy
                	// data gets no padding.
                	ArrayList<EntropyResult> entropyResults = advancedData.get(i).getEntropyResults();
                	if (entropyResults != null) {
                		for(EntropyResult entropyResult : entropyResults) {
                			if(entropyResult.getEntropyData().size() > currRowIndex) {
                				Double[] dataRow = entropyResult.getEntropyData().get(currRowIndex);
                				for (Double cell: dataRow) {
                					advancedProcessingRow.add(cell.toString());
                				}
                			}
                		}
                	}   	

                }
        	}
        }   
    	
    	// aggregatedDataList here is the per-configuration top-talker CSV built in
    	// calculateEntropies, passed on unchanged.
    	EntropyCalculationResults results = new EntropyCalculationResults(aggregationTime, aggregatedDataList, headerRow1, headerRow2, advancedProcessingRow, trafficClass);
    	
        return results;
	}
	
	@Override
	public void run() {
	    // Each flow is handled while holding the mutex, so calls from other threads see aggregator
	    // and epoch state only between flows.
	    try {
	    	System.out.println("BidirectionalFlowEntropyAggregator method run");    
	        // When the thread is started, the current thread is this aggregator, so the priority
	        // change applies to the consuming loop.
	        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	        logger.info("Starting MASTER RAD aggregation with priority " + getPriority() + "/" + Thread.MAX_PRIORITY);
	        BidirectionalCFlow flow = null;
	        
	        while (run) {
	            try {
	        	    mutex.lock();
	            	flow = null;
	            	flow = buffer.getFlow(THREAD_IDX);
	            	if (flow != null) {
	            		
	            		// Any change of epoch id, not only an increase, closes the current epoch.
	            		// Entropies are computed before epochNumber and aggregationTime are
	            		// replaced, so the queued results carry the epoch they cover.
	            		if (this.epochNumber != flow.getEpochId()) {
	            			logger.debug("New epoch " + flow.getEpochId() + ";  processed " + this.flowsInEpoch + " flows in epoch " + this.epochNumber);
	            			// Skipped for the first flow, while the sentinel is still set.
	            			if (this.epochNumber > Long.MIN_VALUE) {
	            				List<EntropyCalculationResults> entropyCalculationResults = calculateEntropies();
	            				calculationResults.add(entropyCalculationResults);
	            			}
	            			epochNumber = flow.getEpochId();
	            			aggregationTime = flow.getEpochTime();
	            			flowsInEpoch = 0;
	            		}
	            		
	            		
	            		// The flow that opened a new epoch counts as that epoch's first flow,
	            		// because the counter was just reset to zero.
	            		flowsInEpoch++;
	            		
	            		// A flow tag missing from the map gives null here; the resulting exception
	            		// is caught below and logged, the flow is dropped, and the loop goes on.
	            		List<FlowAggregatorElreRio> aggregators = aggregatorsByTrafficClass.get(flow.getFlowTag());
	            		for (int i=0; i<aggregators.size(); i++) {
	            			InputFileReader masterRadInputFileReader = inputFileReaders.get(i);
	            			// The flow's CSV form is parsed separately for each configuration by
	            			// the reader at the same index, then passed to the aggregator at that
	            			// index under the current epoch.
	            			InputDataRow masterRadInputDataRow = masterRadInputFileReader.readRow(this.epochNumber, flow.getEpochTime(), flow.getMyCSVrepresentation());
	            			FlowAggregatorElreRio masterRadFlowAggregator = aggregators.get(i);
	            			masterRadFlowAggregator.aggregateFlow(this.epochNumber, flow.getEpochTime(), masterRadInputDataRow);
	            		}
	            		
	            	} else {
	            		// A null read is only logged, and the loop reads again while run stays
	            		// true.
	            		logger.warn("BidirectionalFlowEntropyAggregator: procitan tok iz RingBuffer-a je null");
	            	}
	            		
	            } catch (Exception e){
	            	// Catching per flow keeps one failing flow from ending the thread; the lock is
	            	// still released in the finally below.
	            	logger.error("Error aggregating flow " + ((Objects.isNull(flow))?"null":flow.toString())  + " in epoch " + this.epochNumber, e);
	            }
	            finally {
	            	mutex.unlock();
	            }
	        }
	    } catch (Exception e) {
	    	// Covers failures outside the per-flow try, such as the priority change; reaching it
	    	// ends the thread.
	    	logger.error("Error in entropy aggregation", e);
	    } finally {
	        logger.info("Stopped bidirectional flow aggregation");
	    }
	}

	@Override
	public void onExporterPersist(IPAddress ipAddress, Device device) {
		
	}

	@Override
	public void onExporterRemove(Device device) {
		
	}

	/**
	 * Taken under the lock so the flow count reflects a flow boundary; the queue size counts
	 * finished epochs that consumers have not yet polled.
	 */
	public Map<String, String> getEntropyCalculationStructuresSizes() {
		Map<String, String> flowsInEpochSize = new HashMap<>();  
		try {
			mutex.lock();
			flowsInEpochSize.put("flowsInEpoch.size", Long.toString(flowsInEpoch));
			flowsInEpochSize.put("calculationResults.size", Integer.valueOf(calculationResults.size()).toString());
		}
		finally {
			mutex.unlock();
		}
		return flowsInEpochSize;
	}
	
	public boolean calculatedEntropiesQueueIsEmpty() {
		// Reads the queue without the lock, which is enough for the concurrent queue's isEmpty
		// check.
		return calculationResults.isEmpty();
	}
	

}
