/*
 * Holds the rows produced by aggregating flow records on a chosen set of key columns, and turns
 * them into per-epoch top-talker summaries and CSV tables. The constructor derives the header
 * lists from the input format once, and getCsvHeaders, getHeader1Cell and toString read them
 * afterwards. getTopTalkers walks the rows epoch by epoch and keeps the largest values of each
 * metric in bounded min-heaps through addToQueue. When an epoch closes, the getTopTalkersList
 * helpers sum those heaps. toCsv and topTalkersToCsv both start from the same two header rows and
 * then append each row's toCsvLine output, the latter once per sortable column.
 */
package main.structures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class AggregatedData
{
    /**
     * Values compared against aggregationDegree; only the second degree fills secondDegreeHeaders
     * and prints them in toString.
     */
    public static final int AGGREGATION_DEGREE_FIRST = 1;
    public static final int AGGREGATION_DEGREE_SECOND = 2;


    private ArrayList<AggregatedDataRow> aggregatedData;
    private InputFileFormat inputFileFormat;
    /**
     * Indexes into the input format's key header list; being a TreeSet, it yields them in
     * ascending order, which fixes the order of firstDegreeHeaders.
     */
    private TreeSet<Integer> aggParameters;
    private int aggregationDegree;
    /**
     * Names of the aggregation key columns, one per aggParameters entry; they lead the second CSV
     * header row and are joined to form the first.
     */
    private ArrayList<String> firstDegreeHeaders;
    /**
     * Stays empty unless the degree is second.
     */
    private ArrayList<String> secondDegreeHeaders;

    /**
     * One label per value column, in int sum, int max, real sum, real max order, the same order
     * AggregatedDataRow.calculateProbabilities fills its list.
     */
    private ArrayList<String> probabilitiesHeader;


    /**
     * Header lists come from inputFileFormat, so it must be non-null and every index in
     * aggParameters and secondDegreeIndex must exist in its key header list.
     */
    public AggregatedData(ArrayList<AggregatedDataRow> aggregatedData, InputFileFormat inputFileFormat, TreeSet<Integer> aggParameters, int aggregationDegree, TreeSet<Integer> secondDegreeIndex, ArrayList<Integer> keysPerEpoch)
    {
        this.aggregatedData = aggregatedData;
        this.inputFileFormat = inputFileFormat;
        this.aggParameters = aggParameters;
        this.aggregationDegree = aggregationDegree;

        calculateProbabilitiesHeader(inputFileFormat);

        firstDegreeHeaders = new ArrayList<String>();
        for(Integer i : aggParameters)
        {
            firstDegreeHeaders.add(inputFileFormat.getKeysHeader().get(i));
        }

        secondDegreeHeaders = new ArrayList<String>();
        // For the first degree secondDegreeIndex is never read, so it may be null there.
        if(aggregationDegree == AGGREGATION_DEGREE_SECOND)
        {
            setSecondDegreeHeaders(secondDegreeIndex);
        }
    }

    public ArrayList<AggregatedDataRow> getAggregatedData(){return aggregatedData;}
    public InputFileFormat getInputFileFormat(){return inputFileFormat;}
    public TreeSet<Integer> getAggParameters(){return aggParameters;}
    public int getAggregationDegree(){return aggregationDegree;}

    public ArrayList<String> getProbabilitiesHeader(){return probabilitiesHeader;}

    public ArrayList<String> getSecondDegreeHeaders(){return secondDegreeHeaders;}
    /**
     * Appends rather than replaces, so a second call adds the same names again; the constructor
     * calls it once on a fresh list.
     */
    public void setSecondDegreeHeaders(TreeSet<Integer> index)
    {
        for(Integer currIndex : index)
        {
            secondDegreeHeaders.add(inputFileFormat.getKeysHeader().get(currIndex));
        }
    }

    /**
     * Each header gets its first letter upper-cased and is wrapped, so "bytes" becomes "p(Bytes)".
     */
    private void calculateProbabilitiesHeader(InputFileFormat inputFileFormat)
    {
        probabilitiesHeader = new ArrayList<String>();

        for(String header : inputFileFormat.getIntSumValsHeader())
        {
            probabilitiesHeader.add("p("+header.substring(0,1).toUpperCase() + header.substring(1) + ")");
        }
        for(String header : inputFileFormat.getIntMaxValsHeader())
        {
            probabilitiesHeader.add("p("+header.substring(0,1).toUpperCase() + header.substring(1) + ")");
        }
        for(String header : inputFileFormat.getRealSumValsHeader())
        {
            probabilitiesHeader.add("p("+header.substring(0,1).toUpperCase() + header.substring(1) + ")");
        }
        for(String header : inputFileFormat.getRealMaxValsHeader())
        {
            probabilitiesHeader.add("p("+header.substring(0,1).toUpperCase() + header.substring(1) + ")");
        }
    }


    /**
     * Returns one summary row per epoch, starting from the first row's epoch and rising by one;
     * its flow count and each metric entry are the sum of the capacity largest values seen in that
     * epoch. Rows must be grouped by epoch in ascending order. capacity must be at least 1,
     * because PriorityQueue rejects a smaller initial capacity.
     */
    public ArrayList<AggregatedDataRow> getTopTalkers(int capacity)
    {
        ArrayList<AggregatedDataRow> result = new ArrayList<AggregatedDataRow>();
        if(Objects.isNull(aggregatedData) || aggregatedData.size() == 0)
            return result;

        long activeEpoch = this.aggregatedData.get(0).getValue().getEpoch();

        // PriorityQueue keeps its smallest element at the head, so a queue capped at capacity
        // holds the largest values seen, with the weakest candidate ready to be evicted.
        PriorityQueue<Integer> flowCountPQ = new PriorityQueue<Integer>(capacity);

        // One queue per metric column, sized from the first row; every later row is expected to
        // have the same list lengths.
        ArrayList<PriorityQueue<Integer>> secondDegList = new ArrayList<PriorityQueue<Integer>>();
        for(int i=0; i<aggregatedData.get(0).getValue().getSecondDegreeCounts().size(); i++)
            secondDegList.add(new PriorityQueue<Integer>(capacity));

        ArrayList<PriorityQueue<Long>> sumIntList = new ArrayList<PriorityQueue<Long>>();
        for(int i=0; i<aggregatedData.get(0).getValue().getIntSumValues().size(); i++)
            sumIntList.add(new PriorityQueue<Long>(capacity));

        ArrayList<PriorityQueue<Long>> maxIntList = new ArrayList<PriorityQueue<Long>>();
        for(int i=0; i<aggregatedData.get(0).getValue().getIntMaxValues().size(); i++)
            maxIntList.add(new PriorityQueue<Long>(capacity));

        ArrayList<PriorityQueue<Double>> sumRealList = new ArrayList<PriorityQueue<Double>>();
        for(int i=0; i<aggregatedData.get(0).getValue().getRealSumValues().size(); i++)
            sumRealList.add(new PriorityQueue<Double>(capacity));

        ArrayList<PriorityQueue<Double>> maxRealList = new ArrayList<PriorityQueue<Double>>();
        for(int i=0; i<aggregatedData.get(0).getValue().getRealMaxValues().size(); i++)
            maxRealList.add(new PriorityQueue<Double>(capacity));


        // Reused for every epoch; the getTopTalkersList helpers clear and refill them before each
        // summary row is built.
        ArrayList<Integer> topTalkerSecondDegList = new ArrayList<Integer>();
        ArrayList<Long> topTalkerSumIntList = new ArrayList<Long>();
        ArrayList<Long> topTalkerMaxIntList = new ArrayList<Long>();
        ArrayList<Double> topTalkerSumRealList = new ArrayList<Double>();
        ArrayList<Double> topTalkerMaxRealList = new ArrayList<Double>();

        // Union of the attack labels of all rows in the active epoch.
        HashSet<String> attackLabelsSet = new HashSet<String>();
        // Set after an epoch is emitted and reset whenever a row is consumed.
        boolean calculated = false;
        int j = 0;
        while(j<aggregatedData.size())
        {
            AggregatedDataRow currRow = aggregatedData.get(j);
            long currEpoch = currRow.getValue().getEpoch();
            if(currEpoch == activeEpoch)
            {
                FeatureValue currValue = currRow.getValue();

                // Same bounded-heap rule as addToQueue. With capacity 2 and flow counts 5, 3, 8,
                // the queue first holds 3 and 5; then 8 beats the head 3, leaving 5 and 8, whose
                // sum 13 becomes the epoch's flow count.
                if(flowCountPQ.size() < capacity)
                {
                    flowCountPQ.add(currValue.getFlowCount());
                }
                else if(flowCountPQ.size() > 0 && flowCountPQ.peek() < currValue.getFlowCount())
                {
                    flowCountPQ.poll();
                    flowCountPQ.add(currValue.getFlowCount());
                }

                for(int i=0; i<currValue.getSecondDegreeCounts().size(); i++)
                {
                    addToQueue(capacity, secondDegList.get(i), currValue.getSecondDegreeCounts().get(i));
                }
                for(int i=0; i<currValue.getIntSumValues().size(); i++)
                {
                    addToQueue(capacity, sumIntList.get(i), currValue.getIntSumValues().get(i));
                }
                for(int i=0; i<currValue.getIntMaxValues().size(); i++)
                {
                    addToQueue(capacity, maxIntList.get(i), currValue.getIntMaxValues().get(i));
                }
                for(int i=0; i<currValue.getRealSumValues().size(); i++)
                {
                    addToQueue(capacity, sumRealList.get(i), currValue.getRealSumValues().get(i));
                }
                for(int i=0; i<currValue.getRealMaxValues().size(); i++)
                {
                    addToQueue(capacity, maxRealList.get(i), currValue.getRealMaxValues().get(i));
                }
                attackLabelsSet.addAll(currValue.getAttackLabels());
                j++;
                calculated = false;
            }
            else
            {
                // close the active epoch; the current row is examined again against the next epoch
                int topTalkerFlowCount = 0;
                // Summing the heap contents gives the total of the top capacity flow counts;
                // iteration order does not matter for a sum.
                for(Integer currFlowCnt : flowCountPQ)
                {
                    topTalkerFlowCount += currFlowCnt;
                }
                flowCountPQ.clear();

                getTopTalkersListInt(secondDegList, topTalkerSecondDegList);
                getTopTalkersListLong(sumIntList, topTalkerSumIntList);
                getTopTalkersListLong(maxIntList, topTalkerMaxIntList);
                getTopTalkersListDouble(sumRealList, topTalkerSumRealList);
                getTopTalkersListDouble(maxRealList, topTalkerMaxRealList);

                FeatureValue topTalkerValue = new FeatureValue(activeEpoch, topTalkerFlowCount, topTalkerSecondDegList, topTalkerSumIntList, topTalkerMaxIntList, topTalkerSumRealList, topTalkerMaxRealList, attackLabelsSet);
                // Cleared after the summary is built, so the next epoch starts with no labels.
                attackLabelsSet.clear();

                // Summary rows carry no key, so AggregatedDataRow.toCsvLine returns null for them.
                AggregatedDataRow topTalkerRow = new AggregatedDataRow(null, topTalkerValue);
                result.add(topTalkerRow);

                // Advancing by exactly one means a skipped epoch number yields a summary of empty
                // queues, with zero flow count and zero metric sums.
                activeEpoch +=1;
                calculated = true;
            }
        }
        // Emits the final epoch, which never reaches the else branch because no later row follows
        // it. Since j only advances in the branch that resets the flag, this block runs whenever
        // the data is non-empty.
        if(!calculated)
        {
            int topTalkerFlowCount = 0;
            for(Integer currFlowCnt : flowCountPQ)
            {
                topTalkerFlowCount += currFlowCnt;
            }
            flowCountPQ.clear();

            getTopTalkersListInt(secondDegList, topTalkerSecondDegList);
            getTopTalkersListLong(sumIntList, topTalkerSumIntList);
            getTopTalkersListLong(maxIntList, topTalkerMaxIntList);
            getTopTalkersListDouble(sumRealList, topTalkerSumRealList);
            getTopTalkersListDouble(maxRealList, topTalkerMaxRealList);

            FeatureValue topTalkerValue = new FeatureValue(activeEpoch, topTalkerFlowCount, topTalkerSecondDegList, topTalkerSumIntList, topTalkerMaxIntList, topTalkerSumRealList, topTalkerMaxRealList, attackLabelsSet);

            AggregatedDataRow topTalkerRow = new AggregatedDataRow(null, topTalkerValue);
            result.add(topTalkerRow);
        }

        return result;
    }

    /**
     * Keeps at most capacity values: it fills until full, then replaces the head only when the new
     * value is strictly larger, so a tie with the current minimum is dropped. The Long and Double
     * overloads below follow the same rule.
     */
    private void addToQueue(int capacity, PriorityQueue<Integer> currQueue, Integer currValue)
    {
        if(currQueue.size() < capacity)
        {
            currQueue.add(currValue);
        }
        else if(currQueue.size() > 0 && currQueue.peek() < currValue)
        {
            currQueue.poll();
            currQueue.add(currValue);
        }
    }
    private void addToQueue(int capacity, PriorityQueue<Long> currQueue, Long currValue)
    {
        if(currQueue.size() < capacity)
        {
            currQueue.add(currValue);
        }
        else if(currQueue.size() > 0 && currQueue.peek() < currValue)
        {
            currQueue.poll();
            currQueue.add(currValue);
        }
    }
    private void addToQueue(int capacity, PriorityQueue<Double> currQueue, Double currValue)
    {
        if(currQueue.size() < capacity)
        {
            currQueue.add(currValue);
        }
        else if(currQueue.size() > 0 && currQueue.peek() < currValue)
        {
            currQueue.poll();
            currQueue.add(currValue);
        }
    }

    /**
     * Clears the output list, then appends one sum per queue in list order, emptying each queue so
     * it is ready for the next epoch; an empty queue contributes 0.
     */
    private void getTopTalkersListInt(ArrayList<PriorityQueue<Integer>> pqList, ArrayList<Integer> topTalkersList)
    {
        topTalkersList.clear();
        for(PriorityQueue<Integer> currQueue : pqList)
        {
            int currSum = 0;
            for(Integer elem : currQueue)
            {
                currSum += elem;
            }
            currQueue.clear();
            topTalkersList.add(currSum);
        }
    }
    private void getTopTalkersListLong(ArrayList<PriorityQueue<Long>> pqList, ArrayList<Long> topTalkersList)
    {
        topTalkersList.clear();
        for(PriorityQueue<Long> currQueue : pqList)
        {
            long currSum = 0l;
            for(Long elem : currQueue)
            {
                currSum += elem;
            }
            currQueue.clear();
            topTalkersList.add(currSum);
        }
    }
    private void getTopTalkersListDouble(ArrayList<PriorityQueue<Double>> pqList, ArrayList<Double> topTalkersList)
    {
        topTalkersList.clear();
        for(PriorityQueue<Double> currQueue : pqList)
        {
            double currSum = 0;
            for(Double elem : currQueue)
            {
                currSum += elem;
            }
            currQueue.clear();
            topTalkersList.add(currSum);
        }
    }

    /**
     * Builds a ranking table: the two header rows, then for each column from the first
     * second-degree column to the end, the capacity rows with the largest values in that column,
     * in descending order. The start offset of key count plus 2 skips the key, epoch and N/A
     * columns. With 2 keys and 1 second-degree header there are 10 columns, so columns 4 to 9 give
     * six blocks, and a row can appear in several.
     */
    public List<String[]> topTalkersToCsv(int capacity)
    {
        List<String[]> topTalkersHeadersAndLines = getCsvHeaders();

        getHeader1Cell();
        int noncomparableColumnsNumber = firstDegreeHeaders.size();
        int columnNumber = topTalkersHeadersAndLines.get(0).length;

        // Sorting a copy leaves aggregatedData in its stored order; each pass re-sorts the whole
        // copy by the next column.
        List<AggregatedDataRow> sortedData = aggregatedData.stream().collect(Collectors.toList());
        for(int i=noncomparableColumnsNumber + 2; i<columnNumber; i++)
        {
            sortedData.sort(AggregatedDataRow.reverseComparator(i));
            for(int j=0; j<Math.min(capacity, sortedData.size()); j++){
                String [] line = sortedData.get(j).toCsvLine();
                topTalkersHeadersAndLines.add(line);
            }
        }


        return topTalkersHeadersAndLines;
    }

    /**
     * Full dump: the two header rows followed by one line per row, in stored order.
     */
    public List<String[]> toCsv()
    {
        List<String[]> headerAndLines = getCsvHeaders();
        for(AggregatedDataRow row : aggregatedData)
        {
            headerAndLines.add(row.toCsvLine());
        }
        return headerAndLines;
    }

    /**
     * Both header rows have aggParameters.size() + 7 + secondDegreeHeaders.size() cells. This
     * matches AggregatedDataRow.toCsvLine when a row has one key fragment per aggregation
     * parameter and as many second-degree probabilities as there are second-degree headers.
     */
    private List<String[]> getCsvHeaders()
    {
        List<String[]> headerLines = new ArrayList<String []>();

        int columnNumber = aggParameters.size() + 1 /*epoch*/  + 1 /*N/A*/ + (Objects.nonNull(secondDegreeHeaders) ? secondDegreeHeaders.size() : 0) + 1 /*flowCount*/ + 4 /*srcB, srcP, dstB, dstP*/;

        // The first row repeats the joined key names in every cell, so each table names its
        // aggregation key.
        String header1Cell = getHeader1Cell();
        String [] header1 = new String[columnNumber];
        for(int i=0; i<columnNumber; i++)
        {
            header1[i] = header1Cell;
        }
        headerLines.add(header1);

        String [] header2 = new String[columnNumber];

        for(int j=0; j<firstDegreeHeaders.size(); j++)
        {
            header2[j] = firstDegreeHeaders.get(j);
        }
        // Example with keys a, b and second-degree header c: a, b, epoch, N/A, c, flowCount, srcB,
        // srcP, dstB, dstP.
        header2[firstDegreeHeaders.size() + 0] = "epoch";
        header2[firstDegreeHeaders.size() + 1] = "N/A";
        for(int j=0; j<secondDegreeHeaders.size(); j++)
        {
            header2[firstDegreeHeaders.size() + 2 + j] = secondDegreeHeaders.get(j);
        }
        header2[firstDegreeHeaders.size() + 2 + secondDegreeHeaders.size()] = "flowCount";
        header2[firstDegreeHeaders.size() + 3 + secondDegreeHeaders.size()] = "srcB";
        header2[firstDegreeHeaders.size() + 4 + secondDegreeHeaders.size()] = "srcP";
        header2[firstDegreeHeaders.size() + 5 + secondDegreeHeaders.size()] = "dstB";
        header2[firstDegreeHeaders.size() + 6 + secondDegreeHeaders.size()] = "dstP";
        headerLines.add(header2);

        return headerLines;
    }

    /**
     * Joins the key names with hyphens, so names x and y give "x-y"; returns the markers NULL! or
     * EMPTY when there is nothing to join.
     */
    public String getHeader1Cell()
    {
        if(Objects.isNull(firstDegreeHeaders))
            return "NULL!";
        else if(firstDegreeHeaders.isEmpty())
            return "EMPTY";

        StringBuilder header1CellBuilder = new StringBuilder(firstDegreeHeaders.get(0));
        for(int i=1; i<firstDegreeHeaders.size(); i++)
        {
            header1CellBuilder.append('-').append(firstDegreeHeaders.get(i));
        }
        String header1Cell = header1CellBuilder.toString();
        return header1Cell;
    }

    /**
     * Lists every key header of the input format, not only the aggregated ones, then each row
     * through AggregatedDataRow.toString, which reads the row key.
     */
    @Override
    public String toString()
    {
        StringBuilder stringRepresentation = new StringBuilder("Aggregated data: \n");
        stringRepresentation.append("\t aggregationDegree ").append(aggregationDegree).append('\n');
        if(Objects.isNull(aggregatedData))
        {
            stringRepresentation.append("\t aggregatedData is NULL\n");
        } else if(aggregatedData.isEmpty())
        {
            stringRepresentation.append("\t aggregatedData is EMPTY\n");
        }
        else{
            stringRepresentation.append("\t aggregaed data is empty ").append(aggregatedData.isEmpty()).append('\n').append('\n');
            stringRepresentation.append('\t');
            for(String keyHeader : inputFileFormat.getKeysHeader())
                stringRepresentation.append(keyHeader).append("|");
            stringRepresentation.append('\n');
            stringRepresentation.append('\t');

            if(aggregationDegree == AGGREGATION_DEGREE_SECOND)
            {
                for(String secondDegreeHeader : secondDegreeHeaders)
                    stringRepresentation.append(secondDegreeHeader).append("||");
                stringRepresentation.append('\n');
                stringRepresentation.append('\t');
            }

            for(AggregatedDataRow row : aggregatedData)
            {
                stringRepresentation.append(row.toString()).append('\n').append('\t');
            }
            stringRepresentation.append('\n');

        }
        stringRepresentation.append('\n').append('\n').append('\n').append('\n');

        return stringRepresentation.toString();
    }
}
