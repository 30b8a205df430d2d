/*
 * Builds a column header and stores per-epoch rows of entropy values, then renders them as debug
 * text or CSV rows. The constructor fixes the header once from the probability column names,
 * optional second-degree column names and the alpha values. addEntropyDataRow then appends a row
 * together with its timestamp and epoch to three lists kept at equal length. toCsv emits the
 * header followed by one string array per stored row.
 */
package main.structures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public class EntropyResult {

    public static final int SHANNON_ENTROPY = 1;
    public static final int RENYI_ENTROPY = 2;
    public static final int TSALLIS_ENTROPY = 3;
    private ArrayList<String> entropyHeader;
    /**
     * Each entry is one row whose cells follow entropyHeader's order; timestamps and epochs hold
     * the matching values at the same index.
     */
    private ArrayList<Double[]> entropyData = new ArrayList<>();
    private ArrayList<Long> timestamps;
    private ArrayList<Long> epochs;
    private int entropyType;

    public EntropyResult(ArrayList<String> probabilitiesHeader, TreeSet<Double> alphaValues,
                         boolean secondDeg, ArrayList<String> secondDegHeader, int entropyType) {
        entropyHeader = new ArrayList<>();
        timestamps = new ArrayList<>();
        epochs = new ArrayList<>();
        this.entropyType = entropyType;
        // Must run after entropyType is assigned, since the header layout depends on it.
        initEntropyHeader(probabilitiesHeader, alphaValues, secondDeg, secondDegHeader);
    }

    private void initEntropyHeader(ArrayList<String> probabilitiesHeader, TreeSet<Double> alphaValues,
                                   boolean secondDeg, ArrayList<String> secondDegHeader) {
        TreeSet<Double> alphas;
        // Without alpha values a single alpha of 1.0 is used; only the non-Shannon branch reads
        // it.
        if (alphaValues == null) {
            alphas = new TreeSet<>();
            alphas.add(1.0);
        } else {
            alphas = alphaValues;
        }
        StringBuilder currBuilder;
        // Shannon gets one block of columns: the second-degree columns if requested, then
        // flowCount, then one column per probability name.
        if (entropyType == SHANNON_ENTROPY) {
            if (secondDeg) {
                for (String header : secondDegHeader) {
                    entropyHeader.add(String.format("E(D(%s))", header));
                }
            }
            entropyHeader.add(String.format("E(flowCount)"));
            for (String currHeader :
                    probabilitiesHeader) {
                // Drops the first character of the name and lowercases the next one; for "P(X)"
                // this gives "(X)", since '(' has no lower case, and the column "E(X)".
                currBuilder = new StringBuilder(currHeader.substring(1));
                currBuilder.setCharAt(0, Character.toLowerCase(currBuilder.charAt(0)));
                entropyHeader.add(String.format("E%s", currBuilder.toString()));
            }
        } else {
            // Other types repeat the whole block once per alpha in ascending order, so the column
            // count is the block size times the number of alphas.
            for (Double alpha: alphas) {
                if (secondDeg) {
                    for (String header : secondDegHeader) {
                        entropyHeader.add(String.format("E(D(%s);%.2f)", header, alpha));
                    }
                }
                entropyHeader.add(String.format("E(flowCount;%.2f)", alpha));
                for (String currHeader :
                        probabilitiesHeader) {
                    currBuilder = new StringBuilder(currHeader.substring(1));
                    currBuilder.setCharAt(0, Character.toLowerCase(currBuilder.charAt(0)));
                    // Also drops the closing character so the alpha can be placed before a new
                    // ')': "P(X)" with alpha 2 becomes "E(X;2.00)".
                    currBuilder.deleteCharAt(currBuilder.length()-1);

                    entropyHeader.add(String.format("E%s;%.2f)", currBuilder.toString(), alpha));
                }
            }
        }
    }

    public ArrayList<String> getEntropyHeader() {
        return entropyHeader;
    }

    public ArrayList<Double[]> getEntropyData() {
        return entropyData;
    }

    public ArrayList<Long> getTimestamps() {
        return timestamps;
    }

    public ArrayList<Long> getEpochs() {
        return epochs;
    }

    public void addEntropyDataRow(double[] entropyDataRow, long timestamp, long epoch) {
        // Copies into a boxed array, so later changes to the caller's primitive array do not alter
        // the stored row.
        Double[] newEntropyDataRow = new Double[entropyDataRow.length];
        for (int i = 0; i < entropyDataRow.length; i++) {
            newEntropyDataRow[i] = entropyDataRow[i];
        }
        entropyData.add(newEntropyDataRow);
        timestamps.add(timestamp);
        epochs.add(epoch);
    }

    /**
     * Joins all header names with '-' into one string, returning the marker text "NULL!" or
     * "EMPTY" instead of failing when there is no header.
     */
    public String getHeader1Cell() {
        if (Objects.isNull(entropyHeader))
            return "NULL!";
        if (entropyHeader.isEmpty())
            return "EMPTY";
        StringBuilder header1CellBuilder = new StringBuilder(entropyHeader.get(0));
        for (int i = 1; i < entropyHeader.size(); i++) {
            header1CellBuilder.append('-').append(entropyHeader.get(i));
        }
        String header1Cell = header1CellBuilder.toString();
        return header1Cell;
    }

    @Override
    public String toString() {
        // Debug text: the header between '|' separators, the row count, then every row on the same
        // line.
        StringBuilder string = new StringBuilder("|");
        entropyHeader.forEach(h -> string.append(h).append('|'));
        string.append('\n');
        string.append("\t entropyData.size() ").append(entropyData.size());

        for (Double[] d : entropyData){
            if (Objects.nonNull(d))
                string.append(Arrays.toString(d)).append('|');
            else
                string.append("data is NULL");
        }
        string.append('\n');
        string.append('\n');
        string.append('\n');
        return string.toString();
    }

    public List<String[]> toCsv() {
        List<String[]> csvContent = new ArrayList<>();

        // toArray fills the presized array, so the header line has exactly one cell per header
        // name.
        String[] headerLine = new String[entropyHeader.size()];
        headerLine =  entropyHeader.toArray(headerLine);
        csvContent.add(headerLine);

        for (int i = 0; i < entropyData.size(); i++) {
            Double[] entropyLineInEpoch = entropyData.get(i);
            // Sized from the header, so a row shorter than the header leaves trailing null cells
            // and a longer one throws ArrayIndexOutOfBoundsException.
            String[] entropyRow = new String[headerLine.length];
            for (int j = 0; j < entropyLineInEpoch.length; j++) {
                Double entropy =  entropyLineInEpoch[j];
                entropyRow[j] = entropy.toString();
            }
            csvContent.add(entropyRow);
        }
        return csvContent;
    }

}
