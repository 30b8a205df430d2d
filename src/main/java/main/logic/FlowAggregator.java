/*
 * Splits input rows into time windows and, within each window, counts rows per feature key built
 * from selected key columns. When count-by columns are given, it also counts the distinct values
 * of those columns per key. The public entry point turns column names into sorted indices and
 * passes them to the index-based overload. That overload walks the rows in order, skipping rows
 * that are not bidirectional when required and rows rejected by an active filter matrix. Each time
 * a row falls outside the current window, the window is closed: keys are ranked by flow count,
 * probabilities are computed against the window totals, and the ranked rows are appended to the
 * output. The setters must be called before aggregateFlows, which resets all working collections
 * on each call.
 */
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

@SuppressWarnings("DuplicateExpressions")
public class FlowAggregator {
    /**
     * A static counter shared by all instances; count takes the next value and is used only in the
     * constructor's printed line.
     */
    private static int objectCount = 0;

    /**
     * mapSizeCap limits how many keys a window holds before pruning, significantCutoff is how many
     * keys survive pruning and, by default, how many reach the output, and timeFrame is the window
     * length in timestamp units.
     */
    private int mapSizeCap, significantCutoff, timeFrame;
    private final int count = objectCount++;
    private boolean onlyCutoffProcessed;
    private HashMap<FeatureKey, FeatureValue> topFlows;
    /**
     * For each key this holds one set of distinct values per count-by column, in ascending
     * column-index order.
     */
    private HashMap<FeatureKey, ArrayList<HashSet<String>>> secondDegreeCounts;
    private ArrayList<AggregatedDataRow> outputDataList;
    private boolean bidirectionalOnly;
    private boolean compactEpochs;
    private FilterMatrix filterMatrix;
    /**
     * Records the number of keys alive when each window closes, taken before the cutoff trims
     * them.
     */
    private ArrayList<Integer> keysPerEpoch;

    public FlowAggregator(int mapSizeCap, int significantCutoff, int timeFrame) {
        // A cap below the cutoff resets both values together, so pruning always keeps fewer keys
        // than the cap. For example, (50, 200) becomes (1000, 100).
        if(mapSizeCap < significantCutoff) {
            this.mapSizeCap = 1000;
            this.significantCutoff = 100;
        } else {
            this.mapSizeCap = mapSizeCap;
            this.significantCutoff = significantCutoff;
        }

        // A zero or negative window length falls back to 60.
        if(timeFrame > 0) {
            this.timeFrame = timeFrame;
        } else {
            this.timeFrame = 60;
        }

        onlyCutoffProcessed = true;
        bidirectionalOnly = false;
        compactEpochs = false;
        // Prints a diagnostic line with the instance number and the settings actually in effect.
        System.out.println("Master rad provera agregator " + count + "............................" + this.mapSizeCap + " " + this.significantCutoff + " " + this.timeFrame);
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

    private void initCollections() {
        topFlows = new HashMap<>();
        secondDegreeCounts = new HashMap<>();
        outputDataList = new ArrayList<>();
        keysPerEpoch = new ArrayList<>();
    }

    public AggregatedData aggregateFlows(AggregationParameters aggregationParameters, InputFileData inputData) throws IOException {
        ArrayList<String> keyHeaders = inputData.getInputFileFormat().getKeysHeader();

        /* aggregateBy parameters index */
        TreeSet<Integer> aggByParamsIndex = new TreeSet<>();
        for(String aggByParam: aggregationParameters.getAggregateByList()) {
            if(keyHeaders.contains(aggByParam))
                aggByParamsIndex.add(keyHeaders.indexOf(aggByParam));
            else
                throw new IOException("One of agg params doesnt exist (misspelled?): " + aggByParam);
        }

        /* countBy parameters index */
        TreeSet<Integer> countByParamsIndex = new TreeSet<>();
        for(String countByParam: aggregationParameters.getCountByList()) {
            if(keyHeaders.contains(countByParam))
                countByParamsIndex.add(keyHeaders.indexOf(countByParam));
            else
                throw new IOException("One of count-by params doesnt exist (misspelled?): " + countByParam);
        }

        /* Set degree */
        int aggregationDegree = countByParamsIndex.size() == 0 ? AggregatedData.AGGREGATION_DEGREE_FIRST : AggregatedData.AGGREGATION_DEGREE_SECOND;

        // No binning information is used on this path.
        return aggregateFlows(aggByParamsIndex, inputData, aggregationDegree, countByParamsIndex, null);
    }

    public AggregatedData aggregateFlows(TreeSet<Integer> aggParameters, InputFileData inputData, int aggregationDegree, TreeSet<Integer> secondDegIndex, BinningInfo binningInfo) throws IOException {
        // Empty input or missing aggregation columns returns null rather than an empty result, and
        // the check also keeps the get(0) below from failing.
        if(inputData.getInputDataList().size() == 0 || aggParameters == null)
            return null;

        initCollections();
        // Any exception fails the call, so a partial result is never returned as a whole one.
        try {
            ArrayList<InputDataRow> inputDataList = inputData.getInputDataList();
            // The first window starts at the first row's timestamp, even if that row is later
            // skipped by the bidirectional flag or the filters.
            long frameStart = inputDataList.get(0).getTimestamp();
            long currEpoch = 1;
            // Holds the running totals of every accepted row in the current window, and stays null
            // until the first such row arrives.
            FeatureValue accumulatedValues = null;

            for(InputDataRow entry: inputDataList) {
                if(bidirectionalOnly && !entry.isBidirectionalFlow())
                    continue;

                if(filterMatrix != null && filterMatrix.isActive() && !filterMatrix.satisfiesFilters(entry.getKeys()))
                    continue;

                long currTimestamp = entry.getTimestamp();
                FeatureKey currKey = FeatureKey.generateFeatureKey(entry, aggParameters, binningInfo);

                // With frameStart 1000 and timeFrame 60, a row at 1059 joins the current window
                // and a row at 1060 closes it.
                if(currTimestamp < frameStart + timeFrame) {
                    if(accumulatedValues == null)
                        accumulatedValues = new FeatureValue(currEpoch, frameStart, entry);
                    else
                        accumulatedValues.updateValues(entry);

                    if(topFlows.containsKey(currKey)) {
                        topFlows.get(currKey).updateValues(entry);
                    } else {
                        // The cap is checked only before inserting a new key. Pruning drops every
                        // key outside the top significantCutoff, so a dropped key that reappears
                        // restarts its count from this row, while its distinct-value sets in
                        // secondDegreeCounts are kept.
                        if (topFlows.size() >= mapSizeCap) {
                            pruneInsignificant();
                        }
                        topFlows.put(currKey, new FeatureValue(currEpoch, frameStart, entry));
                    }

                    if(aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) {
                        ArrayList<HashSet<String>> currEntriesList = secondDegreeCounts.getOrDefault(currKey, null);
                        if (currEntriesList == null) {
                            currEntriesList = new ArrayList<>();
                            for(Integer countByIndex: secondDegIndex) {
                                HashSet<String> currEntries = new HashSet<>();
                                currEntries.add(entry.getKeys().get(countByIndex));
                                currEntriesList.add(currEntries);
                            }

                            secondDegreeCounts.put(currKey, currEntriesList);
                        } else {
                            // c walks the per-column sets in the same ascending index order in
                            // which they were created above.
                            int c = 0;
                            for(Integer countByIndex: secondDegIndex) {
                                currEntriesList.get(c++).add(entry.getKeys().get(countByIndex));
                            }
                        }
                    }
                } else {
                    // This row lies beyond the window, so the window's second-degree totals are
                    // taken first and the window is then flushed to the output.
                    ArrayList<Integer> secondDegCountSum = null;
                    if(aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND)
                        secondDegCountSum = updateCounts();

                    processAndReset(accumulatedValues, secondDegCountSum);

                    // In compact mode windows stay on a fixed grid and the epoch number counts
                    // empty windows. For example, with frameStart 1000, timeFrame 60 and a row at
                    // 1200, the start moves to 1060, 1120 and then 1180, so the epoch rises by 3.
                    // Otherwise the new window starts at 1200 and the epoch rises by 1.
                    if(compactEpochs) {
                        /* Advance whole frames until the current timestamp fits */
                        do {
                            frameStart += timeFrame;
                            currEpoch++;
                        } while(!(currTimestamp < frameStart + timeFrame));
                    } else {
                        frameStart = currTimestamp;
                        currEpoch++;
                    }

                    // The row that closed the old window opens the new one. processAndReset has
                    // just emptied topFlows, so no cap check is needed before this put.
                    accumulatedValues = new FeatureValue(currEpoch, frameStart, entry);
                    topFlows.put(currKey, new FeatureValue(currEpoch, frameStart, entry));

                    if(aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND) {
                        ArrayList<HashSet<String>> currEntriesList = new ArrayList<>();
                        for(Integer countByIndex: secondDegIndex) {
                            HashSet<String> currEntries = new HashSet<>();
                            currEntries.add(entry.getKeys().get(countByIndex));
                            currEntriesList.add(currEntries);
                        }
                        // In the second-degree case updateCounts has already cleared the map, so
                        // this row's values start the new window's distinct sets.
                        secondDegreeCounts.put(currKey, currEntriesList);
                    }
                }
            }

            /* Aggregate remaining epoch that is not yet complete */
            if(topFlows.size() > 0) {
                ArrayList<Integer> secondDegCountSum = null;
                if(aggregationDegree == AggregatedData.AGGREGATION_DEGREE_SECOND)
                    secondDegCountSum = updateCounts();

                processAndReset(accumulatedValues, secondDegCountSum);
            }
        } catch (Exception e) {
            throw new IOException("Batch aggregation failed", e);
        }

        return new AggregatedData(outputDataList, inputData.getInputFileFormat(), aggParameters, aggregationDegree, secondDegIndex, keysPerEpoch);
    }

    /**
     * Ranks the current keys by descending flow count and keeps only the first significantCutoff.
     * The sort is stable, so keys with equal counts keep the HashMap's iteration order, which
     * decides which of them survive the cut.
     */
    private void pruneInsignificant() {
        ArrayList<AggregatedDataRow> sortedFlows = new ArrayList<>();
        for (Map.Entry<FeatureKey, FeatureValue> entry: topFlows.entrySet()) {
            AggregatedDataRow currPair = new AggregatedDataRow(entry.getKey(), entry.getValue());
            sortedFlows.add(currPair);
        }

        topFlows.clear();
        sortedFlows.sort(Comparator.comparingInt(o -> -o.getValue().getFlowCount()));

        /* Keep only the top significantCutoff flows */
        for(AggregatedDataRow pair: sortedFlows) {
            if(topFlows.size() >= significantCutoff) break;

            topFlows.put(pair.getKey(), pair.getValue());
        }
    }

    /**
     * The maxima must be summed and the key count recorded before topFlows is cleared below. For
     * example, with 250 keys and a cutoff of 100, keysPerEpoch records 250 but only the top 100
     * rows are emitted when onlyCutoffProcessed is set.
     */
    private void processAndReset(FeatureValue accumulatedValues, ArrayList<Integer> secondDegTotalCount) {
        updateMaxValuesAccumulator(accumulatedValues);
        keysPerEpoch.add(topFlows.size());

        ArrayList<AggregatedDataRow> sortedFlows = new ArrayList<>();
        for (Map.Entry<FeatureKey, FeatureValue> entry: topFlows.entrySet()) {
            AggregatedDataRow currPair = new AggregatedDataRow(entry.getKey(), entry.getValue());
            sortedFlows.add(currPair);
        }

        /* Prune excess */
        topFlows.clear();
        sortedFlows.sort(Comparator.comparingInt(o -> -o.getValue().getFlowCount()));
        int cnt = 0;
        for(AggregatedDataRow aggDataRow: sortedFlows) {
            // When onlyCutoffProcessed is false, every key of the window is emitted.
            if(onlyCutoffProcessed && cnt >= significantCutoff) break;

            // Probabilities are taken relative to the whole window's totals held in
            // accumulatedValues.
            aggDataRow.calculateProbabilities(accumulatedValues);
            if(secondDegTotalCount != null)
                aggDataRow.calculateSecondDegreeProbability(secondDegTotalCount);

            outputDataList.add(aggDataRow);
            cnt++;
        }
    }

    /**
     * Stores each key's distinct-value counts on its FeatureValue and sums them across keys,
     * column by column. For example, two keys with counts [3,1] and [2,4] give totals [5,5]. A key
     * missing from topFlows yields an empty count list and adds nothing to the totals. The map is
     * then cleared for the next window, and an empty map yields an empty list.
     */
    private ArrayList<Integer> updateCounts() {
        int[] result = null;
        for (Map.Entry<FeatureKey, ArrayList<HashSet<String>>> entry: secondDegreeCounts.entrySet()) {
            FeatureValue currValue = topFlows.getOrDefault(entry.getKey(), null);
            ArrayList<Integer> currCounts = new ArrayList<>();

            if(currValue != null) {
                for(HashSet<String> currSet: entry.getValue()) {
                    currCounts.add(currSet.size());
                }

                currValue.setSecondDegreeCounts(currCounts);
            }

            if(result == null) {
                result = new int[entry.getValue().size()];
                for(int i = 0; i < currCounts.size(); i++) {
                    result[i] = currCounts.get(i);
                }
            } else {
                for(int i = 0; i < currCounts.size(); i++) {
                    result[i] += currCounts.get(i);
                }
            }
        }

        secondDegreeCounts.clear();
        ArrayList<Integer> resultList = new ArrayList<>();
        for(int i = 0; result != null && i < result.length; i++) {
            resultList.add(result[i]);
        }

        return resultList;
    }

    /**
     * Adds up each key's per-column maxima element by element and passes the sums to the window
     * totals. For example, keys with integer maxima [5,2] and [3,7] give [8,9]. When topFlows is
     * empty, both lists stay null.
     */
    private void updateMaxValuesAccumulator(FeatureValue accumulatedValues) {
        ArrayList<Long> maxIntList = null;
        ArrayList<Double> maxRealList = null;

        for (Map.Entry<FeatureKey, FeatureValue> entry: topFlows.entrySet()) {
            FeatureValue currValue = entry.getValue();
            if(maxIntList == null)
                maxIntList = new ArrayList<>(currValue.getIntMaxValues());
            else {
                for(int i = 0; i < currValue.getIntMaxValues().size(); i++)
                    maxIntList.set(i, maxIntList.get(i) + currValue.getIntMaxValues().get(i));
            }

            if(maxRealList == null)
                maxRealList = new ArrayList<>(currValue.getRealMaxValues());
            else {
                for(int i = 0; i < currValue.getRealMaxValues().size(); i++)
                    maxRealList.set(i, maxRealList.get(i) + currValue.getRealMaxValues().get(i));
            }
        }

        if(accumulatedValues != null)
            accumulatedValues.updateMaximumValues(maxIntList, maxRealList);
    }
}
