/*
 * Computes Shannon entropy for one window of aggregated rows. It keeps one slot for every
 * second-degree column, the flow count and every probability column. Each slot adds p·log2(1/p)
 * over all rows while counting the nonzero entries. When normalisation is on, each slot is divided
 * by log2 of its entry count. The result is a single EntropyResult row stamped with the first
 * row's timestamp and epoch, and it carries a null alpha list.
 */
package main.logic;

import main.structures.AggregatedData;
import main.structures.AggregatedDataRow;
import main.structures.EntropyResult;

public class ShannonEntropyCalculator implements EntropyCalculator {

    private boolean entropyNormalised;

    public ShannonEntropyCalculator() {
        entropyNormalised = true;
    }

    @Override
    public boolean isEntropyNormalised() {
        return entropyNormalised;
    }

    @Override
    public void setEntropyNormalised(boolean entropyNormalised) {
        this.entropyNormalised = entropyNormalised;
    }

    @Override
    public EntropyResult calculateEntropy(AggregatedData aggregatedData) {
        if(aggregatedData.getAggregatedData().size() == 0)
            return null;

        long activeTimestamp = aggregatedData.getAggregatedData().get(0).getValue().getTimestamp();
        long activeEpoch = aggregatedData.getAggregatedData().get(0).getValue().getEpoch();
        int probabilitiesCount = aggregatedData.getProbabilitiesHeader().size();
        // Slot layout is the second-degree columns first, then the flow count, then the
        // probability columns.
        int entropyCount = probabilitiesCount + 1;
        boolean secondDegree = false;
        if(aggregatedData.getAggregationDegree() == AggregatedData.AGGREGATION_DEGREE_SECOND) {
            secondDegree = true;
            entropyCount += aggregatedData.getSecondDegreeHeaders().size();
        }

        EntropyResult result = new EntropyResult(aggregatedData.getProbabilitiesHeader(), null, secondDegree, aggregatedData.getSecondDegreeHeaders(), EntropyResult.SHANNON_ENTROPY);
        double[] probabilitiesSum = new double[entropyCount];
        int[] timeFrameEntries = new int[entropyCount];
        for(AggregatedDataRow dataRow : aggregatedData.getAggregatedData()) {
            if(activeTimestamp != dataRow.getValue().getTimestamp()) {

            }
            if(dataRow.getValue().getTimestamp() != activeTimestamp) {

            }
            // i restarts for each row, so a row's columns must match the header counts for its
            // values to line up with their slots.
            int i = 0;
            if(secondDegree) {
                int sdMax = aggregatedData.getSecondDegreeHeaders().size();
                for (int sdCnt = 0; sdCnt < sdMax; sdCnt++) {
                    double secondDegreeProbability = dataRow.getSecondDegreeProbability().get(sdCnt);
                    // Zero is skipped because log(1/0) is infinite and 0 times infinity is NaN,
                    // which would spoil the whole sum.
                    if (secondDegreeProbability > 0.0) {
                        timeFrameEntries[i]++;
                        probabilitiesSum[i] += calculateShannonEntropy(secondDegreeProbability);
                    }
                    i++;
                }
            }

            double flowCountProbability = dataRow.getFlowCountProbability();
            if(flowCountProbability > 0.0) {
                timeFrameEntries[i]++;
                probabilitiesSum[i] += calculateShannonEntropy(flowCountProbability);
            }
            i++;
            for(Double d : dataRow.getProbabilities()) {
                double probability = d;
                if(probability > 0.0) {
                    timeFrameEntries[i]++;
                    probabilitiesSum[i] += calculateShannonEntropy(probability);
                }
                i++;
            }
        }

        if(entropyNormalised) {
            for(int i = 0; i < probabilitiesSum.length; i++) {
                if(timeFrameEntries[i] > 0 && probabilitiesSum[i] > 0.0) {
                    // Uniform entries reach the maximum log2 n: four entries of 0.25 sum to
                    // 4·0.25·2 = 2, and log2 4 is 2, so the normalised value is 1.0.
                    double maxEntropy = Math.log(timeFrameEntries[i]) / Math.log(2.0);
                    probabilitiesSum[i] = probabilitiesSum[i] / maxEntropy;
                }
                else
                    probabilitiesSum[i] = 0.0;
            }
        }
        result.addEntropyDataRow(probabilitiesSum, activeTimestamp, activeEpoch);
        return result;
    }


    /**
     * Equals -p·log2 p, so p=0.5 contributes 0.5.
     */
    private double calculateShannonEntropy(double pX) {
        double logResult = Math.log((double) 1 / pX) / Math.log(2.0);
        return pX * logResult;
    }
}
