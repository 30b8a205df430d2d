/*
 * Identifies a daily data partition by a "yyyyMMdd" suffix and a traffic grain. Ordering uses only
 * the parsed date, while equality and hashing use suffix and grain, so partitions of different
 * grains on one day compare as 0 yet are unequal. Sorted collections therefore treat them as
 * duplicates.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.text.ParseException;
import java.util.Calendar;

import rs.zendenix.icmynet.model.netflow.TrafficGrain;

public class Partition implements Comparable<Partition>
{
	private TrafficGrain grain;
	private String suffix;
	private Calendar date;
	
	public Partition(String suffix, TrafficGrain grain) throws ParseException
	{
		this.suffix = suffix;
		this.grain = grain;
		date = Calendar.getInstance();
		// Throws ParseException if the suffix does not parse. The time fields are then zeroed, so
		// compareTo compares whole days in the default time zone.
		date.setTime(PartitionDateFormat.parseSuffix(suffix));
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}

	public String getSuffix() { return suffix; }
	public Calendar getDate() { return date; }
	public TrafficGrain getGrain() { return grain; }
	
	@Override
	public int compareTo(Partition o) 
	{
		return date.compareTo(o.date);
	}
	
	@Override
	public int hashCode() 
	{
		// Combines the same two fields that equals checks, so equal partitions share a hash.
		return suffix.hashCode() + 12 * grain.ordinal();
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof Partition)
		{
			Partition other = (Partition) obj;
			return suffix.equals(other.suffix) && grain.equals(other.grain);
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		// Prints the grain name, an underscore and the date suffix.
		return grain.getName()+"_"+suffix;
	}
}
