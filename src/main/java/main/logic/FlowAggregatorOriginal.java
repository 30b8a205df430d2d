package main.logic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import main.structures.AggregatedData;
import main.structures.AggregatedDataRow;
import main.structures.AggregationParameters;
import main.structures.BinningInfo;
import main.structures.FeatureKey;
import main.structures.FeatureValue;
import main.structures.InputDataRow;
import main.structures.InputFileData;
import main.structures.InputFileFormat;

/**
 * Groups rows into time epochs of timeFrame seconds and aggregates them per FeatureKey. Each epoch
 * holds at most mapSizeCap keys, and pruning cuts the map back to the significantCutoff keys with
 * the highest flow counts.
 */
public class FlowAggregatorOriginal {
    private int mapSizeCap;
    private int significantCutoff;
    private int timeFrame; //epoch length
    private boolean onlyCutoffProcessed;
    private HashMap<FeatureKey, FeatureValue> topFlows;
    private HashMap<FeatureKey, ArrayList<HashSet<String>>> secondDegreeCounts;  //temporary map to note count-by values for every FeatureKey
    private ArrayList<AggregatedDataRow> outputDataList;
    private boolean bidirectionalOnly;
    private boolean compactEpochs;
    private FilterMatrix filterMatrix;
    private ArrayList<Integer> keysPerEpoch;

    FeatureValue accumulatedValues = null;

    long frameStart, currEpoch;
    ArrayList<String> keyHeaders;
    int aggregationDegree = 1;
    TreeSet<Integer> countByParamsIndex = new TreeSet<>();
    TreeSet<Integer> aggByParamsIndex = new TreeSet<>();

    /**
     * Uses the default cap 1000, cutoff 100 and epoch length 60. Header names become column
     * indexes held in TreeSets, so duplicates collapse and indexes iterate in column order, not
     * list order.
     */
    public FlowAggregatorOriginal(InputFileFormat inputFileFormat, AggregationParameters aggregationParameters) throws IOException {
        this.mapSizeCap = 1000;
        this.significantCutoff = 100;
        this.timeFrame = 60;
        this.onlyCutoffProcessed = true;
        this.bidirectionalOnly = false;
        this.compactEpochs = false;
        keyHeaders = inputFileFormat.getKeysHeader();

        for (String aggByParam : aggregationParameters.getAggregateByList()) {
            if(keyHeaders.contains(aggByParam)) {
                aggByParamsIndex.add(keyHeaders.indexOf(aggByParam));
            }
            else
            {
                throw new IOException("One of agg params doesnt exist (misspelled?): " + aggByParam);
            }
        }
            for (String countByParam : aggregationParameters.getCountByList()) {
                if(keyHeaders.contains(countByParam)) {
                    countByParamsIndex.add(keyHeaders.indexOf(countByParam));
                }
                else
                {
                    throw new IOException("One of count-by params doesnt exist (misspelled?): " + countByParam);
                }
            }

        // Any count-by column switches on second degree aggregation, which counts distinct
        // count-by values per key.
        aggregationDegree = countByParamsIndex.size() == 0 ? AggregatedData.AGGREGATION_DEGREE_FIRST : AggregatedData.AGGREGATION_DEGREE_SECOND;


    }

    /**
     * If the cap is below the cutoff, both values revert to the defaults together, so the cap can
     * never be smaller than the cutoff.
     */
    public FlowAggregatorOriginal(int mapSizeCap, int significantCutoff, int timeFrame) {
        if (mapSizeCap < significantCutoff) {
            this.mapSizeCap = 1000;
            this.significantCutoff = 100;
        } else {
            this.mapSizeCap = mapSizeCap;
            this.significantCutoff = significantCutoff;
        }
        if (timeFrame > 0) {
            this.timeFrame = timeFrame;
        } else {
            this.timeFrame = 60;
        }
        this.onlyCutoffProcessed = true;
        this.bidirectionalOnly = false;
        this.compactEpochs = false;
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

    public void setFilterMatrix(FilterMatrix filterMatrix) {
        this.filterMatrix = filterMatrix;
    }


    public void setCompactEpochs(boolean compactEpochs) {
        this.compactEpochs = compactEpochs;
    }

    private void initCollections()
    {
        topFlows = new HashMap<>();
        secondDegreeCounts = new HashMap<>();
        outputDataList = new ArrayList<>();
        keysPerEpoch = new ArrayList<>();
    }
    /**
     * Resolves names against the header of this input. The count-by set and degree built here are
     * locals, so the fields of the same name keep their old values, while the aggByParamsIndex
     * field is replaced.
     */
    public AggregatedData aggregateFlows(AggregationParameters aggregationParameters, InputFileData inputData) throws IOException {
        keyHeaders = inputData.getInputFileFormat().getKeysHeader();
        aggByParamsIndex = new TreeSet<>();
        for (String aggByParam : aggregationParameters.getAggregateByList()) {
            if(keyHeaders.contains(aggByParam)) {
                aggByParamsIndex.add(keyHeaders.indexOf(aggByParam));
            }
            else
            {
                throw new IOException("One of agg params doesnt exist (misspelled?): " + aggByParam);
            }
        }
        TreeSet<Integer> countByParamsIndex = new TreeSet<>();
        for (String countByParam : aggregationParameters.getCountByList()) {
            if(keyHeaders.contains(countByParam)) {
                countByParamsIndex.add(keyHeaders.indexOf(countByParam));
            }
            else
            {
                throw new IOException("One of count-by params doesnt exist (misspelled?): " + countByParam);
            }
        }

        int aggregationDegree = countByParamsIndex.size() == 0 ? AggregatedData.AGGREGATION_DEGREE_FIRST : AggregatedData.AGGREGATION_DEGREE_SECOND;
        return aggregateFlows(aggByParamsIndex, inputData, aggregationDegree, countByParamsIndex, null);
    }

    /**
     * Returns null for empty input or null aggParameters. Any exception during aggregation fails
     * the call, so a partial result is never returned as a whole one.
     */
    public AggregatedData aggregateFlows(TreeSet<Integer> aggParameters, InputFileData inputData, int aggregationDegree, TreeSet<Integer> secondDegIndex, BinningInfo binningInfo) throws IOException {

        if (inputData.getInputDataList().size() != 0 && aggParameters != null) {

            initCollections();
            accumulatedValues = null;
            ArrayList<Integer> secondDegCountSum;

            try {
                ArrayList<InputDataRow> inputDataList = inputData.getInputDataList();
                // The first row's timestamp opens epoch 1. A later row with an earlier timestamp
                // still satisfies the in-frame check, so it lands in the current epoch.
                frameStart = inputDataList.get(0).getTimestamp(); //start timestamp of current epoch
                currEpoch = 1L;

                // Rows only trigger processing of an epoch when a later row falls outside it, so
                // the last epoch is flushed below.
                accumulatedValues = aggregateInputDataList(aggParameters, aggregationDegree, secondDegIndex, binningInfo, inputDataList);

                // Nothing is flushed when every row was filtered out.
                if(topFlows.size() > 0) {  //dont process empty epochs
                    secondDegCountSum = null;
                    if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) {  // if 2nd degree aggregation - update second degree (stored here temporarily) based counts in FeatureValue items in topFlows to calculate probabilities
                        secondDegCountSum = updateCounts();
                    }
                    processAndReset(accumulatedValues, secondDegCountSum);
                }
            } catch (Exception e) {
                throw new IOException("Batch aggregation failed", e);
            }
        } else {


            return null;
        }
        return new AggregatedData(outputDataList, inputData.getInputFileFormat(), aggParameters, aggregationDegree, secondDegIndex, keysPerEpoch);
    }

    private FeatureValue aggregateInputDataList(TreeSet<Integer> aggParameters, int aggregationDegree, TreeSet<Integer> secondDegIndex, BinningInfo binningInfo, ArrayList<InputDataRow> inputDataList) {
        for (InputDataRow entry : inputDataList) {
            // Skipped rows neither advance epochs nor count towards epoch totals.
            if(bidirectionalOnly && !entry.isBidirectionalFlow())
            {
                continue;
            }
            if(filterMatrix != null && filterMatrix.isActive()) { //filter active and does not satisfy given rules
                if (!filterMatrix.satisfiesFilters(entry.getKeys()))
                    continue;
            }
            aggregateInputDataRow(aggParameters, aggregationDegree, secondDegIndex, binningInfo, entry);

        }
        return accumulatedValues;
    }

    /**
     * Folds one row into the current epoch, or closes that epoch first when the row is past its
     * end. With frameStart 1000 and timeFrame 60, timestamps up to 1059 stay in the epoch and 1060
     * opens the next. Returns the row's key.
     */
    public FeatureKey aggregateInputDataRow(TreeSet<Integer> aggParameters, int aggregationDegree, TreeSet<Integer> secondDegIndex, BinningInfo binningInfo, InputDataRow entry)
    {
        FeatureKey currKey;
        long currTimestamp = entry.getTimestamp();
        ArrayList<Integer> secondDegCountSum;
        currKey = FeatureKey.generateFeatureKey(entry, aggParameters, binningInfo);


        // Epoch totals are updated before any pruning, so they include rows of keys that are later
        // pruned.
        if (currTimestamp < frameStart + timeFrame) { //epoch timeframe not exceeded by current flow
            if (accumulatedValues ==null) {
                accumulatedValues = new FeatureValue(currEpoch, frameStart, entry);
            } else {
                accumulatedValues.updateValues(entry);
            }

            if (topFlows.containsKey(currKey)) {  //key already in map - just update
                topFlows.get(currKey).updateValues(entry);

            } else {
                // Pruning runs only when a new key arrives at a full map. A pruned key that
                // reappears starts again from a fresh count.
                if (topFlows.size() >= mapSizeCap) { //if map is too full - cutoff insignificant keys and keep 'significantCutoff' most significant keys to save memory
                    pruneInsignificant(); //get rid of less significant flows to make space for the incoming key
                }
                //put new key
                topFlows.put(currKey, new FeatureValue(currEpoch, frameStart, entry));
            }
            if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) { //if second aggregation - note the count-by values of the current key
                // Holds one set per count-by column, in secondDegIndex order, each with the
                // distinct values seen for this key. Entries are not removed on pruning.
                ArrayList<HashSet<String>> currEntriesList = secondDegreeCounts.getOrDefault(currKey, null);
                if (currEntriesList == null) {
                    currEntriesList = new ArrayList<>();
                    for (Integer countByIndex : secondDegIndex) {
                        HashSet<String> currEntries = new HashSet<>();
                        currEntries.add(entry.getKeys().get(countByIndex));
                        currEntriesList.add(currEntries);
                    }
                    secondDegreeCounts.put(currKey, currEntriesList);  //store the distinct elements only for the secondDegIndex values - dont need to maintain the output key
                }
                else {
                    int c = 0;
                    for (Integer countByIndex : secondDegIndex) {
                        // c follows the same iteration order used when the list was created, so
                        // each set stays paired with its column.
                        currEntriesList.get(c++).add(entry.getKeys().get(countByIndex));  //update HashSet only for secondDegIndex values
                    }

                }
            }

        } else { //time exceeded - start new epoch

            //process the finished epoch
            secondDegCountSum = null;
            // The finished epoch must be processed before frameStart moves, because the current
            // row belongs to the new epoch.
            if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND && topFlows.size() > 0) {  // if 2nd degree aggregation - update second degree (stored here temporarily) based counts in FeatureValue items in topFlows to calculate probabilities
                secondDegCountSum = updateCounts();
            }
            if (topFlows.size() > 0)  //dont process empty epochs
                processAndReset(accumulatedValues, secondDegCountSum);

            if (compactEpochs) { //if compact epochs, advance by whole epoch lengths
                // With frameStart 1000, timeFrame 60 and a row at 1250, four steps end at
                // frameStart 1240 and the epoch number grows by 4, counting the skipped empty
                // epochs. Without compact epochs, frameStart becomes 1250 and the epoch number
                // grows by 1.
                do {
                    frameStart += timeFrame;
                    currEpoch += 1;
                }
                while (currTimestamp >= frameStart + timeFrame);  //until the current timestamp falls into the epoch
            } else { //frame start next timestamp
                frameStart = currTimestamp;
                currEpoch += 1;
            }
            accumulatedValues = new FeatureValue(currEpoch, frameStart, entry);
            // topFlows was cleared by processAndReset, so this key is the only one in the new
            // epoch.
            topFlows.put(currKey, new FeatureValue(currEpoch, frameStart, entry));
            if (aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) { //if second aggregation - add only the values for fields to adjust
                ArrayList<HashSet<String>> currEntriesList = new ArrayList<>();
                for (Integer countByIndex : secondDegIndex) {
                    HashSet<String> currEntries = new HashSet<>();
                    currEntries.add(entry.getKeys().get(countByIndex));
                    currEntriesList.add(currEntries);
                }
                secondDegreeCounts.put(currKey, currEntriesList);
            }


        }
        return currKey;
    }

    /**
     * Keeps the significantCutoff keys with the highest flow counts. The order among equal counts
     * comes from HashMap iteration.
     */
    private void pruneInsignificant() {
        ArrayList<AggregatedDataRow> sortedFlows = new ArrayList<>();
        for (Map.Entry<FeatureKey, FeatureValue> entry : topFlows.entrySet()) {  //clear hashmap key-value pairs to new list AggregatedDataRow for calculations and sorting
            AggregatedDataRow currPair = new AggregatedDataRow(entry.getKey(), entry.getValue());
            sortedFlows.add(currPair);
        }
        topFlows.clear();  //then repopulate with most significant flows
        sortedFlows.sort(Comparator.comparingInt(o1 -> -o1.getValue().getFlowCount()));  //descending order by flow count
        for (AggregatedDataRow pair : sortedFlows) {
            if (topFlows.size() >= significantCutoff)
                break;
            topFlows.put(pair.getKey(), pair.getValue());


        }
    }

    /**
     * Epoch totals are built from topFlows, so this must run before topFlows is cleared. Keys
     * beyond the cutoff are dropped without output when onlyCutoffProcessed is set.
     */
    private void processAndReset(FeatureValue accumulatedValues, ArrayList<Integer> secondDegTotalCount) {  //process outputs then reset to start next epoch
        //get global values for calculating the probabilities of aggregated values in the end of the epoch

        updateMaxValuesAccumulator(accumulatedValues);
        // Records the key count before the cutoff is applied.
        keysPerEpoch.add(topFlows.size());

        ArrayList<AggregatedDataRow> sortedFlows = new ArrayList<>();
        for (Map.Entry<FeatureKey, FeatureValue> entry : topFlows.entrySet()) {  //clear hashmap key-value pairs to new list AggregatedDataRow for calculations and sorting
            AggregatedDataRow currPair = new AggregatedDataRow(entry.getKey(), entry.getValue());
            sortedFlows.add(currPair);
        }
        topFlows.clear();
        sortedFlows.sort(Comparator.comparingInt(o -> -o.getValue().getFlowCount()));  //sort as high flow counts should be more significant

        int cnt = 0;
        for (AggregatedDataRow aggDataRow : sortedFlows) {
            if (onlyCutoffProcessed && cnt >= significantCutoff)  //only probabilistically process significant keys in current epoch
                break;
            // Probabilities are taken against the epoch totals summed in
            // updateMaxValuesAccumulator.
            aggDataRow.calculateProbabilities(accumulatedValues); //feed probabilities
            if (secondDegTotalCount != null) //if not null perform second degree probabilities
                aggDataRow.calculateSecondDegreeProbability(secondDegTotalCount);
            outputDataList.add(aggDataRow);
            cnt++;
        }
    }

    /**
     * Must run before processAndReset, which clears topFlows. Only keys still in topFlows get
     * their own counts set and add them to the per-column totals; keys pruned from topFlows add
     * nothing.
     */
    private ArrayList<Integer> updateCounts() {  //updates FeatureValue values based on their second degree counts (logged in the temporary map)
        int[] result = null;
        for (Map.Entry<FeatureKey, ArrayList<HashSet<String>>> entry : secondDegreeCounts.entrySet()) {  //for every aggregated entry:
            FeatureValue currValue = topFlows.getOrDefault(entry.getKey(), null);
            ArrayList<Integer> currCounts = new ArrayList<>();
            if(currValue != null) {
                for (HashSet<String> currSet : entry.getValue()) {
                    currCounts.add(currSet.size());
                }
                currValue.setSecondDegreeCounts(currCounts);
            }
            //sum total second degree
            if(result == null) {
                result = new int[entry.getValue().size()];
                for(int i = 0; i < currCounts.size(); i++)
                    result[i] = currCounts.get(i);
            }
            else  //sum values into total
            {
                for(int i = 0; i < currCounts.size(); i++)
                    result[i] += currCounts.get(i);
            }


        }

        // Clearing here leaves the next epoch starting with no count-by history.
        secondDegreeCounts.clear();  //clear unused temp map
        ArrayList<Integer> resultList = new ArrayList<>();
        for(int i = 0; i < result.length; i++)
        {
            resultList.add(result[i]);
        }
        return resultList;
    }

    /**
     * Sums the per-key int and real max lists element by element into the epoch accumulator. Every
     * key's lists must have the same length as the first one seen.
     */
    private void updateMaxValuesAccumulator(FeatureValue accumulatedValues)  //used to update the accumulatedValues group (max value accumulator) to get total fields for probability calculations
    {
        ArrayList<Long> maxIntList = null;
        ArrayList<Double> maxRealList = null;

        for (Map.Entry<FeatureKey, FeatureValue> entry : topFlows.entrySet()) {  //for every aggregated entry:
            FeatureValue currValue = entry.getValue();
            if(maxIntList == null) //suppose all values to have the same size arrays
            {
                maxIntList = new ArrayList<>(currValue.getIntMaxValues());
            }
            else
            {
                for(int i = 0; i < currValue.getIntMaxValues().size(); i++)  //sum same intMax values
                {
                    maxIntList.set(i, maxIntList.get(i) + currValue.getIntMaxValues().get(i));
                }
            }

            if(maxRealList == null) //suppose all values to have the same size arrays
            {
                maxRealList = new ArrayList<>(currValue.getRealMaxValues());
            }
            else
            {
                for(int i = 0; i < currValue.getRealMaxValues().size(); i++)  //sum same realMax values
                {
                    maxRealList.set(i, maxRealList.get(i) + currValue.getRealMaxValues().get(i));
                }
            }
        }

        //finally update
        accumulatedValues.updateMaximumValues(maxIntList,maxRealList);
    }

}
