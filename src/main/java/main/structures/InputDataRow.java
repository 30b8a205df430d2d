/*
 * Turns one already-split input line into typed buckets as described by an InputFileFormat: string
 * keys, long and double values grouped by operation (sum, max or none), start and last times, and
 * an optional attack label. The constructor walks the format's column map in ascending
 * column-index order and applies the same type and operation rules as
 * InputFileFormat.populateHeaders. As a result, position i in each value list lines up with
 * position i in the matching header list. Times are either parsed from "yyyy/MM/dd HH:mm:ss" text
 * or read as plain longs. Getters hand out the internal lists themselves.
 */
package main.structures;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

public class InputDataRow {

	/**
	 * Key cell strings in ascending column-index order, so they follow the key header order.
	 */
	private ArrayList<String> keys;
	
	private ArrayList<Long> intSumValues;
	private ArrayList<Long> intMaxValues;
	
	private ArrayList<Double> realSumValues;
	private ArrayList<Double> realMaxValues;
	
	/**
	 * Values from columns with no operation; "date" columns land here as epoch seconds.
	 */
	private ArrayList<Long> intNullValues;
	private ArrayList<Double> realNullValues;
	
	/**
	 * Epoch seconds for the "date" timestamp type, otherwise the raw long from the cell.
	 */
	private long startTime;
	private long lastTime;
	/**
	 * Set only by the five-argument constructor; otherwise it stays 0.
	 */
	private long epoch;
	private long timestamp;
	
	private String attackLabel;

	private boolean bidirectionalFlow;
	
	/**
	 * Runs the full parse first, then overwrites timestamp (which the parse set to lastTime) and
	 * sets epoch.
	 */
	public InputDataRow(long epoch, long timestamp, String[] inputLine, InputFileFormat inputFileFormat, boolean bidirectionalFlow) throws NumberFormatException, ParseException, IOException {
		this(inputLine, inputFileFormat, bidirectionalFlow);
		this.epoch = epoch;
		this.timestamp = timestamp;
	}
	
	/**
	 * Throws IOException for an unsupported timestamp type, category, operation or type,
	 * NumberFormatException for a non-numeric cell and ParseException for a malformed date.
	 */
	public InputDataRow(String[] inputLine, InputFileFormat inputFileFormat, boolean bidirectionalFlow) throws NumberFormatException, ParseException, IOException {
	
		keys = new ArrayList<String>(); 
		intSumValues = new ArrayList<Long>(); 
		intMaxValues = new ArrayList<Long>();
		realSumValues = new ArrayList<Double>(); 
		realMaxValues = new ArrayList<Double>();
		
		intNullValues = new ArrayList<Long>();
		realNullValues = new ArrayList<Double>();
		
		this.bidirectionalFlow = bidirectionalFlow;
		
		attackLabel = null;
		
		TreeMap<Integer, ArrayList<ColumnInfo>> columnsMap = inputFileFormat.getColumnsMap();
		int startTimeIndex = inputFileFormat.getStartTimeIndex();
		int lastTimeIndex = inputFileFormat.getLastTimeIndex();
		String startTimeString = inputLine[startTimeIndex];
		String lastTimeString = inputLine[lastTimeIndex];
		
		int attackLabelIndex = inputFileFormat.getAttackLabelIndex();
		// An index of -1 means the format has no label column; a blank or whitespace-only label is
		// stored as null.
		if (attackLabelIndex != -1) {
			attackLabel = inputLine[attackLabelIndex];
			if (attackLabel.trim().equals("")) attackLabel = null;
		}
		
		//TIMESTAMP
		switch(inputFileFormat.getTimestampDataType().toLowerCase()) {
		case "date":
			startTime = generateLinuxEpochSeconds(startTimeString);
			lastTime = generateLinuxEpochSeconds(lastTimeString);
			timestamp = lastTime;
			break;
		
		case "integer":
		case "long":
			startTime = Long.valueOf(startTimeString);
			lastTime = Long.valueOf(lastTimeString);
			timestamp = lastTime;
			break;
			
		default: 
			throw new IOException("Defined timestamp type not supported, try 'Date' or 'long'");	
		}
		
		// Several ColumnInfo entries may share one column index and then read the same cell, so
		// one cell can feed, for example, both a sum list and a max list.
		for(Integer currKey: columnsMap.keySet()) {
			ArrayList<ColumnInfo> currSublist = columnsMap.get(currKey);	
			for(ColumnInfo currColumnInfo: currSublist) {
				String category = currColumnInfo.getCategory(); //key //value
				String type = currColumnInfo.getType(); //long //double
				String operation = currColumnInfo.getOperation(); //sum //max
				String name = currColumnInfo.getName();
				int index = currColumnInfo.getIndex(); //index
				
				// The map key is the column index the format read from JSON, used directly as a
				// zero-based position in inputLine.
				String currCellData = inputLine[currKey];
				
				switch(category.toLowerCase()) {
				case "key":
					if (!type.toLowerCase().equals("string") || operation != null) { //Keys work only on strings at the moment
						throw new IOException("Keys must have string type and null operation provided" + " (" + name + "," + type + "," + operation + ")");
					}
					keys.add(currCellData);
					break;
				case "value":
					
					// A null operation keeps the value as-is, but a "date" cell is first converted
					// to epoch seconds.
					if (operation == null) {
						switch(type.toLowerCase()) {
						case "date":
							intNullValues.add(generateLinuxEpochSeconds(currCellData));
							break;
							
						case "integer":
						case "long":
							intNullValues.add(Long.valueOf(currCellData));
							break;

						case "float":
						case "double":
							realNullValues.add(Double.valueOf(currCellData));
							break;
							
						default:
							throw new IOException("Type  " + type + " not supported for sum operation");
						}
						
					} else if (operation.toLowerCase().equals("sum")) {
						
						switch(type.toLowerCase()) {
						case "integer":
						case "long":
							intSumValues.add(Long.valueOf(currCellData));
							break;
					
						case "float":
						case "double":
							realSumValues.add(Double.valueOf(currCellData));
							break;
							
						default:
							throw new IOException("Type  " + type + " not supported for sum operation");
						}
						
					} else if (operation.toLowerCase().equals("max")) {
						switch(type.toLowerCase()) {
						case "integer":
						case "long":
							intMaxValues.add(Long.valueOf(currCellData));
							break;

						case "float":
						case "double":
							realMaxValues.add(Double.valueOf(currCellData));
							break;
							
						default:
							throw new IOException("Type  " + type + " not supported for sum operation");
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
	
	public ArrayList<String> getKeys() {
		return keys;
	}
	
	/**
	 * Out-of-range indexes and null entries give "" instead of throwing; for example, getKey(3) on
	 * a row with two keys returns "".
	 */
	public String getKey(int index) {
		if (index < 0) {
			return "";
		}
		if (index >= keys.size()) {
			return "";
		}
		String value = keys.get(index);
		if (Objects.isNull(value)) {
			return "";
		} else {
			return value;
		}
	}
	
	public ArrayList<Long> getIntSumValues() {
		return intSumValues;
	}

	public ArrayList<Long> getIntMaxValues() {
		return intMaxValues;
	}

	public ArrayList<Double> getRealSumValues() {
		return realSumValues;
	}

	public ArrayList<Double> getRealMaxValues() {
		return realMaxValues;
	}

	public ArrayList<Long> getIntNullValues() {
		return intNullValues;
	}

	public ArrayList<Double> getRealNullValues() {
		return realNullValues;
	}

	public String getAttackLabel() {
		return attackLabel;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getLastTime() {
		return lastTime;
	}	
	
	public long getEpoch() {
		return epoch;
	}
	
	/**
	 * A last time before the start time clamps to 0; for example, start 100 and last 90 gives 0,
	 * not -10.
	 */
	public long getDurationEpochSec() {
		long duration = lastTime - startTime;
		return duration > 0 ? duration : 0;
	}
	
	public boolean isBidirectionalFlow() {
		return bidirectionalFlow;
	}

	/**
	 * The text after the last "." is dropped, not rounded. The remainder is parsed in the JVM
	 * default time zone because no zone is set on the formatter.
	 */
	private long generateLinuxEpochSeconds(String dateString) throws ParseException {
		String actualDate = dateString;
		// drop the fractional seconds part, if any
		if (dateString.contains(".")) {
			actualDate = dateString.substring(0, dateString.lastIndexOf("."));
		}
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
		Date date = dateFormatter.parse(actualDate);
		return date.toInstant().getEpochSecond();
	}
	
	@Deprecated
	public int getKeysSize() {
		// After either constructor, keys is non-null, so this returns keys.size().
		return Objects.nonNull(keys) ? keys.size() : 0;
	}
}
