package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.model.netflow.TrafficGrain;

/**
 * Keeps weekly child tables under the netflow schema. Each child covers seven calendar days from
 * its start, enforced by a CHECK constraint, and inherits from its master table.
 */
public class PartitionManager {
	/**
	 * Added as DAY_OF_MONTH, so a partition spans seven calendar days rather than a fixed number
	 * of milliseconds.
	 */
	private static final int WEEK = 7;

	private Connection connection;

	private static Logger logger = LogManager.getLogger(PartitionManager.class);

	/**
	 * Constructor
	 * @param connection SQL connection to database
	 */
	public PartitionManager(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Returns write properties for given time
	 * @param time Data time
	 * @return Write properties
	 * @throws SQLException If unable to access database
	 */
	public WriteProperties getWriteProperties(Date time) throws SQLException {
		WriteProperties properties = new WriteProperties();
		// Only the G1 time is set here. All suffixes and the G2/G3 times stay unset.
		properties.setTimeG1(time.getTime());
		return properties;
	}

	/**
	 * Returns partition suffix: table name is in the following format &lt;master&gt;_&lt;grain&gt;_&lt;suffix&gt;
	 * @param time Time for which partition suffix is requested
	 * @return Partition suffix
	 * @throws SQLException If unable to access database
	 */
	public String getPartitionSuffix(Date time) throws SQLException {
		// Keyed by suffix, so one week found across many child tables is counted once.
		HashMap<String, Partition> partitions = new HashMap<String, Partition>();
		PreparedStatement statement = connection
				.prepareStatement("SELECT tablename FROM pg_tables WHERE schemaname='netflow';");
		try {
		ResultSet tables = statement.executeQuery();
		while (tables.next()) {
			String table = tables.getString(1);
			// Only child tables split into exactly five parts, e.g.
			// exporter_device_as_g1_<suffix>, so master names must have four parts and suffixes
			// none. Masters themselves have four parts and are skipped.
			String[] segments = table.split("_");
			if (segments.length == 5) {
				String grain = segments[3];
				String suffix = segments[4];
				if (!partitions.containsKey(suffix)) {
					try {
						// Tables whose suffix or grain cannot be parsed into a Partition are
						// skipped.
						Partition partition = new Partition(suffix, TrafficGrain.getGrain(grain));
						partitions.put(suffix, partition);
					} catch (ParseException e) {
						// Ignore, this is just not our partition
					}
				}
			}
		}
		} finally {
			statement.close();
		}
		if (partitions.size() > 0) {
			LinkedList<Partition> list = new LinkedList<Partition>(partitions.values());
			// The loops below take partitions from the end as the newest, so Partition ordering
			// must be chronological.
			Collections.sort(list);
			Partition last = list.removeLast();
			int relation = partitionRelation(last.getDate(), time);
			while (relation < 0) {
				// Last partition was created in future, we need to find correct partition for provided time
				if (list.isEmpty()) {
					// Time is before the oldest partition, step back on the weekly grid
					Calendar earlier = Calendar.getInstance();
					earlier.setTime(last.getDate().getTime());
					do {
						earlier.add(Calendar.DAY_OF_MONTH, -WEEK);
					} while (partitionRelation(earlier, time) != 0);
					return createPartitions(earlier);
				}
				last = list.removeLast();
				relation = partitionRelation(last.getDate(), time);
			}
			if (relation == 0) {
				// Last partition falls on specified time, we can use it
				return last.getSuffix();
			} else {
				// Need to create missing partitions
				Calendar virtualPartition = Calendar.getInstance();
				// Steps forward in whole weeks from the newest partition, so new weeks stay on the
				// existing weekly grid rather than starting at the data time. Example: newest
				// starts on day 1 and time falls on day 20. Day 8 gives relation 1, day 15 gives
				// 0, so only the day 15 week is created and the day 8 week is never made.
				virtualPartition.setTime(last.getDate().getTime());
				virtualPartition.add(Calendar.DAY_OF_MONTH, WEEK);
				while (partitionRelation(virtualPartition, time) != 0) {
					virtualPartition.add(Calendar.DAY_OF_MONTH, WEEK);
				}
				return createPartitions(virtualPartition);
			}
		} else {
			// First partition has to be created
			Calendar partition = Calendar.getInstance();
			partition.setTime(time);
			return createPartitions(partition);
		}
	}

	/**
	 * Finds data time for specified suffix and grain based on provided time
	 * @param baseSuffix Suffix around which this method is supposed to work
	 * @param baseTime Time around which this method is supposed to work
	 * @param grain Grain for which time is accepted
	 * @param properties Write properties
	 * @throws SQLException If unable to access database
	 */
	public void setTimeAndSuffixForGrain(String baseSuffix, Date baseTime, TrafficGrain grain,
			WriteProperties properties) throws SQLException {
		if (baseSuffix != null) {
			try {
				Partition partition = new Partition(baseSuffix, grain);
				Calendar partitionStart = partition.getDate();
				Calendar partitionEnd = Calendar.getInstance();
				partitionEnd.setTime(partitionStart.getTime());
				partitionEnd.add(Calendar.DAY_OF_MONTH, WEEK);
				// A time equal to the partition end passes this check, although partitionRelation
				// treats the end as outside.
				if (partitionStart.getTime().after(baseTime) || partitionEnd.getTime().before(baseTime)) {
					throw new IllegalArgumentException("Data time does not fall into partition " + baseSuffix);
				}
				long startTimestamp = partitionStart.getTimeInMillis();
				long grainPeriodInMillis = grain.periodInMillis();
				// Rounds baseTime up to the next grain boundary counted from the partition start;
				// an exact boundary is kept. Example: with a 300000 ms grain and baseTime 420000
				// ms after start, 420000 / 300000 = 1 and the remainder is non-zero. The result is
				// start + 600000.
				long shift = (baseTime.getTime() - startTimestamp) % grainPeriodInMillis == 0 ? 0
						: grainPeriodInMillis;
				Date time = new Date(startTimestamp + grainPeriodInMillis
						* ((baseTime.getTime() - startTimestamp) / grainPeriodInMillis) + shift);

				// Find out if new partition needs to be created
				String suffix = baseSuffix;
				// Rounding up can land on or past the partition end, e.g. in the last grain of the
				// week. That time belongs to the next week, which is looked up or created.
				if (partitionEnd.getTime().getTime() <= time.getTime()) {
					suffix = getPartitionSuffix(time);
				}

				// ONE_FIVE and ONE_ONE both fill the G1 slots. Any other grain leaves properties
				// unchanged.
				switch (grain) {
					case ONE_FIVE:
					case ONE_ONE:
						properties.setSuffixG1(suffix);
						properties.setTimeG1(time.getTime());
						break;
					case TWO:
						properties.setSuffixG2(suffix);
						properties.setTimeG2(time.getTime());
						break;
					case THREE:
						properties.setSuffixG3(suffix);
						properties.setTimeG3(time.getTime());
						break;
				}
			} catch (ParseException e) {
				// Ignore, match was not found, this is fine
				logger.warn("Unable to get data time for specified partition " + baseSuffix, e);
			}
		}
	}

	/**
	 * Finds data time for specified suffix and grain based on provided time
	 * @param baseSuffix Suffix around which this method is supposed to work
	 * @param baseTime Time around which this method is supposed to work
	 * @param grain Grain for which time is accepted
	 * @throws SQLException If unable to access database
	 */
	public Date getDataTimeForGrain(String baseSuffix, Date baseTime, TrafficGrain grain) throws SQLException {
		// Stays null when baseSuffix is null or cannot be parsed.
		Date retVal = null;
		if (baseSuffix != null) {
			try {
				Partition partition = new Partition(baseSuffix, grain);
				Calendar partitionStart = partition.getDate();
				Calendar partitionEnd = Calendar.getInstance();
				partitionEnd.setTime(partitionStart.getTime());
				partitionEnd.add(Calendar.DAY_OF_MONTH, WEEK);
				if (partitionStart.getTime().after(baseTime) || partitionEnd.getTime().before(baseTime)) {
					throw new IllegalArgumentException("Data time does not fall into partition " + baseSuffix);
				}
				long startTimestamp = partitionStart.getTimeInMillis();
				long grainPeriodInMillis = grain.periodInMillis();
				long shift = (baseTime.getTime() - startTimestamp) % grainPeriodInMillis == 0 ? 0
						: grainPeriodInMillis;
				Date time = new Date(startTimestamp + grainPeriodInMillis
						* ((baseTime.getTime() - startTimestamp) / grainPeriodInMillis) + shift);
				// Find out if new partition needs to be created
				if (partitionEnd.getTime().getTime() <= time.getTime()) {
					// The suffix is discarded. The call only makes sure next week's tables exist
					// before data is written at the rounded time.
					getPartitionSuffix(time);
				}
				retVal = time;
			} catch (ParseException e) {
				// Ignore, match was not found, this is fine
				logger.warn("Unable to get data time for specified partition " + baseSuffix, e);
			}
		}
		return retVal;
	}

	/**
	 * Finds out if time falls before, within or after specified partition
	 * @param partition Partition date
	 * @param time Time to compare
	 * @return -1 - time before partition, 0 - time within partition, 1 - time after partition
	 */
	private int partitionRelation(Calendar partition, Date time) {
		// Copies into new Calendars so the caller's Calendar is not changed. The start is
		// inclusive and the end, start plus seven days, is exclusive.
		Calendar start = Calendar.getInstance();
		start.setTime(partition.getTime());
		Calendar end = Calendar.getInstance();
		end.setTime(start.getTime());
		end.add(Calendar.DAY_OF_MONTH, WEEK);
		Calendar moment = Calendar.getInstance();
		moment.setTime(time);
		if (moment.before(start)) {
			// We are before granular period
			return -1;
		} else if (moment.after(end) || moment.equals(end)) {
			// We are after granular period
			return 1;
		} else {
			// We are on desired granular period
			return 0;
		}
	}

	/**
	 * Creates all necessary partitions for specified time
	 * @param start Partition start time
	 * @return Partition suffix
	 * @throws SQLException If unable to access database
	 */
	private String createPartitions(Calendar start) throws SQLException {
		// One suffix is shared by all 84 child tables (28 masters times three grains), each with
		// its own time index. Every table is made with plain CREATE TABLE, so this is only called
		// for a week that has none of them. The first SQLException stops the remaining creations.
		String suffix = PartitionDateFormat.getSuffix(start.getTime());

		makePartition("exporter_device_as_g1", suffix, start);
		makePartition("exporter_device_as_g2", suffix, start);
		makePartition("exporter_device_as_g3", suffix, start);

		makePartition("exporter_device_conversation_g1", suffix, start);
		makePartition("exporter_device_conversation_g2", suffix, start);
		makePartition("exporter_device_conversation_g3", suffix, start);

		makePartition("exporter_device_host_g1", suffix, start);
		makePartition("exporter_device_host_g2", suffix, start);
		makePartition("exporter_device_host_g3", suffix, start);

		makePartition("exporter_device_protocol_g1", suffix, start);
		makePartition("exporter_device_protocol_g2", suffix, start);
		makePartition("exporter_device_protocol_g3", suffix, start);

		makePartition("exporter_device_qos_g1", suffix, start);
		makePartition("exporter_device_qos_g2", suffix, start);
		makePartition("exporter_device_qos_g3", suffix, start);

		makePartition("exporter_device_service_g1", suffix, start);
		makePartition("exporter_device_service_g2", suffix, start);
		makePartition("exporter_device_service_g3", suffix, start);

		makePartition("exporter_device_total_g1", suffix, start);
		makePartition("exporter_device_total_g2", suffix, start);
		makePartition("exporter_device_total_g3", suffix, start);


		makePartition("exporter_interface_as_g1", suffix, start);
		makePartition("exporter_interface_as_g2", suffix, start);
		makePartition("exporter_interface_as_g3", suffix, start);

		makePartition("exporter_interface_conversation_g1", suffix, start);
		makePartition("exporter_interface_conversation_g2", suffix, start);
		makePartition("exporter_interface_conversation_g3", suffix, start);

		makePartition("exporter_interface_host_g1", suffix, start);
		makePartition("exporter_interface_host_g2", suffix, start);
		makePartition("exporter_interface_host_g3", suffix, start);

		makePartition("exporter_interface_protocol_g1", suffix, start);
		makePartition("exporter_interface_protocol_g2", suffix, start);
		makePartition("exporter_interface_protocol_g3", suffix, start);

		makePartition("exporter_interface_qos_g1", suffix, start);
		makePartition("exporter_interface_qos_g2", suffix, start);
		makePartition("exporter_interface_qos_g3", suffix, start);

		makePartition("exporter_interface_service_g1", suffix, start);
		makePartition("exporter_interface_service_g2", suffix, start);
		makePartition("exporter_interface_service_g3", suffix, start);

		makePartition("exporter_interface_total_g1", suffix, start);
		makePartition("exporter_interface_total_g2", suffix, start);
		makePartition("exporter_interface_total_g3", suffix, start);


		makePartition("pattern_subnet_as_g1", suffix, start);
		makePartition("pattern_subnet_as_g2", suffix, start);
		makePartition("pattern_subnet_as_g3", suffix, start);

		makePartition("pattern_subnet_conversation_g1", suffix, start);
		makePartition("pattern_subnet_conversation_g2", suffix, start);
		makePartition("pattern_subnet_conversation_g3", suffix, start);

		makePartition("pattern_subnet_host_g1", suffix, start);
		makePartition("pattern_subnet_host_g2", suffix, start);
		makePartition("pattern_subnet_host_g3", suffix, start);

		makePartition("pattern_subnet_protocol_g1", suffix, start);
		makePartition("pattern_subnet_protocol_g2", suffix, start);
		makePartition("pattern_subnet_protocol_g3", suffix, start);

		makePartition("pattern_subnet_qos_g1", suffix, start);
		makePartition("pattern_subnet_qos_g2", suffix, start);
		makePartition("pattern_subnet_qos_g3", suffix, start);

		makePartition("pattern_subnet_service_g1", suffix, start);
		makePartition("pattern_subnet_service_g2", suffix, start);
		makePartition("pattern_subnet_service_g3", suffix, start);

		makePartition("pattern_subnet_total_g1", suffix, start);
		makePartition("pattern_subnet_total_g2", suffix, start);
		makePartition("pattern_subnet_total_g3", suffix, start);


		makePartition("user_mapping_host_g1", suffix, start);
		makePartition("user_mapping_host_g2", suffix, start);
		makePartition("user_mapping_host_g3", suffix, start);

		makePartition("user_mapping_total_g1", suffix, start);
		makePartition("user_mapping_total_g2", suffix, start);
		makePartition("user_mapping_total_g3", suffix, start);

		makePartition("user_mapping_service_g1", suffix, start);
		makePartition("user_mapping_service_g2", suffix, start);
		makePartition("user_mapping_service_g3", suffix, start);

		makePartition("user_mapping_protocol_g1", suffix, start);
		makePartition("user_mapping_protocol_g2", suffix, start);
		makePartition("user_mapping_protocol_g3", suffix, start);

		makePartition("user_mapping_as_g1", suffix, start);
		makePartition("user_mapping_as_g2", suffix, start);
		makePartition("user_mapping_as_g3", suffix, start);

		makePartition("user_mapping_qos_g1", suffix, start);
		makePartition("user_mapping_qos_g2", suffix, start);
		makePartition("user_mapping_qos_g3", suffix, start);

		makePartition("user_mapping_conversation_g1", suffix, start);
		makePartition("user_mapping_conversation_g2", suffix, start);
		makePartition("user_mapping_conversation_g3", suffix, start);

		return suffix;
	}

	/**
	 * Creates partition for given table
	 * @param master Master table name
	 * @param suffix Partition suffix
	 * @param start Start time
	 * @throws SQLException If unable to access database
	 */
	private void makePartition(String master, String suffix, Calendar start) throws SQLException {
		Calendar end = Calendar.getInstance();
		end.setTime(start.getTime());
		end.add(Calendar.DAY_OF_MONTH, WEEK);
		// When formatting these holds that January is 1st month
		int startYear = start.get(Calendar.YEAR);
		int startMonth = start.get(Calendar.MONTH) + 1;
		int startDay = start.get(Calendar.DAY_OF_MONTH);
		int endYear = end.get(Calendar.YEAR);
		int endMonth = end.get(Calendar.MONTH) + 1;
		int endDay = end.get(Calendar.DAY_OF_MONTH);

		String tableName = master + "_" + suffix;
		// Date parts are written without padding, e.g. month 3 day 5 as -3-5, which PostgreSQL
		// DATE input accepts. The bounds are start inclusive and end exclusive, matching
		// partitionRelation.
		PreparedStatement sql = connection.prepareStatement("CREATE TABLE netflow." + tableName
				+ " ( CHECK ( time >= DATE '" + startYear + "-" + startMonth + "-" + startDay
				+ "' AND time < DATE '" + endYear + "-" + endMonth + "-" + endDay + "')) INHERITS (netflow."
				+ master + ");");
		try {
			sql.execute();
		} finally {
			sql.close();
		}
		// PostgreSQL does not inherit indexes from the master, so each child gets its own index on
		// time.
		sql = connection.prepareStatement("CREATE INDEX idx_" + tableName + "_time ON netflow." + tableName
				+ " (time);");
		try {
			sql.execute();
		} finally {
			sql.close();
		}
	}
}
