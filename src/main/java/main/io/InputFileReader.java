/*
 * Turns rows of CSV cells into InputDataRow objects, using a format read from a classpath JSON
 * resource, and returns them as InputFileData ordered by timestamp. The constructor loads the
 * format and its critical column indexes, and readCsvLines and both readRow overloads depend on
 * them. readCsvLines resets the shared currInputFileList, and internalReadRow then builds each row
 * through readRow and appends it there. readFile does the same job from a file path, using its own
 * locally loaded format and list instead of the instance state.
 */
package main.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import main.structures.InputDataRow;
import main.structures.InputFileData;
import main.structures.InputFileFormat;

public class InputFileReader {
    private static final String CSV_SPLIT = ",";

    /**
     * This list is an instance field; each readCsvLines call replaces it with a new list before
     * collecting rows.
     */
    ArrayList<InputDataRow> currInputFileList = new ArrayList<>();
    /**
     * Set once by the constructor; readCsvLines returns null while it is still null.
     */
    InputFileFormat inputFileFormat;

    /**
     * Indexes of the cells that decide a row's bidirectional flag, copied from the format in the
     * constructor.
     */
    TreeSet<Integer> criticalColumns;

    public InputFileFormat getInputFileFormat() {
        return inputFileFormat;
    }

    public TreeSet<Integer> getCriticalColumns(){
        return criticalColumns;
    }

    public InputFileReader() {
        // The leading slash resolves the name from the classpath root rather than relative to this
        // class's package.
        InputStream resource =  getClass().getResourceAsStream("/data_set_description.json");
        try (Reader reader = new InputStreamReader(resource)) {
            inputFileFormat = InputFileFormat.getInputFileFormat(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        criticalColumns = inputFileFormat.getCriticalColumns();
    }

    public InputFileData readCsvLines(List<String[]> inputData){
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");

        for (String[] line : inputData){
            System.out.println(Arrays.toString(line));
        }

        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");
        System.out.println("JANE JANE JANE");

        if (inputFileFormat == null) { return null; }

        // internalReadRow appends to this field, so without the reset a second call would return
        // the previous call's rows as well.
        currInputFileList = new ArrayList<>();

        boolean needsSort = false;
        // With -1 as the start, the first row never triggers sorting for non-negative timestamps.
        // Example: timestamps 5, 7, 6 set needsSort at 6 because 6 < 7, and after that no more
        // comparisons are made.
        long lastTimestamp = -1L;

        try {
            for (String[] lineSplit: inputData) {
                long currRowTimestamp = internalReadRow(criticalColumns, lineSplit);

                if (!needsSort) {
                    if (currRowTimestamp < lastTimestamp) {needsSort = true;}
                    else {lastTimestamp = currRowTimestamp;}
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failure on any row returns null instead of the rows read so far.
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        if (needsSort) {
            System.out.println("Input file not sorted by selected timestamp...\nSorting...");
            // List.sort is stable, so rows with equal timestamps keep their input order.
            currInputFileList.sort(new Comparator<InputDataRow>() {
                @Override
                public int compare(InputDataRow o1, InputDataRow o2) {
                    long first = o1.getTimestamp();
                    long second = o2.getTimestamp();
                    return Long.compare(first, second);
                }
            });
        }

        System.out.println("Done.");
        System.out.println("Done.");
        System.out.println("Done.");
        System.out.println("Done.");
        System.out.println("Done.");
        System.out.println("Done.");
        System.out.println("Done.");

        for (InputDataRow row : currInputFileList){
            System.out.println(row.getStartTime() + " " + row.getLastTime());
        }

        return new InputFileData(inputFileFormat, currInputFileList);
    }

    private long readRow(TreeSet<Integer> criticalColumns, String[] lineSplit){
        return 0;
    }

    /**
     * Builds one row, appends it to currInputFileList and returns its timestamp so the caller can
     * track whether the input is ordered.
     */
    private long internalReadRow(TreeSet<Integer> criticalColumns, String[] row) throws ParseException, IOException {
        // build new InputDataRow based on row and inputFileFormat
        InputDataRow currRow = readRow(row);
        currInputFileList.add(currRow);

        long currRowTimestamp = currRow.getTimestamp();
        System.out.println("InputFileReader: ROW " + Arrays.toString(row) + " " + currRow.getStartTime() + "-" + currRow.getLastTime());

        return currRowTimestamp;
    }

    @Deprecated
    public InputDataRow readRow(String[] row) throws ParseException, IOException {
        boolean bidirectionalFlow = true;

        // The first critical cell that is empty or numerically zero clears the flag and stops the
        // loop. Example: cells "12" and "0.00" clear it through Double.valueOf, because "0.00"
        // matches neither literal. The empty-string test comes before Double.valueOf, which would
        // throw on "". Any other non-numeric cell makes Double.valueOf throw
        // NumberFormatException.
        for (Integer column: criticalColumns){
            String currCellValue = row[column].trim();

            System.out.println("Critical column index " + column + " " + currCellValue);

            if (currCellValue.equals("0")
                    || currCellValue.equals("0.0")
                    || currCellValue.equals("")
                    || Double.valueOf(currCellValue) == 0.0
            ) {bidirectionalFlow = false; break;}
        }

        InputDataRow currRow = new InputDataRow(row, inputFileFormat, bidirectionalFlow);

        return currRow;
    }

    /**
     * Critical column indexes apply to the array after the epoch is prepended. Example: epoch 100
     * and row ["a","b"] give ["100","a","b"], so index 1 reads "a".
     */
    public InputDataRow readRow(long epoch, long timestamp, String[] row) throws ParseException, IOException {
        // prepend the epoch as the first column
        String[] rowWithEpoch = new String[row.length + 1];

        rowWithEpoch[0] = Long.toString(epoch);
        System.arraycopy(row, 0, rowWithEpoch, 1, row.length);

        boolean bidirectionalFlow = true;

        for (Integer column: criticalColumns){
            String currCellValue = rowWithEpoch[column].trim();

            System.out.println("Critical column index " + column + " " + currCellValue);

            if (currCellValue.equals("0")
                    || currCellValue.equals("0.0")
                    || currCellValue.equals("")
                    || Double.valueOf(currCellValue) == 0.0
            ) {bidirectionalFlow = false; break;}
        }

        InputDataRow currRow = new InputDataRow(epoch, timestamp, rowWithEpoch, inputFileFormat, bidirectionalFlow);

        return currRow;
    }

    @Deprecated
    public InputFileData readFile(String inputFileAbsolutePath, File inputFileFormatFile) {
        // These locals shadow the fields, so this method neither reads nor changes the reader's
        // instance state.
        InputFileFormat inputFileFormat = InputFileFormat.getInputFileFormat(inputFileFormatFile);
        if (inputFileFormat == null) { return null; }

        ArrayList<InputDataRow> currInputFileList = new ArrayList<>();
        TreeSet<Integer> criticalColumns = inputFileFormat.getCriticalColumns();

        boolean needsSort = false;
        long lastTimestamp = -1L;
        int lines = 0;
        // Only the first line can be a header. It counts as data if any of its cells parses as an
        // int.
        boolean currIsHeader = true;

        try (
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(new FileInputStream(inputFileAbsolutePath), "UTF8"))
        ) {
            String line;
            while ((line = br.readLine()) != null) {
                // remove possible BOM (byte order marker)
                if (line.startsWith("\uFEFF")) {line = line.substring(1);}

                // A negative split limit keeps trailing empty fields, so a line ending in empty
                // cells yields as many fields as it has separators plus one.
                String[] lineSplit = line.split(",", -1);
                if (lines == 0) {
                    for (String s : lineSplit){
                        // Example: "time,src,dst" has no integer cell and is skipped as a header,
                        // while "1500,10,20" is kept as the first data row.
                        if (tryParseInt(s)) {
                            currIsHeader = false;
                            break;
                        }
                    }
                }

                if (!currIsHeader) {
                    boolean bidirectionalFlow = true;

                    for (Integer column: criticalColumns){
                        // A line with fewer cells than a critical index throws
                        // ArrayIndexOutOfBoundsException, which the general catch below turns into
                        // a null result.
                        String currCellValue = lineSplit[column].trim();
                        if (currCellValue.equals("0")
                                || currCellValue.equals("0.0")
                                || currCellValue.equals("")
                                || Double.valueOf(currCellValue) == 0.0
                        ) {bidirectionalFlow = false; break;}
                    }

                    InputDataRow currRow = new InputDataRow(lineSplit, inputFileFormat, bidirectionalFlow);
                    currInputFileList.add(currRow);

                    // track the need for sorting
                    long currRowTimestamp = currRow.getTimestamp();
                    if (!needsSort) {
                        if (currRowTimestamp < lastTimestamp) {needsSort = true;}
                        else {lastTimestamp = currRowTimestamp;}
                    }
                }

                // After the first line has been handled, every later line is treated as data.
                currIsHeader = false;
                lines++;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (needsSort) {
            System.out.println("Input file not sorted by selected timestamp...\nSorting...");
            currInputFileList.sort(new Comparator<InputDataRow>() {
                @Override
                public int compare(InputDataRow o1, InputDataRow o2) {
                    long first = o1.getTimestamp();
                    long second = o2.getTimestamp();
                    return Long.compare(first, second);
                }
            });
            System.out.println("Done.");
        }

        return new InputFileData(inputFileFormat, currInputFileList);
    }

    /**
     * Integer.parseInt accepts an optional sign but rejects decimals and anything outside int
     * range. So a first line like "1.5,2.5" counts as a header and is skipped.
     */
    private boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
