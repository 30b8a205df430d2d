/*
 * Pairs an aggregation key with its accumulated feature values and derives ratios and CSV output
 * for that pair. calculateProbabilities and calculateSecondDegreeProbability fill the ratio fields
 * from totals supplied by the caller. toCsvLine uses whether the second-degree list exists to
 * decide how many second-degree columns a line gets. getLong and reverseComparator read values
 * back through toCsvLine so AggregatedData can rank rows by any CSV column.
 */
package main.structures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public class AggregatedDataRow
{
    private FeatureKey key;
    private FeatureValue value;

    /**
     * Null until calculateProbabilities runs; afterwards it holds one share per value column in
     * int sum, int max, real sum, real max order.
     */
    private ArrayList<Double> probabilities;
    private double flowCountProbability;
    /**
     * Null until calculateSecondDegreeProbability runs; toCsvLine emits second-degree columns only
     * once it is set.
     */
    private ArrayList<Double> secondDegreeProbability;

    public AggregatedDataRow(FeatureKey key,FeatureValue value)
    {
        this.key=key;
        this.value=value;
    }

    public FeatureKey getKey(){return this.key;}
    public FeatureValue getValue(){return this.value;}
    public ArrayList<Double> getProbabilities(){return probabilities;}
    public double getFlowCountProbability(){return flowCountProbability;}
    public ArrayList<Double> getSecondDegreeProbability(){return secondDegreeProbability;}

    /**
     * Each entry is this row's value divided by the matching total, so 30 flows out of 120 gives
     * 0.25. A total of zero or below yields 0 instead of a division. The row's value lists must be
     * at least as long as the totals' lists.
     */
    public void calculateProbabilities(FeatureValue accumulatedValues)
    {
        int accumulatedFlowCount = accumulatedValues.getFlowCount();
        if(accumulatedFlowCount>0)
        {
            flowCountProbability = (double) value.getFlowCount() / accumulatedValues.getFlowCount();
        }
        else {
            flowCountProbability = 0;
        }

        probabilities = new ArrayList<Double>();
        for(int i=0; i<accumulatedValues.getIntSumValues().size(); i++)
        {
            long currAccumulatedIntSumValue = accumulatedValues.getIntSumValues().get(i);
            if(currAccumulatedIntSumValue >0)
            {
                probabilities.add((double) value.getIntSumValues().get(i) / currAccumulatedIntSumValue);
            }
            else {
                probabilities.add(0D);
            }
        }
        for(int i=0; i<accumulatedValues.getIntMaxValues().size(); i++)
        {
            long currAccumulatedIntMaxValue = accumulatedValues.getIntMaxValues().get(i);
            if(currAccumulatedIntMaxValue >0)
            {
                probabilities.add((double) value.getIntMaxValues().get(i) / currAccumulatedIntMaxValue);
            }
            else {
                probabilities.add(0D);
            }
        }
        for(int i=0; i<accumulatedValues.getRealSumValues().size(); i++)
        {
            double currAccumulatedRealSumValue = accumulatedValues.getRealSumValues().get(i);
            if(currAccumulatedRealSumValue >0)
            {
                probabilities.add(value.getRealSumValues().get(i) / currAccumulatedRealSumValue);
            }
            else {
                probabilities.add(0D);
            }
        }
        for(int i=0; i<accumulatedValues.getRealMaxValues().size(); i++)
        {
            double currAccumulatedRealMaxValue = accumulatedValues.getRealMaxValues().get(i);
            if(currAccumulatedRealMaxValue >0)
            {
                probabilities.add(value.getRealMaxValues().get(i) / currAccumulatedRealMaxValue);
            }
            else {
                probabilities.add(0D);
            }
        }
    }



    /**
     * Index i holds the row's second-degree count i divided by totalCount at i, or 0 where that
     * total is not positive; the list is rebuilt on each call.
     */
    public void calculateSecondDegreeProbability(ArrayList<Integer> totalCount)
    {
        this.secondDegreeProbability = new ArrayList<Double>();

        for(int i=0; i<totalCount.size(); i++)
        {
            if(totalCount.get(i)>0)
                this.secondDegreeProbability.add(i,(double)value.getSecondDegreeCounts().get(i) / totalCount.get(i));
            else
                this.secondDegreeProbability.add(i, 0D);
        }
    }

    @Override
    public String toString(){
        StringBuilder stringRepresentation = new StringBuilder();
        // Requires a non-null key; the second-degree probabilities follow the epoch, or a marker
        // when they have not been calculated.
        stringRepresentation.append(Arrays.toString(key.getKeyFragments())).append(": flows ").append(value.getFlowCount()).append(" epoch ").append(value.getEpoch());
        if(Objects.nonNull(secondDegreeProbability))
        {
            for(Double probability : secondDegreeProbability)
            {
                if(Objects.nonNull(probability)) stringRepresentation.append(" " + probability.toString());
                else stringRepresentation.append(" probability je NULL");
            }
        }
        else{
            stringRepresentation.append(" this.secondDegreeProbability je NULL");
        }


        return stringRepresentation.toString();
    }

    /**
     * Lays out the same columns as AggregatedData's header row: key fragments, epoch, the literal
     * N/A, second-degree counts, flow count, then four slots headed srcB, srcP, dstB and dstP for
     * the int sum values. The second-degree cells hold raw counts; the probability list only fixes
     * how many there are. Returns null after printing a message when the key or its fragments are
     * missing.
     */
    public String[] toCsvLine()
    {
        if(Objects.isNull(key))
        {
            System.out.println("Aggregated data: key je null");
            return null;
        }
        else if(Objects.isNull(key.getKeyFragments()))
        {
            System.out.println("Aggregated data: key.getKeyFragments je null");
            return null;
        }

        //key fragments, 1 epoch, 1 N/A, secondDegree.size(), 1 flowcount, 4 int sum values
        int firstDegreeColumnsNumber = key.getKeyFragments().length;
        int secondDegreeColumnsNumber = Objects.nonNull(secondDegreeProbability) ? secondDegreeProbability.size() : 0;
        int csvRowLength = firstDegreeColumnsNumber + 1 + 1 + secondDegreeColumnsNumber + 1 + 4;

        String [] csvRow = new String[csvRowLength];

        //add first degree
        for(int i=0; i<key.getKeyFragments().length; i++)
        {
            csvRow[i] = key.getKeyFragments()[i];
        }
        //add epoch
        csvRow[key.getKeyFragments().length + 0] = Long.toString(value.getEpoch());
        //add N/A
        csvRow[key.getKeyFragments().length + 1] = "N/A";
        //add second degree counts
        if(Objects.nonNull(secondDegreeProbability))
        {
            for(int j=0; j<secondDegreeProbability.size(); j++)
            {
                // A null count is written as "-".
                csvRow[key.getKeyFragments().length + 2 + j] = Objects.nonNull(value.getSecondDegreeCounts().get(j)) ? value.getSecondDegreeCounts().get(j).toString() : "-";
            }
        }
        //add flow count
        csvRow[key.getKeyFragments().length + 2 + secondDegreeColumnsNumber] = Integer.toString(value.getFlowCount());

        //add int sum values
        for(int i=0; i<value.getIntSumValues().size(); i++)
        {
            csvRow[key.getKeyFragments().length + 2 + secondDegreeColumnsNumber + 1 + i] = value.getIntSumValues().get(i).toString();
        }


        return csvRow;
    }

    /**
     * Returns -1 for an index outside the line or for text that is not a whole number, such as
     * N/A, so those cells sort last in reverseComparator.
     */
    Long getLong(int columnIndex)
    {
        try{
            String [] csvLine = this.toCsvLine();
            if (columnIndex < 0 || columnIndex >= csvLine.length) {
                return -1l;
            } else {
                return Long.parseLong(csvLine[columnIndex]);
            }
        } catch (NumberFormatException ne)
        {
            return -1L;
        }
    }


    /**
     * Orders rows by the numeric value in one CSV column, largest first, with null rows after all
     * others; each comparison rebuilds both CSV lines.
     */
    static Comparator<AggregatedDataRow> reverseComparator(int csvColumnIndex) {
        Comparator<AggregatedDataRow> cmp = new Comparator<AggregatedDataRow>() {
            @Override
            public int compare(AggregatedDataRow o1, AggregatedDataRow o2) {
                if (o1 == o2) return 0;
                if (o1 == null) return 1;
                if (o2 == null) return -1;

                final Long value1 = o1.getLong(csvColumnIndex);
                final Long value2 = o2.getLong(csvColumnIndex);
                // Comparing the unboxed values matters, because == on two Long objects compares
                // references and equal large values could look different.
                if(value1.longValue() == value2.longValue()) return 0;
                if(value1 <value2) return 1;
                return -1;
            }
        };

        return cmp;
    }

}
