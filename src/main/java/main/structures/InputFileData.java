/*
 * Pairs a loaded InputFileFormat with the rows parsed under it; both are held by reference and
 * returned as given.
 */
package main.structures;

import java.util.ArrayList;

public class InputFileData {

	private InputFileFormat inputFileFormat;
	private ArrayList<InputDataRow> inputDataList;
	
	public InputFileData(InputFileFormat inputFileFormat, ArrayList<InputDataRow> inputDataList) {
		this.inputFileFormat = inputFileFormat;
		this.inputDataList = inputDataList;
	}

	public InputFileFormat getInputFileFormat() {
		return inputFileFormat;
	}

	public ArrayList<InputDataRow> getInputDataList() {
		return inputDataList;
	}
	
}
