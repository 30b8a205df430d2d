package main.structures;

/**
 * One column of the input data set: its name, position in the row, data type (long, double, ...),
 * category (key or value), aggregation operation (sum, max, ...) and whether it is critical.
 */
public class ColumnInfo {
	private String name;
	private int index;
	private String type;
	private String category;
	private String operation;
	private boolean critical;

	public ColumnInfo(String name, int index, String type, String category, String operation, boolean critical) {
		this.name = name;
		this.index = index;
		this.type = type;
		this.category = category;
		this.operation = operation;
		this.critical = critical;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public String getType() {
		return type;
	}

	public String getCategory() {
		return category;
	}

	public String getOperation() {
		return operation;
	}
}
