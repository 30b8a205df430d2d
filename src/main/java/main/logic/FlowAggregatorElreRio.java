/*
 * Groups flow rows by a key built from chosen header columns, sums each group's values, and turns
 * each group into an output row with probabilities relative to the epoch's overall totals. It runs
 * in two ways. A caller can stream rows through aggregateFlow, close each epoch with
 * aggregateCollectedFlows, then call clearCollectionsAndResetResults. Or aggregateFlows can take a
 * whole file's rows and cut them into time frames itself. Both share the per-key map, the optional
 * map of distinct values per count-by column, and the output list, which processAndReset fills
 * with rows sorted by flow count. When count-by columns exist, updateCounts must run before
 * processAndReset, because it reads the key map that processAndReset empties.
 */
package main.logic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import main.io.InputFileReader;
import main.structures.AggregatedData;
import main.structures.AggregatedDataRow;
import main.structures.AggregationParameters;
import main.structures.BinningInfo;
import main.structures.FeatureKey;
import main.structures.FeatureValue;
import main.structures.InputDataRow;
import main.structures.InputFileData;
import main.structures.InputFileFormat;

import rs.zendenix.icmynet.flow.performance.BidirectionalFlowStatistics;

public class FlowAggregatorElreRio {

    /**
     * Shared by every instance and raised once per construction, so count holds each instance's
     * creation order, starting at 0.
     */
    private static int objectCount = 0;


    /**
     * Upper bound on distinct keys within one batch frame; reaching it triggers pruneInsignificant
     * before a new key is added.
     */
    private int mapSizeCap;
    /**
     * Number of highest-count keys that pruneInsignificant keeps.
     */
    private int significantCutoff;
    /**
     * Compared directly with row timestamps, so it uses the same unit as getTimestamp.
     */
    private int timeFrame;
    private final int count = objectCount++;
    private boolean onlyCutoffProcessed;
    private HashMap<FeatureKey, FeatureValue> aggregatedFlows = new HashMap<>();
    /**
     * For each key, one set per count-by column, in ascending column-index order, holding the
     * distinct values seen in that column.
     */
    private HashMap<FeatureKey, ArrayList<HashSet<String>>> secondDegreeCounts = new HashMap<>();
    /**
     * Rows of every flushed epoch are appended here; only resetResults or initCollections empties
     * it.
     */
    private ArrayList<AggregatedDataRow> outputDataList = new ArrayList<>();
    private boolean bidirectionalOnly;
    private boolean compactEpochs;
    /**
     * One entry per flushed epoch, holding its number of distinct keys; initCollections empties
     * it, clearCollectionsAndResetResults does not.
     */
    private ArrayList<Integer> keysPerEpoch = new ArrayList<>();
    private InputFileReader inputFileReader;
    private AggregationParameters aggregationParameters;
    /**
     * Streaming-mode running total of all rows since the last clear, used as the reference for
     * each row's probabilities.
     */
    private FeatureValue accumulatedValues = null;
    ArrayList<String> keyHeaders = new ArrayList<>();
    /**
     * The TreeSet keeps indices ascending and merges repeated names, so key order follows the
     * header, not the parameter list.
     */
    TreeSet<Integer> aggByParamsIndex = new TreeSet<>();
    TreeSet<Integer> countByParamsIndex = new TreeSet<>();
    int aggregationDegree;
    final int id;

    /**
     * Epoch of the latest streamed row; batch mode uses a local variable of the same name instead.
     */
    long currEpoch=1;
    /**
     * Rows seen since the last clear, null rows included, reported to the shared statistics object
     * under this instance's id after each increment.
     */
    private volatile long flowsInEpoch=0;

    /**
     * These stay at the sentinel until the first aggregateCollectedFlows call sets them.
     */
    private long aggTot = Integer.MIN_VALUE;
    private long agg2ndTot = Integer.MIN_VALUE;

    /**
     * Resolves the aggregate-by and count-by names to column indices of the reader's key header
     * and picks first or second degree by whether any count-by column exists; a name missing from
     * the header aborts construction with IOException.
     */
    public FlowAggregatorElreRio(int id, InputFileReader inputFileReader, AggregationParameters aggregationParameters) throws IOException {
        this.id=id;

        // fall back to default sizes when the cap is smaller than the cutoff
        if(aggregationParameters.getMaxUniqueElements()<aggregationParameters.getMapCutoffSize()){
            // Example: a maximum of 50 with a cutoff of 200 becomes 1000 and 100, while 5000 and
            // 500 are kept as given; equal values are also kept.
            mapSizeCap=1000;
            significantCutoff = 100;
        }else{
            mapSizeCap = aggregationParameters.getMaxUniqueElements();
            significantCutoff = aggregationParameters.getMapCutoffSize();
        }
        // The batch frames of aggregateFlows; a non-positive duration falls back to 60, as in
        // FlowAggregator.
        timeFrame = aggregationParameters.getEpochDuration() > 0 ? aggregationParameters.getEpochDuration() : 60;

        onlyCutoffProcessed = true;

        bidirectionalOnly = false; //by default
        compactEpochs = false; //by default

        this.inputFileReader = inputFileReader;
        this.aggregationParameters = aggregationParameters;

        //initialize aggregation params
        keyHeaders = this.inputFileReader.getInputFileFormat().getKeysHeader();
        aggByParamsIndex = new TreeSet<>();
        for (String aggByParam : aggregationParameters.getAggregateByList()) {
            if (keyHeaders.contains(aggByParam)) {
                // indexOf yields the first matching column if the header repeats a name.
                aggByParamsIndex.add(keyHeaders.indexOf(aggByParam));
            } else {
                throw new IOException("One of agg params doesnt exist (misspelled?): " + aggByParam);
            }
        }

        //initialize count by params
        countByParamsIndex = new TreeSet<>();
        for (String countByParam : aggregationParameters.getCountByList()) {
            if (keyHeaders.contains(countByParam)) {
                countByParamsIndex.add(keyHeaders.indexOf(countByParam));
            } else {
                throw new IOException("One of count-by params doesnt exist (misspelled?): " + countByParam);
            }
        }

        //determine aggregation degree
        aggregationDegree = (countByParamsIndex.size() == 0) ? AggregatedData.AGGREGATION_DEGREE_FIRST : AggregatedData.AGGREGATION_DEGREE_SECOND;
    }


    public int getId() {
        return id;
    }

    public InputFileFormat getInputFileFormat() {
        return this.inputFileReader.getInputFileFormat();
    }

    public boolean isOnlyCutoffProcessed() {
        return onlyCutoffProcessed;
    }

    public void setOnlyCutoffProcessed(boolean onlyCutoffProcessed) {
        this.onlyCutoffProcessed = onlyCutoffProcessed;
    }

    public void setBidirectionalOnly(boolean bidirectionalOnly) {
        this.bidirectionalOnly = bidirectionalOnly;
    }

    public void setCompactEpochs(boolean compactEpochs) {
        this.compactEpochs = compactEpochs;
    }

    /**
     * Gives batch mode fresh containers, so rows and key counts from earlier calls do not carry
     * into its result.
     */
    private void initCollections() {
        aggregatedFlows = new HashMap<>();
        secondDegreeCounts = new HashMap<>();
        outputDataList = new ArrayList<>();
        keysPerEpoch= new ArrayList<>();
    }

    /**
     * Streams one row into the current epoch, adding it to the epoch total, to its key group and,
     * in second degree, to the key's distinct-value sets. epochNumber only tags newly created
     * values; closing the epoch is up to the caller. Unlike batch mode, no size cap prunes keys
     * here.
     */
    public void aggregateFlow (long epochNumber, long timestamp, InputDataRow inputDataRow) throws IOException{
        // Counting runs before the null check, so null rows still raise flowsInEpoch.
        flowsInEpoch++;
        BidirectionalFlowStatistics.get().addAggregatedFlow(this.id,flowsInEpoch);
        currEpoch = epochNumber;
        if(Objects.isNull(inputDataRow)|| Objects.isNull(aggByParamsIndex))return;
        try{
            //filter out non bidirectional flows
            if (bidirectionalOnly && !inputDataRow.isBidirectionalFlow()) return;
            FeatureKey currKey = FeatureKey.generateFeatureKey(inputDataRow, aggByParamsIndex);
            // The first row since the last clear creates the total with its own epoch and
            // timestamp; later rows are added into it.
            if(accumulatedValues==null){
                accumulatedValues= new FeatureValue(currEpoch, timestamp, inputDataRow);
            }else{
                accumulatedValues.updateValues(inputDataRow);
            }

            if (aggregatedFlows.containsKey(currKey)) {
                aggregatedFlows.get(currKey).updateValues(inputDataRow);
            } else {
                aggregatedFlows.put(currKey, new FeatureValue(currEpoch, timestamp, inputDataRow));
            }

            if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) {
                // Sets are positional: set c belongs to the c-th count-by index in ascending
                // order, the same order used when the list was created.
                ArrayList<HashSet<String>> currEntriesList = secondDegreeCounts.getOrDefault(currKey, null);
                if (currEntriesList == null) {
                    currEntriesList = new ArrayList<>();
                    for (Integer countByIndex : countByParamsIndex) {
                        HashSet<String> currEntries = new HashSet<>();
                        currEntries.add(inputDataRow.getKey(countByIndex));
                        currEntriesList.add(currEntries);
                    }
                    secondDegreeCounts.put(currKey, currEntriesList);
                } else {
                    int c = 0;
                    for (Integer countByIndex : countByParamsIndex) {
                        currEntriesList.get(c++).add(inputDataRow.getKey(countByIndex));
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Closes a streamed epoch. aggTot is the number of keys, and agg2ndTot sums list sizes,
     * meaning keys times count-by columns rather than distinct values: 3 keys with 2 count-by
     * columns give 6.
     */
    public AggregatedData aggregateCollectedFlows(long epochNumber, long frameStart) throws IOException{
        currEpoch = epochNumber;
        aggTot = aggregatedFlows.size();
        int aggSecTmp = 0;
        for(FeatureKey key: secondDegreeCounts.keySet()){
            aggSecTmp += secondDegreeCounts.get(key).size();
        }
        agg2ndTot = aggSecTmp;
        // With no rows, the call still returns, wrapping whatever rows earlier epochs left in the
        // output list.
        if (aggregatedFlows.size() > 0) {
            ArrayList<Integer> secondDegCountTotal = null;
            if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) {
                // Must run before processAndReset, which clears the key map that updateCounts
                // looks keys up in.
                secondDegCountTotal = updateCounts();
            }
            processAndReset(accumulatedValues, secondDegCountTotal);
        }

        AggregatedData returnValue = new AggregatedData(outputDataList, inputFileReader.getInputFileFormat(), aggByParamsIndex,
                aggregationDegree, countByParamsIndex, keysPerEpoch);
        return returnValue;

    }


    /**
     * Resets state between streamed epochs: it drops the epoch total, key map, distinct sets and
     * row counter, and empties the output list.
     */
    public void clearCollectionsAndResetResults() {
        clearCollections();
        resetResults();
    }

    private void clearCollections() {
        accumulatedValues=null;
        aggregatedFlows.clear();
        secondDegreeCounts.clear();
        flowsInEpoch=0;
    }

    private void resetResults() {
        outputDataList.clear();
    }


    /**
     * Resolves names against the given data's own header instead of the reader's, then runs the
     * batch path without binning; these locals shadow the fields set in the constructor.
     */
    public AggregatedData aggregateFlows(AggregationParameters aggregationParameters, InputFileData inputData) throws IOException {
        ArrayList<String> keyHeaders = inputData.getInputFileFormat().getKeysHeader();
        TreeSet<Integer> aggByParamsIndex = new TreeSet<>();
        for (String aggByParam : aggregationParameters.getAggregateByList()) {
            if (keyHeaders.contains(aggByParam)) {
                aggByParamsIndex.add(keyHeaders.indexOf(aggByParam));
            } else {
                throw new IOException("One of agg params doesnt exist (misspelled?): " + aggByParam);
            }
        }
        TreeSet<Integer> countByParamsIndex = new TreeSet<>();
        for (String countByParam : aggregationParameters.getCountByList()) {
            if (keyHeaders.contains(countByParam)) {
                countByParamsIndex.add(keyHeaders.indexOf(countByParam));
            } else {
                throw new IOException("One of count-by params doesnt exist (misspelled?): " + countByParam);
            }
        }
        int aggregationDegree = (countByParamsIndex.size() == 0) ? AggregatedData.AGGREGATION_DEGREE_FIRST : AggregatedData.AGGREGATION_DEGREE_SECOND;

        return aggregateFlows(aggByParamsIndex, inputData, aggregationDegree, countByParamsIndex, null);
    }


    /**
     * Splits rows into frames of timeFrame length, starting at the first row's timestamp, and
     * flushes each frame through processAndReset, so one call yields rows for many epochs. It
     * returns null when there are no rows or no key columns.
     */
    public AggregatedData aggregateFlows(TreeSet<Integer> aggParameters, InputFileData inputData, int aggregationDegree,
                                         TreeSet<Integer> secondDegIndex, BinningInfo binningInfo) throws IOException {

        if (inputData.getInputDataList().size() == 0 ||
                aggParameters == null)
            return null;

        initCollections();

        try {
            ArrayList<InputDataRow> inputDataList = inputData.getInputDataList();
            // The first row fixes the start even if bidirectionalOnly later skips it.
            long frameStart = inputDataList.get(0).getTimestamp();
            long currEpoch = 1;
            FeatureValue accumulatedValues = null;

            for (InputDataRow entry : inputDataList) {
                //filter out non bidirectional flows
                if (bidirectionalOnly && !entry.isBidirectionalFlow()) continue;
                long currTimestamp = entry.getTimestamp();
                FeatureKey currKey = FeatureKey.generateFeatureKey(entry, aggParameters, binningInfo);
                // Rows earlier than frameStart also pass this test, so out-of-order rows join the
                // current frame.
                if (currTimestamp < frameStart + timeFrame) {
                    if(accumulatedValues==null){
                        accumulatedValues= new FeatureValue(currEpoch, frameStart, entry);
                    }else{
                        accumulatedValues.updateValues(entry);
                    }
                    if (aggregatedFlows.containsKey(currKey)) {
                        aggregatedFlows.get(currKey).updateValues(entry);
                    } else {
                        //if cutoff reached, remove insignificant key(s)
                        if (aggregatedFlows.size() >= mapSizeCap) pruneInsignificant();
                        aggregatedFlows.put(currKey, new FeatureValue(currEpoch, frameStart, entry));
                    }
                    if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) {
                        ArrayList<HashSet<String>> currEntriesList = secondDegreeCounts.getOrDefault(currKey, null);
                        if (currEntriesList == null) {
                            currEntriesList = new ArrayList<>();
                            for (Integer countByIndex : secondDegIndex) {
                                HashSet<String> currEntries = new HashSet<>();
                                currEntries.add(entry.getKey(countByIndex));
                                currEntriesList.add(currEntries);
                            }
                            secondDegreeCounts.put(currKey, currEntriesList);
                        } else {
                            int c = 0;
                            for (Integer countByIndex : secondDegIndex) {
                                currEntriesList.get(c++).add(entry.getKey(countByIndex));
                            }
                        }
                    }
                } else {
                    // A row past the frame end closes the frame, and its totals, sorting and
                    // output happen before the frame moves on.
                    ArrayList<Integer> secondDegCountSum = null;
                    if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) {
                        secondDegCountSum = updateCounts();
                    }
                    processAndReset(accumulatedValues, secondDegCountSum);
                    //advance to the frame of the current entry
                    if (compactEpochs) {
                        // Example: with frameStart 0, timeFrame 60 and timestamp 150, the loop
                        // steps to 60, then 120, and stops, so the epoch grows by 2; skipped empty
                        // frames still use up epoch numbers.
                        do {
                            frameStart += timeFrame;
                            currEpoch++;
                        } while (currTimestamp >= frameStart + timeFrame);
                    } else {
                        // Without compaction, the new frame starts exactly at this row, so frame
                        // bounds follow the data rather than a fixed grid.
                        frameStart = currTimestamp;
                        currEpoch++;
                    }
                    // The flush emptied the key map and distinct sets, so this row seeds the new
                    // frame directly.
                    accumulatedValues= new FeatureValue(currEpoch, frameStart, entry);
                    aggregatedFlows.put(currKey, new FeatureValue(currEpoch, frameStart, entry));
                    if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) {
                        ArrayList<HashSet<String>> currEntriesList = new ArrayList<>();
                        for (Integer countByIndex : secondDegIndex) {
                            HashSet<String> currEntries = new HashSet<>();
                            currEntries.add(entry.getKey(countByIndex));
                            currEntriesList.add(currEntries);
                        }
                        secondDegreeCounts.put(currKey, currEntriesList);
                    }
                }
            }
            // Flushes the last frame, which the loop never closes by itself.
            if (aggregatedFlows.size() > 0) {
                ArrayList<Integer> secondDegCountSum = null;
                if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) {
                    secondDegCountSum = updateCounts();
                }
                processAndReset(accumulatedValues, secondDegCountSum);
            }
        } catch (Exception e) {
            // Any failure aborts the whole batch instead of skipping the row, unlike the streaming
            // path.
            throw new IOException("Batch aggregation failed", e);
        }
        return new AggregatedData(outputDataList, inputData.getInputFileFormat(), aggParameters, aggregationDegree,
                secondDegIndex, keysPerEpoch);
    }

    /**
     * Keeps the significantCutoff keys with the highest flow counts and drops the rest along with
     * their sums; since the sort is stable, ties fall in HashMap iteration order.
     */
    private void pruneInsignificant() {
        ArrayList<AggregatedDataRow> sortedFlows = new ArrayList<>();
        for (Map.Entry<FeatureKey, FeatureValue> entry : aggregatedFlows.entrySet()) {
            AggregatedDataRow currPair = new AggregatedDataRow(entry.getKey(), entry.getValue());
            sortedFlows.add(currPair);
        }
        aggregatedFlows.clear();
        sortedFlows.sort(Comparator.comparingInt(o -> -o.getValue().getFlowCount()));
        for (AggregatedDataRow pair : sortedFlows) {
            if (aggregatedFlows.size() >= significantCutoff)
                break;
            aggregatedFlows.put(pair.getKey(), pair.getValue());
        }
    }

    /**
     * Emits one epoch: it fills the total's maxima, records the key count, and moves every group
     * into the output list with its probabilities, leaving the key map empty.
     */
    private void processAndReset(FeatureValue accumulatedValues, ArrayList<Integer> secondDegTotalCount) {

        // Must run while the key map still holds the epoch's groups, since it is cleared below.
        updateMaxValuesAccumulator(accumulatedValues);

        keysPerEpoch.add(aggregatedFlows.size());

        ArrayList<AggregatedDataRow> sortedFlows = new ArrayList<>();
        for (Map.Entry<FeatureKey, FeatureValue> entry : aggregatedFlows.entrySet()) {
            AggregatedDataRow currPair = new AggregatedDataRow(entry.getKey(), entry.getValue());
            sortedFlows.add(currPair);
        }
        aggregatedFlows.clear();
        // Highest flow count first.
        sortedFlows.sort(Comparator.comparingInt(o -> -o.getValue().getFlowCount())

        );
        for (AggregatedDataRow aggDataRow : sortedFlows) {
            // Probabilities are taken against the epoch total, which now carries the summed maxima
            // from updateMaxValuesAccumulator.
            aggDataRow.calculateProbabilities(accumulatedValues);
            if (secondDegTotalCount != null) {
                aggDataRow.calculateSecondDegreeProbability(secondDegTotalCount);
            }
            outputDataList.add(aggDataRow);
        }
    }

    /**
     * Turns each key's distinct sets into per-column counts stored on its group and returns the
     * per-column sums over all keys still in the key map.
     */
    private ArrayList<Integer> updateCounts() {
        // The length is the number of count-by columns, taken from the first key's list or, when
        // no key exists, from the constructor's count-by set.
        int[] totalCounts = new int[secondDegreeCounts.isEmpty() ? countByParamsIndex.size()
                : secondDegreeCounts.values().iterator().next().size()];
        for (int i = 0; i < totalCounts.length; i++) {
            totalCounts[i] = 0;
        }
        for (Map.Entry<FeatureKey, ArrayList<HashSet<String>>> entry : secondDegreeCounts.entrySet()) {
            FeatureValue currValue = aggregatedFlows.getOrDefault(entry.getKey(), null);
            // Example: key A with sets {x,y},{p} and key B with {x},{p,q} get [2,1] and [1,2], for
            // totals of [3,3]; x counts once per key that saw it.
            ArrayList<Integer> currCounts = new ArrayList<>();
            if (currValue != null) {
                for (HashSet<String> currSetElement : entry.getValue()) {
                    currCounts.add(currSetElement.size());
                }
                currValue.setSecondDegreeCounts(currCounts);
            }
            for (int i = 0; i < currCounts.size(); i++) {
                totalCounts[i] += currCounts.get(i);
            }
        }
        // Clearing here starts the next frame's sets empty.
        secondDegreeCounts.clear();

        ArrayList<Integer> resultList = new ArrayList<>();
        if(Objects.nonNull(totalCounts)&&totalCounts.length>0){
            for (int i = 0; i < totalCounts.length; i++) {
                resultList.add(totalCounts[i]);
            }
        }
        return resultList;
    }

    /**
     * Sums each group's int and real max lists element-wise, using a copy of the first group's
     * lists as the base: [5,2] and [3,4] give [8,6]. With no groups, both lists stay null and are
     * passed on as null.
     */
    private void updateMaxValuesAccumulator(FeatureValue accumulatedValues) {
        ArrayList<Long> maxIntList = null;
        ArrayList<Double> maxRealList = null;
        for (Map.Entry<FeatureKey, FeatureValue> entry : aggregatedFlows.entrySet()) {
            FeatureValue currValue = entry.getValue();
            if (maxIntList == null) {
                maxIntList = new ArrayList<>(currValue.getIntMaxValues());
            } else {
                for (int i = 0; i < currValue.getIntMaxValues().size(); i++) {
                    maxIntList.set(i, maxIntList.get(i) + currValue.getIntMaxValues().get(i));
                }
            }
            if (maxRealList == null) {
                maxRealList = new ArrayList<>(currValue.getRealMaxValues());
            } else {
                for (int i = 0; i < currValue.getRealMaxValues().size(); i++) {
                    maxRealList.set(i, maxRealList.get(i) + currValue.getRealMaxValues().get(i));
                }
            }
        }
        if (accumulatedValues != null) {
            accumulatedValues.updateMaximumValues(maxIntList, maxRealList);
        }
    }

    public int getAggregationDegree() {
        return aggregationDegree;
    }

    /**
     * Set by the last aggregateCollectedFlows call; both getters return Integer.MIN_VALUE before
     * that call.
     */
    public long getAggTot() {
        return aggTot;
    }

    public long getAgg2ndTot() {
        return agg2ndTot;
    }


}
