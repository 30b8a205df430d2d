/*
 * Holds the settings of one aggregation run: which attributes form the aggregation key, which are
 * counted, which are binned and with what steps and offsets, size limits, epoch length, several
 * flags and an optional filter matrix. The list fields have no setters; callers fill them through
 * the getters, which hand out the live lists. The numeric and boolean setters return the same
 * object so settings can be chained, while setFilterMatrix returns nothing. getFileName and
 * toString build text from the current values, so they reflect whatever was set before the call.
 */
package main.structures;

import java.util.ArrayList;

import main.logic.FilterMatrix;

public class AggregationParameters {

    private ArrayList<String> aggregateByList = new ArrayList<>();
    private ArrayList<String> countByList = new ArrayList<>();
    private ArrayList<String> binAttributesList = new ArrayList<>();
    /**
     * Read by position alongside binAttributesList and binningOffset; nothing in this class makes
     * the three binning lists the same length.
     */
    private ArrayList<Integer> binningSteps = new ArrayList<>();
    private ArrayList<Integer> binningOffset = new ArrayList<>();
    /**
     * These defaults hold until a setter overrides them.
     */
    private int maxUniqueElements = 100_000;
    private int mapCutoffSize = 100_000;
    private int epochDuration = 60;
    private boolean bidirectionalOnly = true;
    private boolean keepMinimal = false;
    private boolean compactEpochs = false;
    private int topTalkersSize = Integer.MAX_VALUE;
    /**
     * Stays null until setFilterMatrix is called; toString checks for null before using it.
     */
    private FilterMatrix filterMatrix;

    public ArrayList<String> getAggregateByList() {
        return aggregateByList;
    }

    public ArrayList<String> getCountByList() {
        return countByList;
    }

    public ArrayList<String> getBinAttributesList() { return binAttributesList; }

    public ArrayList<Integer> getBinningSteps() { return binningSteps; }

    public ArrayList<Integer> getBinningOffset() { return binningOffset; }

    public int getMaxUniqueElements() {
        return maxUniqueElements;
    }

    public AggregationParameters setMaxUniqueElements(int maxUniqueElements) {
        this.maxUniqueElements = maxUniqueElements;
        return this;
    }

    public int getMapCutoffSize() {
        return mapCutoffSize;
    }

    public AggregationParameters setMapCutoffSize(int mapCutoffSize) {
        this.mapCutoffSize = mapCutoffSize;
        return this;
    }

    public int getEpochDuration() {
        return epochDuration;
    }

    public AggregationParameters setEpochDuration(int epochDuration) {
        this.epochDuration = epochDuration;
        return this;
    }

    public boolean isBidirectionalOnly() {
        return bidirectionalOnly;
    }

    public AggregationParameters setBidirectionalOnly(boolean bidirectionalOnly) {
        this.bidirectionalOnly = bidirectionalOnly;
        return this;
    }

    public boolean isKeepMinimal() {
        return keepMinimal;
    }

    public AggregationParameters setKeepMinimal(boolean keepMinimal) {
        this.keepMinimal = keepMinimal;
        return this;
    }

    public boolean isCompactEpochs() {
        return compactEpochs;
    }

    public AggregationParameters setCompactEpochs(boolean compactEpochs) {
        this.compactEpochs = compactEpochs;
        return this;
    }

    public FilterMatrix getFilterMatrix() { return filterMatrix; }

    public void setFilterMatrix(FilterMatrix filterMatrix) {
        this.filterMatrix = filterMatrix;
    }

    public int getTopTalkersSize() { return topTalkersSize; }

    public AggregationParameters setTopTalkersSize(int topTalkersSize) {
        this.topTalkersSize = topTalkersSize; return this;
    }

    /**
     * Joins the aggregate-by names with '-' and appends "_details", so ["srcIP", "dstPort"] gives
     * "srcIP-dstPort_details". The list must not be empty: with nothing appended, deleteCharAt(-1)
     * throws StringIndexOutOfBoundsException.
     */
    public String getFileName() {
        StringBuilder result = new StringBuilder();
        for (String s : aggregateByList) {
            result.append(s).append("-");
        }
        // Drops the '-' left after the last name.
        result.deleteCharAt(result.length() - 1);
        result.append("_details");
        return result.toString();
    }

    @Override
    public String toString() {
        // Multi-line summary with one setting per line; list entries keep a trailing ", " after
        // the last item.
        StringBuilder result = new StringBuilder();
        result.append("Aggregate by: ");
        for (String s : aggregateByList) {
            result.append(s).append(", ");
        }
        result.append("\n");
        result.append("Count by: ");
        for (String s : countByList) {
            result.append(s).append(", ");
        }
        result.append("\n");
        result.append("Max unique elements: ").append(maxUniqueElements).append("\n");
        result.append("Cut-off size: ").append(mapCutoffSize).append("\n");
        result.append("Epoch duration: ").append(epochDuration).append("\n");
        result.append("Bidirectional: ").append(bidirectionalOnly).append("\n");
        result.append("Keep minimal: ").append(keepMinimal).append("\n");
        result.append("Compact epochs: ").append(compactEpochs).append("\n");
        result.append("Top-talkers size: ").append(topTalkersSize).append("\n");
        // Filters are listed only when a matrix is set and reports itself active.
        if (filterMatrix != null && filterMatrix.isActive()) {
            result.append("Filters:\n").append(filterMatrix);
        }
        return result.toString();
    }
}
