/*
 * SimpleDateFormat fixed to "yyyyMMdd" that maps dates to partition suffixes and back. Each static
 * helper builds a new instance, so no formatter is shared between threads.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PartitionDateFormat extends SimpleDateFormat
{
	private static final long serialVersionUID = 1L;
	private static final String format = "yyyyMMdd";
	
	public PartitionDateFormat()
	{
		super(format);
	}
	
	public static String getSuffix(Date time)
	{
		return new PartitionDateFormat().format(time);
	}
	
	/**
	 * Throws ParseException when the text does not start with a parseable date.
	 */
	public static Date parseSuffix(String suffix) throws ParseException
	{
		return new PartitionDateFormat().parse(suffix);
	}
}
