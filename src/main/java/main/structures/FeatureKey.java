/*
 * Forms the grouping key for an input row from the values of selected attributes, optionally
 * replacing some of them with numeric bin labels. Fragments are taken in ascending attribute-index
 * order. Equality and hashing compare fragment contents, so rows with the same values produce
 * equal keys that work as hash map keys. keyFragmentsToCsvCell turns a key back into a single text
 * cell.
 */
package main.structures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.TreeSet;

public class FeatureKey {
    private String[] keyFragments;

    public static FeatureKey generateFeatureKey(InputDataRow inputDataRow, TreeSet<Integer> aggParameters) {

        String[] fragments;

        // With no attributes selected, every row gets the same one-fragment key, so all rows fall
        // into one group.
        if (aggParameters.size() == 0) {
            fragments = new String[1];
            fragments[0] = "";
        } else {
            fragments = new String[aggParameters.size()];
            int i = 0;
            // TreeSet iteration is ascending, so fragment order does not depend on how the set was
            // filled.
            for (Integer key : aggParameters) {
                fragments[i++] = inputDataRow.getKey(key);
            }
        }

        return new FeatureKey(fragments);
    }

    public static FeatureKey generateFeatureKey(InputDataRow inputDataRow, TreeSet<Integer> aggParameters, BinningInfo binningInfo) {

        String[] fragments;

        if (aggParameters.size() == 0) {
            fragments = new String[1];
            fragments[0] = "";
        } else {
            fragments = new String[aggParameters.size()];
            int i = 0;
            for (Integer key : aggParameters) {
                fragments[i++] = inputDataRow.getKey(key);
            }
        }

        if(binningInfo == null || binningInfo.getSize() <= 0){
            return new FeatureKey(fragments);
        }
        ArrayList<Integer>  attributeIndexes = binningInfo.getAttributeIndexes();
        ArrayList<Integer>  steps = binningInfo.getSteps();
        ArrayList<Integer>  offsets = binningInfo.getOffsets();

        int currIndex, currStep, currOffset;

        // Each rule's attribute index is a position in fragments, that is in the sorted selection
        // rather than a raw row attribute index, and it must be below fragments.length.
        for (int i = 0; i < binningInfo.getSize(); i++) {
            currIndex = attributeIndexes.get(i);
            currStep = steps.get(i);
            currOffset = offsets.get(i);
            fragments[currIndex] = generateBin(fragments[currIndex], currStep, currOffset);

        }

        return new FeatureKey(fragments);
    }


    private FeatureKey() {
    }

    private FeatureKey(String[] keyFragments) {
        this.keyFragments = keyFragments;
    }

    /**
     * Returns the internal array; changing it after the key is stored in a hash map breaks
     * lookups, because the hash follows the contents.
     */
    public String[] getKeyFragments() {
        return keyFragments;
    }

    // Maps a numeric attribute to a "low-high" bin label of width step starting at offset
    private static String generateBin(String attribute, int step, int offset) {
        // Any value Double cannot parse gets the shared label "non-numeric".
        if (!tryParseDouble(attribute)) {
            return "non-numeric";
        }
        double value = Double.parseDouble(attribute);
        // Example with step 10 and offset 5: "37.6" rounds to 38, binIndex is (38-5)/10+1 = 4, and
        // the label is "35-44". Every value below the offset, such as 3, gets the label "0-4". A
        // step of 0 throws ArithmeticException from the long division.
        long valueInt = Math.round(value);

        if (valueInt < offset) {
            return "0-" + (offset - 1);
        }
        long binIndex = ( valueInt - offset )/step + 1;

        return String.format("%d-%d", (binIndex - 1 )*step + offset, binIndex*step + offset - 1);
    }

    private static boolean tryParseDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeatureKey)) return false;
        FeatureKey that = (FeatureKey) o;
        return Arrays.equals(keyFragments, that.getKeyFragments());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keyFragments);
    }

    /**
     * Joins fragments with '-', so a bin label and another value, e.g. "35-44" and "tcp", give
     * "35-44-tcp".
     */
    public String keyFragmentsToCsvCell() {
        if (Objects.isNull(keyFragments) || keyFragments.length == 0)
            return "";
        StringBuilder builder = new StringBuilder(keyFragments[0]);
        for (int i = 1; i < keyFragments.length; i++) {
            builder.append('-').append(keyFragments[i]);
        }
        return builder.toString();
    }
}
