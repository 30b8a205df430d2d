/*
 * Computes Rényi entropy over one window of aggregated rows for every alpha value. Each alpha has
 * a slot for every second-degree column, the flow count and every probability column.
 * calculateEntropy first sums p^alpha for each slot across all rows while counting the nonzero
 * entries. It then turns each sum into log2(sum)/(1-alpha) and can divide the result by the
 * entropy of a uniform distribution over the same entry count. The output is a single
 * EntropyResult row stamped with the first row's timestamp and epoch. The constructor edits the
 * alpha set it is given, because it keeps that same set object.
 */
package main.logic;

import java.util.TreeSet;

import main.structures.AggregatedData;
import main.structures.AggregatedDataRow;
import main.structures.EntropyResult;

public class RenyiEntropyCalculator implements EntropyCalculator {

    private boolean entropyNormalised;
    /**
     * TreeSet iterates in ascending order, which fixes the order of the alpha blocks in the output
     * array.
     */
    private TreeSet<Double> alphaValues;

    public RenyiEntropyCalculator(TreeSet<Double> alphaValues) {
        // alpha of exactly 1 would divide by zero, so a close value is used instead
        if(alphaValues.contains(1.0)) {
            alphaValues.remove(1.0);
            alphaValues.add(0.9999999);
        }
        this.alphaValues = alphaValues;
        entropyNormalised = true;
    }

    @Override
    public void setEntropyNormalised(boolean entropyNormalised) {
        this.entropyNormalised = entropyNormalised;
    }

    @Override
    public boolean isEntropyNormalised() {
        return entropyNormalised;
    }

    @Override
    public EntropyResult calculateEntropy(AggregatedData aggregatedData) {
        // Returns null when there are no rows or no alpha values.
        if(aggregatedData.getAggregatedData().size() == 0 || alphaValues.size() < 1)
            return null;

        // Only the first row's timestamp and epoch are used for the whole result.
        long activeTimestamp = aggregatedData.getAggregatedData().get(0).getValue().getTimestamp();
        long activeEpoch = aggregatedData.getAggregatedData().get(0).getValue().getEpoch();
        int probabilitiesCount = aggregatedData.getProbabilitiesHeader().size();
        int alphaValuesCount = alphaValues.size();
        // Example: 3 probability headers and 2 second-degree headers give entropyCount 6. With 2
        // alphas the arrays hold 12 slots, and the flow-count slot of the second alpha is 1*6+2 =
        // 8.
        int entropyCount = probabilitiesCount + 1;
        boolean secondDegree = false;
        if(aggregatedData.getAggregationDegree() == AggregatedData.AGGREGATION_DEGREE_SECOND) {
            secondDegree = true;
            entropyCount += aggregatedData.getSecondDegreeHeaders().size();
        }

        EntropyResult result = new EntropyResult(aggregatedData.getProbabilitiesHeader(), alphaValues, secondDegree, aggregatedData.getSecondDegreeHeaders(), EntropyResult.RENYI_ENTROPY);

        double[] probabilitiesSum = new double[entropyCount * alphaValuesCount];
        double[] entropyValues = new double[entropyCount * alphaValuesCount];
        int[] timeFrameEntries = new int[entropyCount * alphaValuesCount];
        for(AggregatedDataRow dataRow : aggregatedData.getAggregatedData()) {
            // i restarts for each row and walks across every alpha block, so a row's columns must
            // match the header counts for its values to land in the right slots.
            int i = 0;
            // each alpha value owns a block of entropyCount consecutive slots
            for(Double d : alphaValues) {
                double alpha = d;
                if(secondDegree) {
                    int sdMax = aggregatedData.getSecondDegreeHeaders().size();
                    for(int sdCnt = 0; sdCnt < sdMax; sdCnt++) {
                        double secondDegProbability = dataRow.getSecondDegreeProbability().get(sdCnt);
                        // Zero probabilities are skipped because Math.pow(0, 0) is 1, which would
                        // let empty entries add to the sum when alpha is 0.
                        if (secondDegProbability > 0.0) {
                            timeFrameEntries[i]++;
                            probabilitiesSum[i] += Math.pow(secondDegProbability, alpha);
                        }
                        i++;
                    }
                }

                double flowCountProbability = dataRow.getFlowCountProbability();
                if (flowCountProbability > 0.0) {
                    timeFrameEntries[i]++;
                    probabilitiesSum[i] += Math.pow(flowCountProbability, alpha);
                }
                i++;
                for (Double d1 : dataRow.getProbabilities()) {
                    double probability = d1;
                    if (probability > 0.0) {
                        timeFrameEntries[i]++;
                        probabilitiesSum[i] += Math.pow(probability, alpha);
                    }
                    i++;
                }
            }
        }

        // i walks all slots in order, while c counts finished blocks so that normalisation covers
        // only the block just computed.
        int i = 0;
        int c = 0;
        for(Double d : alphaValues) {
            double alpha = d;
            for(int j = 0; j < entropyCount; j++) {
                if(probabilitiesSum[i] > 0.0) {
                    entropyValues[i] = calculateRenyiEntropy(alpha, probabilitiesSum[i]);
                }
                else
                    entropyValues[i] = 0.0;
                i++;
            }
            if(entropyNormalised) {
                for(int j = c * entropyCount; j < entropyCount * (c + 1); j++) {
                    if(timeFrameEntries[j] > 0 && entropyValues[j] > 0.0) {
                        // Uses the sum for n equal probabilities, n·(1/n)^alpha. For n=4 and
                        // alpha=2 that is 0.25, log2 gives -2, and dividing by (1-2) gives 2 =
                        // log2 4, so the value ends up divided by log2 n.
                        double maxEntropySum = timeFrameEntries[j] * Math.pow((double) 1 / timeFrameEntries[j], alpha);
                        double maxEntropy = calculateRenyiEntropy(alpha, maxEntropySum);
                        entropyValues[j] = entropyValues[j] / maxEntropy;
                    }
                    else
                        entropyValues[j] = 0.0;
                }
            }
            c++;
        }
        result.addEntropyDataRow(entropyValues, activeTimestamp, activeEpoch);
        return result;
    }

    /**
     * log2 is taken as the ratio of two natural logarithms.
     */
    private double calculateRenyiEntropy(double alpha, double pSum) {
        double logResult = Math.log(pSum) / Math.log(2.0);
        return (((double) 1 / (1 - alpha)) * logResult);
    }
}
