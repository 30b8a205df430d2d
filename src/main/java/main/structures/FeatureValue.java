/*
 * Accumulates the statistics of one aggregation key within an epoch: a flow count, per-attribute
 * sums and maxima for integer and real attributes, optional second-degree counts and the set of
 * attack labels seen. The first constructor starts from a single input row, and updateValues folds
 * later rows in element by element. The second constructor rebuilds a value from already computed
 * lists. The toAdvanced methods flatten the state into CSV text or cells in a fixed column order:
 * epoch, labels, second-degree counts, flow count, integer sums, integer maxima, real sums and
 * real maxima.
 */
package main.structures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FeatureValue {
    private int flowCount;
    private long epoch;
    private long timestamp;
    /**
     * Left null by the first constructor until setSecondDegreeCounts is called; the getter and the
     * CSV methods treat null as empty.
     */
    private ArrayList<Integer> secondDegreeCounts;
    private ArrayList<Long> intSumValues;
    private ArrayList<Long> intMaxValues;
    private ArrayList<Double> realSumValues;
    private ArrayList<Double> realMaxValues;
    private HashSet<String> attackLabels;



    /**
     * Starts the count at 1 for the given row and copies its value lists, so later updates do not
     * change the row's own lists.
     */
    public FeatureValue(long epoch, long timestamp, InputDataRow entry) {
        this.flowCount = 1;
        this.epoch = epoch;
        this.timestamp = timestamp;

        this.intSumValues = new ArrayList<>(entry.getIntSumValues());
        this.intMaxValues = new ArrayList<>(entry.getIntMaxValues());
        this.realSumValues = new ArrayList<>(entry.getRealSumValues());
        this.realMaxValues  = new ArrayList<>(entry.getRealMaxValues());

        attackLabels = new HashSet<>();
        // Blank labels, empty or whitespace only, are not recorded, so a row without a label
        // leaves the set empty.
        if (entry.getAttackLabel() != null && !entry.getAttackLabel().trim().equals("")) {
            this.attackLabels.add(entry.getAttackLabel());
        }

        attackLabels.remove(null);
    }

    /**
     * timestamp is not set here and stays 0; every list and the label set are copied, so the
     * caller keeps its own.
     */
    public FeatureValue(long epoch, int flowCount,
                        ArrayList<Integer> secondDegreeCounts,
                        ArrayList<Long> intSumValues,
                        ArrayList<Long> intMaxValues,
                        ArrayList<Double> realSumValues,
                        ArrayList<Double> realMaxValues,
                        HashSet<String> attackLabelsSet) {
        this.epoch = epoch;
        this.flowCount = flowCount;
        this.secondDegreeCounts = new ArrayList<>(secondDegreeCounts);
        this.intSumValues = new ArrayList<>(intSumValues);
        this.intMaxValues = new ArrayList<>(intMaxValues);
        this.realSumValues = new ArrayList<>(realSumValues);
        this.realMaxValues = new ArrayList<>(realMaxValues);
        this.attackLabels = new HashSet<>(attackLabelsSet);
        attackLabels.remove(null);
    }

    public int getFlowCount() {
        return flowCount;
    }

    public long getEpoch() {
        return epoch;
    }

    public long getTimestamp() { return timestamp; }

    public ArrayList<Integer> getSecondDegreeCounts() {
        // A null field yields a new empty list on each call that is not stored, so adding to it
        // does not change this value.
        if (secondDegreeCounts != null)
            return secondDegreeCounts;
        else
            return new ArrayList<>();
    }

    public void setSecondDegreeCounts(ArrayList<Integer> secondDegreeCounts) {
        this.secondDegreeCounts = secondDegreeCounts;
    }

    public ArrayList<Long> getIntSumValues() {
        return intSumValues;
    }

    public ArrayList<Long> getIntMaxValues() {
        return intMaxValues;
    }

    public ArrayList<Double> getRealSumValues() {
        return realSumValues;
    }

    public ArrayList<Double> getRealMaxValues() {
        return realMaxValues;
    }

    public HashSet<String> getAttackLabels() {
        return attackLabels;
    }

    /**
     * Adds one flow: sums and maxima are combined position by position, with loop bounds taken
     * from this value's lists, so the row's lists must be at least as long. Example: sums [10] and
     * maxima [7] with a row holding 5 and 9 become [15] and [9].
     */
    public void updateValues(InputDataRow entry) {
        this.flowCount++;
        for (int i = 0; i < intSumValues.size(); i++) {
            intSumValues.set(i, intSumValues.get(i) + entry.getIntSumValues().get(i));
        }
        for (int i = 0; i < intMaxValues.size(); i++) {
            intMaxValues.set(i, Math.max(intMaxValues.get(i), entry.getIntMaxValues().get(i)) );
        }
        for (int i = 0; i < realSumValues.size(); i++) {
            realSumValues.set(i, realSumValues.get(i) + entry.getRealSumValues().get(i));
        }
        for (int i = 0; i < realMaxValues.size(); i++) {
            realMaxValues.set(i, Math.max(realMaxValues.get(i), entry.getRealMaxValues().get(i)) );
        }

        if (attackLabels == null) {
            attackLabels = new HashSet<>();
        }
        // Unlike the constructor, any non-null label is added here, including a blank one.
        if (entry.getAttackLabel() != null) {
            attackLabels.add(entry.getAttackLabel());
        }
        attackLabels.remove(null);
    }

    /**
     * Replaces the maxima in place, so list references obtained earlier through the getters see
     * the new values.
     */
    public void updateMaximumValues(ArrayList<Long> intMaxList, ArrayList<Double> realMaxList) {
        intMaxValues.clear();
        intMaxValues.addAll(intMaxList);
        realMaxValues.clear();
        realMaxValues.addAll(realMaxList);
    }

    /**
     * Example: epoch 3, labels {dos}, no second-degree counts, flow count 2 and one integer sum of
     * 10 give "3,dos,2,10". Several labels are joined with '_' in HashSet iteration order, which
     * is not fixed.
     */
    public String toAdvancedProcessingCSVString() {
        StringBuilder result = new StringBuilder();

        result.append(epoch).append(",");
        for (String s : attackLabels) {
            result.append(s).append("_");
        }
        if (attackLabels != null && attackLabels.size() > 0) {
            result.deleteCharAt(result.length() - 1);
        }

        result.append(",");
        if (secondDegreeCounts != null && secondDegreeCounts.size() > 0) {
            for (Integer s : secondDegreeCounts) {
                result.append(s).append(",");
            }
        }
        result.append(flowCount).append(",");
        if (intSumValues.size() > 0) {
            for (Long s : intSumValues) {
                result.append(s).append(",");
            }
        }
        if (intMaxValues.size() > 0) {
            for (Long s : intMaxValues) {
                result.append(s).append(",");
            }
        }
        if (realSumValues.size() > 0) {
            for (Double d : realSumValues) {
                double s = d;
                result.append(s).append(",");
            }
        }
        if (realMaxValues.size() > 0) {
            for (Double d : realMaxValues) {
                double s = d;
                result.append(s).append(",");
            }
        }
        // Removes the comma left after the last field; the last character is always a comma,
        // because flowCount and a comma are always appended.
        result.deleteCharAt(result.length() - 1);

        return result.toString();
    }

    /**
     * Same fields and order as toAdvancedProcessingCSVString, but with one list element per cell
     * instead of a joined string.
     */
    public List<String> toAdvancedProcessingCSVList() {
        List<String> resultList = new ArrayList<>();

        resultList.add(Long.toString(epoch));

        StringBuffer attacks  = new StringBuffer();
        for (String s : attackLabels) {
            attacks.append(s).append("_");
        }
        if (attackLabels != null && attackLabels.size() > 0) {
            attacks.deleteCharAt(attacks.length() - 1);
        }
        resultList.add(attacks.toString());

        if (secondDegreeCounts != null && secondDegreeCounts.size() > 0) {
            for (Integer s : secondDegreeCounts) {
                resultList.add(s.toString());
            }
        }
        resultList.add(Integer.toString(flowCount));
        if (intSumValues.size() > 0) {
            for (Long s : intSumValues) {
                resultList.add(s.toString());
            }
        }
        if (intMaxValues.size() > 0) {
            for (Long s : intMaxValues) {
                resultList.add(s.toString());
            }
        }
        if (realSumValues.size() > 0) {
            for (Double d : realSumValues) {
                double s = d;
                resultList.add(Double.toString(s));
            }
        }
        if (realMaxValues.size() > 0) {
            for (Double d : realMaxValues) {
                double s = d;
                resultList.add(Double.toString(s));
            }
        }

        return resultList;
    }

    /**
     * Produces only commas, as many as a full row from toAdvancedProcessingCSVString contains: for
     * the example above, ",,," against "3,dos,2,10", so as a standalone line it has the same
     * number of cells, all empty.
     */
    public String toAdvancedEmptyProcessingCSVString() {
        StringBuilder result = new StringBuilder();

        result.append(",");
        if (secondDegreeCounts != null && secondDegreeCounts.size() > 0) {
            for (Integer s : secondDegreeCounts) {
                result.append("").append(",");
            }
        }
        result.append(",");
        if (intSumValues.size() > 0) {
            for (Long s : intSumValues) {
                result.append("").append(",");
            }
        }
        if (intMaxValues.size() > 0) {
            for (Long s : intMaxValues) {
                result.append("").append(",");
            }
        }
        if (realSumValues.size() > 0) {
            for (Double d : realSumValues) {
                double s = d;
                result.append("").append(",");
            }
        }
        if (realMaxValues.size() > 0) {
            for (Double d : realMaxValues) {
                double s = d;
                result.append("").append(",");
            }
        }

        return result.toString();
    }

    /**
     * Returns one empty cell for the first field plus one per second-degree count and per value;
     * it has no cells for the labels or the flow count, so it is two cells shorter than
     * toAdvancedProcessingCSVList.
     */
    @Deprecated
    public List<String> toAdvancedEmptyProcessingCSVList() {
        List<String> result = new ArrayList<>();

        result.add("");
        if (secondDegreeCounts != null && secondDegreeCounts.size() > 0) {
            for (Integer s : secondDegreeCounts) {
                result.add("");
            }
        }
        if (intSumValues.size() > 0) {
            for (Long s : intSumValues) {
                result.add("");
            }
        }
        if (intMaxValues.size() > 0) {
            for (Long s : intMaxValues) {
                result.add("");
            }
        }
        if (realSumValues.size() > 0) {
            for (Double d : realSumValues) {
                double s = d;
                result.add("");
            }
        }
        if (realMaxValues.size() > 0) {
            for (Double d : realMaxValues) {
                double s = d;
                result.add("");
            }
        }

        return result;
    }
}
