/*
 * Loads a dataset's column layout from a JSON description with json-simple and hands it to row
 * parsing. getInputFileFormat reads the top-level indices and the "columns" array, groups
 * ColumnInfo entries by column index in a sorted map, and records the critical indices.
 * populateHeaders then derives one name list per value bucket. InputDataRow walks the same map
 * with the same classification rules, so header position i names value position i in each row
 * list. Exceptions raised while loading are printed rather than thrown.
 */
package main.structures;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class InputFileFormat {
	
	private String dataSetName;	
	/**
	 * Zero-based positions into a split input line, as InputDataRow indexes with them;
	 * attackLabelIndex is -1 when the JSON has none.
	 */
	private int epochIndex, lastTimeIndex, startTimeIndex, attackLabelIndex;
	private String timestampDataType;
	/**
	 * Column index mapped to every column description declared at that index; TreeMap keeps
	 * iteration in ascending index order.
	 */
	private TreeMap<Integer, ArrayList<ColumnInfo>> columnsMap;
	private ArrayList<String> keysHeader, intSumValsHeader, intMaxValsHeader, realSumValsHeader, realMaxValsHeader, intNullValsHeader, realNullValsHeader;
	/**
	 * Indexes of columns whose JSON entry has "critical" set to true, each index held once.
	 */
	private TreeSet<Integer> criticalColumns;
	private String preferredSaveFolder;
	private InputFileFormat() {	
	}

	/**
	 * Header lists stay null until populateHeaders runs, and the attack label index and save
	 * folder start at -1 and null until the factory sets them.
	 */
	private InputFileFormat(String dataSetName, int epochIndex, int startTimeIndex, 
			int lastTimeIndex, String timestampDataType, TreeMap<Integer, ArrayList<ColumnInfo>> columnsMap, TreeSet<Integer> criticalColumns) {
		super();
		this.dataSetName = dataSetName;
		this.epochIndex = epochIndex;
		this.startTimeIndex = startTimeIndex;
		this.lastTimeIndex = lastTimeIndex;
		this.timestampDataType = timestampDataType;
		this.columnsMap = columnsMap;
		this.criticalColumns = criticalColumns;
		attackLabelIndex = -1;
		preferredSaveFolder = null;
	}
	
	public String getDataSetName() {
		return dataSetName;
	}
	public int getEpochIndex() {
		return epochIndex;
	}
	public int getStartTimeIndex() {
		return startTimeIndex;
	}
	public int getLastTimeIndex() {
		return lastTimeIndex;
	}
	public String getTimestampDataType() {
		return timestampDataType;
	}

	public TreeMap<Integer, ArrayList<ColumnInfo>> getColumnsMap() {
		return columnsMap;
	}

	public TreeSet<Integer> getCriticalColumns() {
		return criticalColumns;
	}

	public ArrayList<String> getKeysHeader() {
		return keysHeader;
	}

	public ArrayList<String> getIntSumValsHeader() {
		return intSumValsHeader;
	}

	public ArrayList<String> getIntMaxValsHeader() {
		return intMaxValsHeader;
	}

	public ArrayList<String> getRealSumValsHeader() {
		return realSumValsHeader;
	}

	public ArrayList<String> getRealMaxValsHeader() {
		return realMaxValsHeader;
	}

	public ArrayList<String> getIntNullValsHeader() {
		return intNullValsHeader;
	}

	public ArrayList<String> getRealNullValsHeader() {
		return realNullValsHeader;
	}

	public int getAttackLabelIndex() {
		return attackLabelIndex;
	}

	public void setAttackLabelIndex(int attackLabelIndex) {
		this.attackLabelIndex = attackLabelIndex;
	}

	public String getPreferredSaveFolder() {
		return preferredSaveFolder;
	}

	public void setPreferredSaveFolder(String preferedSaveFolder) {
		this.preferredSaveFolder = preferedSaveFolder;
	}

	/**
	 * If the file cannot be opened, the trace is printed and a null reader is passed on, which
	 * yields null. The finally block closes the reader whether or not parsing succeeds.
	 */
	public static InputFileFormat getInputFileFormat(File fileFormatDetails) {
		Reader reader;
		try {
			reader = new FileReader(fileFormatDetails);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			reader = null;
		}
		try {
			return getInputFileFormat(reader);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null reader gives null. json-simple returns whole numbers as Long, hence the (int)(long)
	 * unboxing. A missing required numeric field throws inside the try, so the method returns
	 * null.
	 */
	public static InputFileFormat getInputFileFormat(Reader reader) {
		
		if (Objects.isNull(reader)) {
			return null;
		}
				
		InputFileFormat result = null;
		
		JSONParser parser = new JSONParser();
		try {
			Object obj = parser.parse(reader);
			JSONObject jsonObject = (JSONObject) obj;
			String dataSetName = (String) jsonObject.get("dataSetName");
			int lastTimeIndex = (int)(long) jsonObject.get("lastTimeIndex");
			int startTimeIndex = (int)(long) jsonObject.get("startTimeIndex");
			int epochIndex = (int)(long) jsonObject.get("epochIndex");
			JSONArray columnsList = (JSONArray) jsonObject.get("columns");
			String timestampDataType = (String) jsonObject.get("timestampDataType");
			
			int attackLabelIndex = -1;
			// Optional field; when absent, the index keeps -1, meaning no label column.
			Object attackLabelIndexObj = jsonObject.get("attackLabelIndex");
			if (attackLabelIndexObj != null) {
				attackLabelIndex = (int)(long) jsonObject.get("attackLabelIndex");
			}
			
			// Optional; null when the JSON has no such key.
			String preferredSaveFolder = (String) jsonObject.get("preferredSaveFolder");
			

			TreeMap<Integer, ArrayList<ColumnInfo>> columnsMap = new TreeMap<Integer, ArrayList<ColumnInfo>>();
			TreeSet<Integer> criticalColumns = new TreeSet<Integer>();
			
			//RETRIEVE COLUMNS
			Iterator<JSONObject> iterator = columnsList.iterator();
			// Each element must be a JSONObject with a boolean "critical" entry. A missing
			// "critical" fails on unboxing, and the whole load returns null.
			while (iterator.hasNext()) {
				JSONObject currColumn = iterator.next();
				String currName = (String) currColumn.get("name");
				int currIndex = (int)(long) currColumn.get("index");
				String currType = (String) currColumn.get("type");
				String currCategory = (String) currColumn.get("category");
				String currOperation = (String) currColumn.get("operation");
				boolean currIsCritical = (boolean) currColumn.get("critical");
				
				ColumnInfo currColumnInfo = new ColumnInfo(currName, currIndex, currType, currCategory, currOperation, currIsCritical);
				
				ArrayList<ColumnInfo> currArray;
				
				//ADD COlUMNINFO TO MAP
				
				if (columnsMap.containsKey(currIndex)) {
					// Reuses the existing list, so a second column declared at the same index is
					// appended after the first.
					currArray = columnsMap.get(currIndex);
				} else {
					currArray = new ArrayList<ColumnInfo>();
				}
				
				currArray.add(currColumnInfo); 

				// Needed for a new list; for an existing list it re-stores the same reference.
				columnsMap.put(currIndex, currArray);
				
				//POPULATE CRITICAL COLUMNS SET
				if (currIsCritical) {
					criticalColumns.add(currIndex);
				}
			}
						
			//Additional initializations.
			result = new InputFileFormat(dataSetName, epochIndex, startTimeIndex, lastTimeIndex, timestampDataType, columnsMap, criticalColumns);
			// Only indexes other than the default -1 are copied, so a JSON value of -1 behaves
			// like no label column.
			if (attackLabelIndex != -1) {
				result.setAttackLabelIndex(attackLabelIndex);
			}
			if (preferredSaveFolder != null) {
				result.setPreferredSaveFolder(preferredSaveFolder);
			}
			// result is assigned before this call, so if a column fails validation here, the
			// exception is printed and the object is still returned, with headers filled only up
			// to that column.
			result.populateHeaders(columnsMap);

		} catch (Exception e) {
			e.printStackTrace(); //TODO:handle exceptions!
		}
		
		return result;
	}

	
	/**
	 * Classifies columns like the InputDataRow constructor: "date" with no operation counts as an
	 * integer null value, and "date" with sum or max is rejected. Keys must be strings with a null
	 * operation.
	 */
	private void populateHeaders(TreeMap<Integer, ArrayList<ColumnInfo>> columnsMap) throws IOException {
		
		keysHeader = new ArrayList<String>();
		intSumValsHeader = new ArrayList<String>();
		intMaxValsHeader = new ArrayList<String>();
		realSumValsHeader = new ArrayList<String>();
		realMaxValsHeader = new ArrayList<String>();
		intNullValsHeader = new ArrayList<String>();
		realNullValsHeader = new ArrayList<String>();

		// Ascending index order, matching the order in which InputDataRow appends values, so
		// header and value positions line up.
		for(Integer key: columnsMap.keySet()) {
			ArrayList<ColumnInfo> sublist = columnsMap.get(key);	
			for(ColumnInfo columnInfo: sublist) {
				String category = columnInfo.getCategory(); //key //value
				String type = columnInfo.getType(); //long //double
				String operation = columnInfo.getOperation(); //sum //max
				String name = columnInfo.getName();
				
				switch(category.toLowerCase()) {
				case "key":
					if (!type.toLowerCase().equals("string") || operation != null) { //Keys work only on strings at the moment
						throw new IOException("Keys must have string type and null operation provided" + " (" + name + "," + type + "," + operation + ")");
					}
					keysHeader.add(name);
					break;
				case "value":
					
					if (operation == null) {
						switch(type.toLowerCase()) {
						case "integer":
						case "date":
						case "long":
							intNullValsHeader.add(name);
							break;
						
						case "float":
						case "double":
							realNullValsHeader.add(name);
							break;
							
						default:
							throw new IOException("Type  " + type + " not supported for 'null' operation");
						}
						
					} else if (operation.toLowerCase().equals("sum")) {
						
						switch(type.toLowerCase()) {
						case "integer":
						case "long":
							intSumValsHeader.add(name);
							break;
					
						case "float":
						case "double":
							realSumValsHeader.add(name);
							break;
							
						default:
							throw new IOException("Type  " + type + " not supported for 'sum' operation");
						}
						
					} else if (operation.toLowerCase().equals("max")) {
						switch(type.toLowerCase()) {
						case "integer":
						case "long":
							intMaxValsHeader.add(name);
							break;

						case "float":
						case "double":
							realMaxValsHeader.add(name);
							break;
							
						default:
							throw new IOException("Type  " + type + " not supported for 'max' operation");
						}				
						
					} else {
						throw new IOException("Unknown operation " + operation);
					}					
					break;
				default:
					throw new IOException("Unknown category " + category);
				}		
			}
		}
	}
}
