/*
 * Carries the chosen entropy kind, a set of alpha values and a normalisation flag, all fixed at
 * construction; the type codes match those declared in EntropyResult.
 */
package main.structures;

import java.util.TreeSet;

public class EntropyParameters {

    public static final int SHANNON_ENTROPY = 1;
    public static final int RENYI_ENTROPY = 2;
    public static final int TSALLIS_ENTROPY = 3;

    private int entropyType;
    /**
     * A TreeSet, so alpha values are unique and iterate in ascending order, which also fixes their
     * order in toString.
     */
    private TreeSet<Double> alphaValues;
    private boolean entropyNormalised;

    public EntropyParameters(int entropyType, TreeSet<Double> alphaValues,
                             boolean entropyNormalised) {
        this.entropyType = entropyType;
        this.alphaValues = alphaValues;
        this.entropyNormalised = entropyNormalised;
    }

    public int getEntropyType() {
        return entropyType;
    }

    public TreeSet<Double> getAlphaValues() {
        return alphaValues;
    }

    public boolean isEntropyNormalised() {
        return entropyNormalised;
    }

    @Override
    public String toString() {
        // The type is printed as its numeric code, e.g. 2 for Renyi, and each alpha is followed by
        // ", ", including the last.
        StringBuilder result = new StringBuilder();

        result.append("Entropy type: ").append(entropyType).append("\n");
        result.append("Alpha values: ");
        for (Double d : alphaValues) {
            result.append(d).append(", ");
        }
        result.append("\n");
        result.append("Entropy normalized: ").append(entropyNormalised);
        return result.toString();
    }

}
