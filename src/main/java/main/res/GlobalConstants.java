/*
 * Shared constants: separators for comma- and tab-delimited text, a timestamp pattern, two
 * aggregation degree codes, and integer codes that select Shannon, Renyi or Tsallis entropy.
 */
package main.res;

public final class GlobalConstants {

    public final static String CSV_SPLIT_BY = ",";
    public final static String TSV_SPLIT_BY = "\t";
    public final static String DATE_FORMAT_PATTERN = "yyyy/MM/dd HH:mm:ss";

    public final static int AGGREGATION_DEGREE_FIRST = 1;
    public final static int AGGREGATION_DEGREE_SECOND = 2;

    public final static int SHANNON_ENTROPY = 1;
    public final static int RENYI_ENTROPY = 2;
    public final static int TSALLIS_ENTROPY = 3;

}
