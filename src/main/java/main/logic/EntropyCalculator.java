/*
 * Declares how entropy is computed from aggregated data into an EntropyResult, with a flag that
 * selects normalised entropy.
 */
package main.logic;

import main.structures.AggregatedData;
import main.structures.EntropyResult;

public interface EntropyCalculator {
    void setEntropyNormalised(boolean entropyNormalised);
    boolean isEntropyNormalised();
    EntropyResult calculateEntropy(AggregatedData aggregatedData);
}
