/*
 * Stores binning rules as three parallel lists, where index i of each gives one rule's fragment
 * index, bin width and offset; addTriplet appends to all three and bumps size, keeping size equal
 * to their lengths.
 */
package main.structures;

import java.util.ArrayList;

public class BinningInfo {
    private ArrayList<Integer>  steps = new ArrayList<>();
    private ArrayList<Integer>  offsets = new ArrayList<>();
    private ArrayList<Integer>  attributeIndexes = new ArrayList<>();
    private int size = 0;

    public ArrayList<Integer> getSteps() {
        return steps;
    }

    public ArrayList<Integer> getOffsets() {
        return offsets;
    }

    public ArrayList<Integer> getAttributeIndexes() {
        return attributeIndexes;
    }

    public int getSize() {
        return size;
    }

    public void addTriplet(int attributeIndex, int step, int offset){
        attributeIndexes.add(attributeIndex);
        steps.add(step);
        offsets.add(offset);
        size++;
    }
}
