/*
 * Writes table models, filter sets and advanced-processing results to disk as comma-separated or
 * JSON text. The table and filter exports pick a free file name by adding "(n)" until no such file
 * exists, then write it once. The advanced-processing export instead builds a timestamped name and
 * appends to that file, writing its two header lines only when the file does not exist yet. In
 * that export, each source's columns end with "|||" so blocks from several sources can sit side by
 * side, and appendCSVSideways joins two such CSVs line by line under the first file's name. The
 * exporters print an IOException, while the merge throws it.
 */
package main.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import javax.swing.table.TableModel;

import main.logic.Filter;
import main.logic.FilterMatrix;
import main.structures.AdvancedProcessingData;
import main.structures.AggregatedData;
import main.structures.AggregatedDataRow;
import main.structures.EntropyResult;
import main.structures.InputFileFormat;

/***
 * Class which is responsible for writing the data into the output file.
 *
 */

public class OutputFileWriter {

    /**
     * Writes one line of column names, then one line per model row, with splitter after every
     * cell, so each line ends with a trailing separator. Cells are written through toString, so a
     * null cell throws NullPointerException.
     */
    public static void exportToExcel(TableModel dataModel, String absolutePath, String splitter) {
        try{
            String fileName = absolutePath;
            // The extension check ignores case, so "out.CSV" is kept as given while "out" becomes
            // "out.csv".
            if (!absolutePath.toLowerCase().endsWith(".csv"))
                    fileName += ".csv";

            File toWriteFile = new File(fileName);
            int counter = 1;
            while (toWriteFile.exists()){
                // Cuts the four-character extension and tries "name(1).csv", "name(2).csv" and so
                // on until one is free. For example, if report.csv and report(1).csv both exist,
                // the result is report(2).csv.
                toWriteFile = new File(fileName.substring(0, fileName.length()-4) + "(" + (counter) + ").csv");
                counter++;
            }

            try (FileWriter excel = new FileWriter(toWriteFile)) {

            for(int i = 0; i < dataModel.getColumnCount(); i++){
                excel.append(dataModel.getColumnName(i) + splitter);
            }

            excel.append("\n");

            for(int i = 0; i < dataModel.getRowCount(); i++) {
                for(int j = 0; j < dataModel.getColumnCount(); j++) {
                    excel.append(dataModel.getValueAt(i,j).toString() + splitter);
                }
                excel.append("\n");
            }

            excel.flush();
            excel.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Comma-separated variant of exportToExcel, with the same free-name choice and trailing
     * separator on each line.
     */
    public static void exportToCsv(TableModel dataModel, String absolutePath) {
        exportToExcel(dataModel, absolutePath, ",");
    }

    /**
     * Builds the JSON text in memory from the matrix operator and each filter's own JSON string,
     * then writes it in one call to a new file. The free name is chosen as in exportToExcel, but
     * with the five-character ".json" suffix.
     */
    public static void exportFilters(FilterMatrix filterMatrix, String absolutePath) {
        try{
            String fileName = absolutePath;
            if (!absolutePath.toLowerCase().endsWith(".json"))
                fileName += ".json";

            File toWriteFile = new File(fileName);
            int counter = 1;
            while (toWriteFile.exists()){
                toWriteFile = new File(fileName.substring(0, fileName.length()-5) + "(" + (counter) + ").json");
                counter++;
            }

            try (FileWriter jsonFileWriter = new FileWriter(toWriteFile)) {
            StringBuilder jsonText = new StringBuilder();

            jsonText.append("{\n\t\"filterMatrixOperator\" : ");
            // Operator value 0 is written as AND, and any other value is written as OR.
            if (filterMatrix.getOperator() == 0)
                jsonText.append("\"AND\"");
            else
                jsonText.append("\"OR\"");
            jsonText.append(",");

            jsonText.append("\n\t\"filters\" : [\n");
            for (Filter filter : filterMatrix.getFiltersList()){
                jsonText.append(filter.toJSONString());
                jsonText.append(",\n");
            }
            // After the loop, the text ends with ",\n" from the last filter, so removing the
            // character at length-2 drops that comma and keeps the newline. With no filters the
            // text ends with "[\n", the character at length-2 is '[', and nothing is removed.
            if (jsonText.charAt(jsonText.length() - 2) == ',')
                jsonText.deleteCharAt(jsonText.length() - 2); // Removing the last ,

            jsonText.append("\t]\n}");

            jsonFileWriter.append(jsonText.toString());
            jsonFileWriter.flush();
            jsonFileWriter.close();
            }

        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Appends advanced-processing rows to the CSV named by getFileNameWithTimeStamp and returns
     * that name, or null when there are no top-talker rows. The name does not change within the
     * same hour, so calls in that hour append to one file, and only the call that creates the file
     * writes headers.
     */
    public static String exportAdvancedProcessing(
        ArrayList<AdvancedProcessingData> advancedData,
        InputFileFormat inputFileFormat,
        String absolutePath,
        ArrayList<ArrayList<AggregatedDataRow>> topTalkersList)
    {
        // Stops early when the list of top-talker lists is null or empty.
        if (Objects.isNull(topTalkersList) ||
            ( Objects.nonNull(topTalkersList) && topTalkersList.isEmpty() )
        ) {
            return null;
        } else {
            // Also stops when every inner list is null or empty; one non-empty list is enough to
            // go on.
            boolean allElementsAreEmpty = true;
            for (ArrayList<AggregatedDataRow> topTalkers : topTalkersList) {
                allElementsAreEmpty = allElementsAreEmpty &&
                    ( Objects.isNull(topTalkers) ||
                        ( Objects.nonNull(topTalkers) && topTalkers.isEmpty() )
                    );
            }

            if (allElementsAreEmpty) {
                return null;
            }
        }
        System.out.println("DEV: writing to file: " + absolutePath +
            " topTalkersList.size() " + (Objects.nonNull(topTalkersList) ? topTalkersList.size() : "NULL"));

        String fileNameWithTimestamp = getFileNameWithTimeStamp(absolutePath);
        try{
            String fileName = fileNameWithTimestamp;
            // The extension is tested on absolutePath, but the timestamped name keeps everything
            // from the first ']' onward, so both names end the same way.
            if (!absolutePath.toLowerCase().endsWith(".csv"))
                fileName += ".csv";

            // Whether the file exists is checked before opening it, because FileWriter in append
            // mode creates a missing file.
            boolean fileExists = new File(fileName).isFile();
            boolean writeHeaders = !fileExists;

            try (FileWriter excel = new FileWriter(fileName, true)) {


            // maxRow is the length of the longest list and sets how many data lines the body
            // writes; shorter sources are padded to that length.
            int maxRow = 0;

            if (topTalkersList == null) {
                for (AdvancedProcessingData currData : advancedData) {

                    maxRow = currData.getAggregatedData().getAggregatedData().size() > maxRow ?
                        currData.getAggregatedData().getAggregatedData().size() :
                        maxRow;
                }
            } else {
                for (ArrayList<AggregatedDataRow> currData : topTalkersList) {
                    if (currData == null)
                        continue;
                    maxRow = currData.size() > maxRow ?
                        currData.size() :
                        maxRow;
                }
            }


            // The first header line repeats each source's name once per column so each column can
            // be traced to its source block; the second header line names the fields.
            if (writeHeaders) {
                System.out.println("exportAdvancedProcessing writing headers");
                for (int i = 0; i < advancedData.size(); i++) {
                    // Drops the last eight characters of the source file name; a name shorter than
                    // eight characters throws StringIndexOutOfBoundsException.
                    String nameNoDetails = advancedData.get(i).getFileName().substring(0, advancedData.get(i).getFileName().length() - 8);
                    System.out.println("exportAdvancedProcessing nameNoDetails " + nameNoDetails);
                    // A source with no aggregated rows gets no header columns at all.
                    if (advancedData.get(i).getAggregatedData().getAggregatedData().size() == 0) {
                        System.out.println("exportAdvancedProcessing advancedData.get(i).getAggregatedData().getAggregatedData().size() == 0 continuing, i. e. skipping iteration");
                        continue;
                    }
                    // Uses the character length of the first row's empty-value string as the count
                    // of value columns, which equals the comma count when that string holds only
                    // commas.
                    int commaCount = advancedData.get(i).getAggregatedData().getAggregatedData().get(0).getValue().toAdvancedEmptyProcessingCSVString().length();

                    if (topTalkersList == null) {
                        for (int j = 0; j < advancedData.get(i).getAggregatedData().getAggregatedData().get(0).getKey().getKeyFragments().length; j++) {
                            excel.append(nameNoDetails);
                            excel.append(",");
                        }
                    }


                    for (int j = 0; j < commaCount; j++) {
                        excel.append(nameNoDetails);
                        excel.append(",");
                    }
                    // If top talkers selected then we need also this column to be appended
                    if (topTalkersList != null) {
                        excel.append(nameNoDetails);
                        excel.append(",");
                    }
                    // One column per entropy header entry, for each entropy result of the source.
                    for (EntropyResult er : advancedData.get(i).getEntropyResults()){
                        for (int j = 0; j < er.getEntropyHeader().size(); j++){
                            excel.append(nameNoDetails);
                            excel.append(",");
                        }
                    }

                    // "|||" closes the source's block; a comma goes between blocks but not after
                    // the last one.
                    excel.append("|||");

                    if (i < advancedData.size() - 1)
                        excel.append(",");
                }
                excel.append("\n");
                for (int i = 0; i < advancedData.size(); i++) {
                    AggregatedData aggData = advancedData.get(i).getAggregatedData();
                    if (aggData.getAggregatedData().size() == 0) {
                        continue;
                    }

                    // Key Header
                    if (topTalkersList == null){
                        // Each aggregation parameter is an index into the input format's key
                        // header list.
                        for (Integer key : aggData.getAggParameters()) {
                            excel.append(inputFileFormat.getKeysHeader().get(key));
                            excel.append(",");
                        }
                    }

                    // Fixed columns epoch and attacks come first, then one D(...) column for each
                    // second-degree header of the source.
                    excel.append("epoch");
                    excel.append(",");
                    excel.append("attacks");
                    excel.append(",");
                    for (String countByHeader : advancedData.get(i).getAggregatedData().getSecondDegreeHeaders()) {
                        excel.append("D(" + countByHeader + ")");
                        excel.append(",");
                    }
                    // Value Header
                    excel.append("flowCount");
                    excel.append(",");

                    // Value headers come from the input format in a fixed order: integer sums,
                    // integer maxima, real sums, real maxima.
                    for (String intSumHeader : inputFileFormat.getIntSumValsHeader()) {
                        excel.append(intSumHeader);
                        excel.append(",");
                    }
                    for (String intMaxHeader : inputFileFormat.getIntMaxValsHeader()) {
                        excel.append(intMaxHeader);
                        excel.append(",");
                    }

                    for (String realSumHeader : inputFileFormat.getRealSumValsHeader()) {
                        excel.append(realSumHeader);
                        excel.append(",");
                    }
                    for (String realMaxHeader : inputFileFormat.getRealMaxValsHeader()) {
                        excel.append(realMaxHeader);
                        excel.append(",");
                    }

                    ArrayList<EntropyResult> entropyResults = advancedData.get(i).getEntropyResults();
                    // Null entropy lists and null entries are skipped, so they add no header
                    // columns.
                    if (entropyResults != null) {
                        for (EntropyResult entropyResult : entropyResults) {
                            if (entropyResult == null)
                                continue;
                            for (String entHeader : entropyResult.getEntropyHeader()) {
                                excel.append(entHeader);
                                excel.append(",");
                            }
                        }
                    }

                    // End of the file's block
                    excel.append("|||");

                    // index starts from zero, and we're checking whether we're at the last file currently
                    if (i < advancedData.size() - 1)
                        excel.append(",");
                    else
                        excel.append("\n");
                }
            }

            // Body without top-talker lists: each output line holds row currRowIndex of every
            // source, with keys only when the source has aggregation parameters.
            if (topTalkersList == null) {
                for (int currRowIndex = 0; currRowIndex < maxRow; currRowIndex++) {
                    for (int i = 0; i < advancedData.size(); i++) {
                        AdvancedProcessingData currData = advancedData.get(i);
                        if (currData.getAggregatedData().getAggregatedData().size() > currRowIndex) {
                            if (currData.getAggregatedData().getAggParameters().size() != 0) {
                                for (String key : currData.getAggregatedData().getAggregatedData().get(currRowIndex).getKey().getKeyFragments()) {
                                    excel.append(key);
                                    excel.append(",");
                                }
                            }

                            excel.append(currData.getAggregatedData().getAggregatedData().get(currRowIndex).getValue().toAdvancedProcessingCSVString());
                            excel.append(",");

                        } else {
                            // A source with fewer rows than currRowIndex+1 is padded with its
                            // first row's empty-value string so later blocks stay aligned. This
                            // needs at least one row, or get(0) throws.
                            excel.append(currData.getAggregatedData().getAggregatedData().get(0).getValue().toAdvancedEmptyProcessingCSVString());
                            excel.append(",");
                        }

                        ArrayList<EntropyResult> entropyResults = advancedData.get(i).getEntropyResults();
                        if (entropyResults != null) {
                            for (EntropyResult entropyResult : entropyResults) {
                                // Entropy data shorter than the current row is padded with one
                                // comma per cell of its first row.
                                if (entropyResult.getEntropyData().size() > currRowIndex) {
                                    Double[] dataRow = entropyResult.getEntropyData().get(currRowIndex);
                                    for (Double cell : dataRow) {
                                        excel.append(cell.toString());
                                        excel.append(",");
                                    }
                                } else {
                                    for (int j = 0; j < entropyResult.getEntropyData().get(0).length; j++) {
                                        excel.append(",");
                                    }
                                }
                            }
                        }

                        excel.append("|||");

                        if (i != advancedData.size() - 1)
                            excel.append(",");
                    }

                    excel.append("\n");
                }
            } else {
                // Body with top-talker lists: for each row index up to maxRow, every non-empty
                // list adds that row's value or, once the list is used up, its first row's
                // empty-value string. Entropy results are read from advancedData at the same index
                // i, so the two lists are paired by position.
                for (int currRowIndex = 0; currRowIndex < maxRow; currRowIndex++) {
                    for (int i = 0; i < topTalkersList.size(); i++) {
                        ArrayList<AggregatedDataRow> currData = topTalkersList.get(i);
                        // for the case of the null data
                        if (currData == null || currData.isEmpty())
                            continue;
                        if (currData.size() > currRowIndex) {
                            excel.append(currData.get(currRowIndex).getValue().toAdvancedProcessingCSVString());
                            excel.append(",");

                        } else {
                            excel.append(currData.get(0).getValue().toAdvancedEmptyProcessingCSVString());
                            excel.append(",");
                        }

                        ArrayList<EntropyResult> entropyResults = advancedData.get(i).getEntropyResults();
                        if (entropyResults != null) {
                            for (EntropyResult entropyResult : entropyResults) {
                                if (entropyResult.getEntropyData().size() > currRowIndex) {
                                    Double[] dataRow = entropyResult.getEntropyData().get(currRowIndex);
                                    for (Double cell : dataRow) {
                                        excel.append(cell.toString());
                                        excel.append(",");
                                    }
                                } else {
                                    for (int j = 0; j < entropyResult.getEntropyData().get(0).length; j++) {
                                        excel.append(",");
                                    }
                                }
                            }
                        }

                        excel.append("|||");

                        // Whether a comma follows the block is decided by position in
                        // advancedData, not in topTalkersList.
                        if (i != advancedData.size() - 1)
                            excel.append(",");
                    }

                    excel.append("\n");
                }
            }

            excel.flush();
            excel.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The returned name lacks the ".csv" that may have been added for writing.
        return fileNameWithTimestamp;
    }

    /**
     * Joins two CSV files line by line: each output line is line n of the first file, a comma,
     * then line n of the second. When one file runs out, its side is filled with as many commas as
     * its first line had, followed by "|||". The result goes to "<first>_t.csv" or a free "(n)"
     * variant. Both inputs are then deleted and the result is renamed to the first file's name.
     */
    public static void appendCSVSideways(String firstAbsPath, String secondAbsPath) throws IOException {
        String firstFileName = firstAbsPath;
        String secondFileName = secondAbsPath;

        if (!firstFileName.toLowerCase().endsWith(".csv"))
            firstFileName += ".csv";

        if (!secondFileName.toLowerCase().endsWith(".csv"))
            secondFileName += ".csv";

        FileInputStream firstStream = new FileInputStream(firstFileName);
        FileInputStream secondStream = null;
        FileWriter output = null;
        try {
        secondStream = new FileInputStream(secondFileName);

        int firstAvailable = 0, secondAvailable = 0;

        int firstWidth = 0, secondWidth = 0;

        // Counts the commas of each file's first line to size the padding, then reopens each
        // stream to read again from the start. Bytes are cast straight to char, so multi-byte
        // characters are copied byte by byte.
        char currChar = (char) firstStream.read();
        // Counting the commas of the first line
        while (firstStream.available() > 0 && currChar != '\n') {
            if (currChar == ',')
                firstWidth++;
            currChar = (char) firstStream.read();
        }
        firstStream.close();
        firstStream = new FileInputStream(firstFileName);

        currChar = (char) secondStream.read();
        while (secondStream.available() > 0 && currChar != '\n') {
            if (currChar == ',')
                secondWidth++;
            currChar = (char) secondStream.read();
        }
        secondStream.close();
        secondStream = new FileInputStream(secondFileName);

        String outputFileName = firstFileName.substring(0, firstFileName.length() - 4) + "_t.csv";
        File toWriteFile = new File(outputFileName);
        int counter = 1;
        while (toWriteFile.exists()) {
            toWriteFile = new File(outputFileName.substring(0, outputFileName.length() - 4) + "(" + (counter) + ").csv");
            counter++;
        }
        output = new FileWriter(toWriteFile);

        // Runs until both streams report no bytes left; for a regular file, available() gives the
        // bytes remaining.
        while (true) {
            firstAvailable = firstStream.available();
            secondAvailable = secondStream.available();
            if (firstAvailable == 0 && secondAvailable == 0)
                break;

            if (firstAvailable > 0) {
                // reading till the end of the line
                while (firstStream.available() > 0 && (currChar = (char) firstStream.read()) != '\n') {
                    output.write(currChar);
                }
                // The first file's newline becomes a comma so the second file's line carries on
                // the same output line; a final line without a newline gets no comma.
                if (currChar == '\n')
                    output.write(",");
            } else {
                // Padding for an exhausted first file, ending with a comma so the second file's
                // line follows on.
                for (int i = 0; i < firstWidth; i++)
                    output.write(",");
                // separator of the empty block
                output.write("|||");
                output.write(",");
            }

            if (secondAvailable > 0) {
                // reading till the end of the line
                while (secondStream.available() > 0 && (currChar = (char) secondStream.read()) != '\n') {
                    output.write(currChar);
                }
                // The second file's newline ends the output line.
                if (currChar == '\n')
                    output.write(currChar);
            } else {
                for (int i = 0; i < secondWidth; i++)
                    output.write(",");
                // separator of the empty block
                output.write("|||");
                // Padding for an exhausted second file ends the output line itself.
                output.write("\n");
            }
        }

        firstStream.close();
        secondStream.close();
        output.flush();
        output.close();
        // Inputs are deleted only after the output is flushed and closed; the merged file then
        // takes the first input's name.
        File file = new File(firstFileName);
        file.delete();
        file = new File(secondFileName);
        file.delete();
        toWriteFile.renameTo(new File(firstFileName));
        } finally {
            // Closing an already closed stream has no effect, so closing again here after the
            // normal path raises no error.
            firstStream.close();
            if (secondStream != null)
                secondStream.close();
            if (output != null)
                output.close();
        }
    }

    /**
     * Replaces the text between the first '[' and the first ']' with the current date and hour in
     * the pattern yyyy-MM-dd-HH-mm, with minutes forced to 00. For example, "run[x].csv" at 14:37
     * becomes "run[<date>-14-00].csv". Without '[' the prefix is empty, and without ']'
     * substring(-1) throws.
     */
    public static String getFileNameWithTimeStamp (String absolutePath){
        Calendar time = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

        formatter.format(time.getTime());
        // Zeroing the minutes and seconds gives every call within the same hour the same name,
        // which lets exportAdvancedProcessing append to one file per hour.
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

        String timestamp = formatter1.format(time.getTime());
        return absolutePath.substring(0, absolutePath.indexOf("[") + 1)
                + timestamp
                + absolutePath.substring(absolutePath.indexOf(']'));
    }
}
