/*
 * Holds the outcome of one advanced processing run: the aggregated data, its entropy results, a
 * top-talkers size, a file name and a header cell taken from the aggregated data. Values come in
 * through the constructor and plain accessors, and nothing is computed here.
 */
package main.structures;

import java.util.ArrayList;

public class AdvancedProcessingData {
    private AggregatedData aggregatedData;
    private ArrayList<EntropyResult> entropyResults;
    private String fileName;
    private int topTalkersSize;
    private String header1Cell;

    public AdvancedProcessingData(AggregatedData aggregatedData, ArrayList<EntropyResult> entropyResults, int topTalkersSize)
    {
        this.aggregatedData=aggregatedData;
        this.entropyResults=entropyResults;
        this.topTalkersSize=topTalkersSize;
        // Read once at construction, so aggregatedData must not be null here; a later
        // setAggregatedData does not refresh this value, so it can differ from the new data's
        // header.
        header1Cell=aggregatedData.getHeader1Cell();
        // Starts as an empty string rather than null, so getFileName returns a string even before
        // setFileName is called.
        fileName="";
    }

    /*
     ***************************************************************************************************************************
     * Getters & Setters
     ***************************************************************************************************************************
     */

    public AggregatedData getAggregatedData() {
        return aggregatedData;
    }

    public void setAggregatedData(AggregatedData aggregatedData) {
        this.aggregatedData = aggregatedData;
    }

    public ArrayList<EntropyResult> getEntropyResults() {
        return entropyResults;
    }

    public void setEntropyResults(ArrayList<EntropyResult> entropyResults) {
        this.entropyResults = entropyResults;
    }

    public int getTopTalkersSize() {
        return topTalkersSize;
    }

    public void setTopTalkersSize(int topTalkersSize) {
        this.topTalkersSize = topTalkersSize;
    }

    public String getFileName() {
        return fileName;
    }

    public String getHeader1Cell() {
        return header1Cell;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
