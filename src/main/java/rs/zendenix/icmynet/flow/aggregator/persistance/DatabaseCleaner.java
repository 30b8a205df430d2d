/*
 * Trims the PostgreSQL netflow schema in two passes. It first scans the schema's tables and groups
 * them into Partitions keyed by grain and table-name suffix. It sums each Partition's table sizes
 * and also indexes the Partitions by grain and by start date. Each grain then keeps only its
 * configured weeks plus one, and after that whole oldest dates are dropped while the summed size
 * exceeds the configured limit or the data disk's usable space is below 1 GB. Every dropped
 * Partition also removes its netflow events through dropWithEvents, and each removal updates all
 * three maps so they stay in step.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.manager.ModuleUtils;
import rs.zendenix.icmynet.manager.PostgreSQLUtils;
import rs.zendenix.icmynet.manager.event.EventManager;
import rs.zendenix.icmynet.manager.event.EventManagerImpl;
import rs.zendenix.icmynet.model.netflow.TrafficGrain;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;

/**
 * Quartz will not start a second execution of this job's JobDetail while one is running, so two
 * cleanups cannot drop the same tables in parallel.
 */
@DisallowConcurrentExecution
public class DatabaseCleaner extends ConnectionJob{
	
	private static final Logger logger = LogManager.getLogger(DatabaseCleaner.class);
		
	/** Number of bytes in 1 GByte */
	private static final double GB = 1073741824.0;
	
	/**
	 * Minimum usable space for the disk holding the data directory. 1 * 1073741824 is 2^30, so it
	 * still fits in an int before widening to long.
	 */
	private static long DEFAULT_MIN_FREE_SPACE_FOR_DB = 1 * 1073741824; // 1 GB
	
	/** Maximum database size in GB that is used if there is an error fetching the maximum database size value */
	private static double FAILSAFE_DATABASE_SIZE = 102400.0;
	
	/**
	 * Weeks to keep for TrafficGrain.THREE. getGrainKeepInWeeks reads it once per run, and
	 * executeJob's finally block resets it to null so the next run reads the property again.
	 */
	private Integer keepGrainThreeInWeeks = null;
	
	/**
	 * Location of physical database files for checking available space
	 */
	private FileStore dbFolder = null;

	@Override
	public void executeJob(JobExecutionContext context) {
		logger.debug("Cleaning database");
		try {
			// Summed size in bytes of all tables that share one Partition (grain plus suffix);
			// currentSize is computed from these values.
			HashMap<Partition, Long> partitions = new HashMap<>();
			// Partitions per grain, used only by the per-grain week limit.
			HashMap<TrafficGrain, List<Partition>> grains = new HashMap<>();
			// Partitions per start date across all grains; the oversize pass drops one whole date
			// at a time.
			HashMap<Date, List<Partition>> dates = new HashMap<>();
			
			PreparedStatement statement = connection.prepareStatement("SELECT tablename FROM pg_tables WHERE schemaname='netflow';");
			ResultSet tables = statement.executeQuery();
			while (tables.next()) {
				String table = tables.getString(1);
				// Only names with five underscore-separated segments are taken, such as
				// exporter_device_host_<grain>_<suffix>, where segment 3 is the grain name and
				// segment 4 the suffix. Any other table in the schema is ignored and never counted
				// in the size.
				String[] segments = table.split("_");
				if (segments.length == 5) {
					TrafficGrain grain = TrafficGrain.getGrain(segments[3]);
					String suffix = segments[4];
					Partition partition = new Partition(suffix, grain);
					
					Long partitionSize = partitions.get(partition);
					if (partitionSize == null) {
						partitionSize = 0L;
					}
					// Many tables map to the same Partition, so their sizes accumulate. For
					// example, 28 tables of 10 MB each with one grain and suffix give 280 MB.
					partitionSize += PostgreSQLUtils.getTableSize("netflow."+table);
					partitions.put(partition, partitionSize);
					
					List<Partition> grainPartitions = grains.get(grain);
					if (grainPartitions == null) {
						grainPartitions = new ArrayList<>();
						grains.put(grain, grainPartitions);
					}
					// The contains checks rely on Partition equality, because every table of a
					// partition yields an equal Partition and each should be listed once.
					if (!grainPartitions.contains(partition)) {
						grainPartitions.add(partition);
					}
					
					List<Partition> datePartitions = dates.get(partition.getDate().getTime());
					if (datePartitions == null) {
						datePartitions = new ArrayList<>();
						dates.put(partition.getDate().getTime(), datePartitions);
					}
					if (!datePartitions.contains(partition)) {
						datePartitions.add(partition);
					}
				}
			}
			tables.close();
			statement.close();
			
			// Check if the database/grain matches maximum allowed time range (expressed in weeks)
			for (TrafficGrain grain : grains.keySet()) {
				List<Partition> grainPartitions = grains.get(grain);
				// Sorting uses Partition's natural order, and the element at index 0 is treated as
				// the oldest and removed first.
				Collections.sort(grainPartitions);
				// The +1 means a keep value of 4 allows 5 partitions, so with 7 present the first
				// two are dropped.
				int keepInWeeksFromGrain = getGrainKeepInWeeks(grain) + 1;
				while (grainPartitions.size() > keepInWeeksFromGrain) {
					Partition toRemove = grainPartitions.remove(0);
					logger.debug("Partition " + toRemove + " is obsolete and will be removed");
					// The partition also leaves the size and date maps, and a date left with no
					// partitions is removed. Without this the size pass would count it or try to
					// drop it again.
					partitions.remove(toRemove);
					List<Partition> forDate = dates.get(toRemove.getDate().getTime());
					if (forDate != null && forDate.contains(toRemove)) {
						forDate.remove(toRemove);
						if (forDate.isEmpty()) {
							dates.remove(toRemove.getDate().getTime());
						}
					}
					dropWithEvents(toRemove);
				}
			}
			
			// Get maximum allowed database size
			Double allowedSize = null;
			// The limit is stored as text in GB. A missing row, or a value that raises
			// NumberFormatException, falls back to FAILSAFE_DATABASE_SIZE.
			PreparedStatement sizeQuery = connection.prepareStatement("SELECT value FROM framework.system_property WHERE tag = 'netflow' AND type = 'DOUBLE' AND name = 'DATABASE_SIZE_GB';");
			ResultSet sizeSet = sizeQuery.executeQuery();
			if (sizeSet.next()) {
				try {
					allowedSize = Double.parseDouble(sizeSet.getString(1));
				} catch (NumberFormatException ex) {
					allowedSize = null;
				}
			}
			if (allowedSize == null) {
				allowedSize = FAILSAFE_DATABASE_SIZE;
			}
			sizeSet.close();
			sizeQuery.close();
			// Converted to bytes to match the partition sizes; for example, 50 GB becomes
			// 53687091200 bytes.
			allowedSize = allowedSize * GB;
			
			// Get current database size
			double currentSize = 0;
			for (Long partitionSize : partitions.values()) {
				currentSize += partitionSize;
			}
			
			// Check if database is oversized
			NumberFormat format = new DecimalFormat("0.##");
			logger.debug("Database size is "+format.format(currentSize/GB)+"GB, allowed size is "+format.format(allowedSize/GB)+"GB");

			// The data directory's FileStore is looked up only while the field is null. If the
			// lookup fails it stays null, and the free-space check then reports false.
			if (dbFolder == null) {
				getDbFolder();
			}
			
			// Free disk space is re-queried on each pass, so drops that free real space can end
			// the loop even after the summed size is already under the limit.
			while (currentSize > allowedSize || isBellowMinFreeDiskSpace()) {
				// Remove the oldest week of partitions until the database fits
				// Since we need to keep data for at least one week, check if we reached minimum period
				List<Date> weeks = new ArrayList<>(dates.keySet());
				// At least one start date must remain, so a drop happens only when two or more
				// dates exist. The oldest date's partitions go together, for every grain.
				if (weeks.size() > 1) {
					double removed = 0;
					Collections.sort(weeks);
					List<Partition> weekToRemove = dates.remove(weeks.get(0));
					for (Partition forRemoval : weekToRemove) {
						// Every Partition still in dates is still in partitions, because the grain
						// pass removed from both maps. The returned byte sum is subtracted from
						// currentSize.
						removed += partitions.remove(forRemoval);
						dropWithEvents(forRemoval);
					}
					
					currentSize -= removed;
					logger.debug("Database is oversized, removal of oldest partitions removed "+format.format(removed/GB)+"GB");
				}
				else {
					// Reached with at most one date left. It logs how long remains until the next
					// weekly partition, then stops, since nothing more may be dropped.
					double daysFromNextPartitioning = 0;
					if (!weeks.isEmpty()) {
						Date lastPartitionDate = weeks.get(0);
						Calendar nextPartitionDate = Calendar.getInstance();
						nextPartitionDate.setTime(lastPartitionDate);
						nextPartitionDate.add(Calendar.DAY_OF_YEAR, 7);
						long diff = nextPartitionDate.getTimeInMillis() - new Date().getTime();							
						// Whole days until the oldest date plus 7, truncated by long division. For
						// example, 2.5 days left gives 2, which the message shows as 3 days; a
						// value of 1 or less shows less than a day.
						daysFromNextPartitioning = (diff / (24 * 60 * 60 * 1000L));
					}
					
					int databaseInWeeks = weeks.size();
					double databaseSizeInGigabytes = new Double(currentSize) / GB;
					double avgWeekSize = 0;
					if (databaseInWeeks != 0) {
						avgWeekSize = databaseSizeInGigabytes / databaseInWeeks;
					}
					StringBuilder builder = new StringBuilder("NetFlow database maintenance failed!");
					builder.append("\nNetFlow database is full but database maintenance failed since there is less than a week "
							+ "of data (minimum database partition is 1 week of data). If this is not resolved, all data will "
							+ "be dropped once the partition is full (one week of data is collected) resulting in loss of all "
							+ "previously collected charts and alarms in NetFlow module.");
					builder.append("\nYou need to increase Maximum database size (currently set to " + format.format(allowedSize / GB) + " GB). Data will be dropped in "
							+ (daysFromNextPartitioning > 1 ? (int) daysFromNextPartitioning + 1 + " days" : " less than a day") + ".");
					builder.append("\nMaximum database size is set in the NetFlow Settings > Configuration panel. "
							+ "One week of data is approximately " + format.format((avgWeekSize)* databaseInWeeks) + " GB. "
							+ "We recommend storing 4 weeks of data.");
					logger.error(builder.toString());
					// The break is needed because the loop condition would otherwise stay true
					// with nothing left to drop, and the loop would never end.
					break;
				}
			}
		} catch (Exception e) {
			// Any failure, including a SQLException thrown while dropping a partition, ends this
			// run with a log entry; the next run starts again from the table scan.
			logger.error("Error cleaning database - "+e.getMessage(), e);
		} finally {
			keepGrainThreeInWeeks = null;
		}
	}
	
	/**
	 * Returns false when the FileStore is unknown or its usable space cannot be read, so disk
	 * space alone then never causes drops.
	 */
	private boolean isBellowMinFreeDiskSpace() {
		if (dbFolder != null) {
			try {
				return dbFolder.getUsableSpace() < DEFAULT_MIN_FREE_SPACE_FOR_DB;
			} catch (IOException e) {
				logger.error("Could not calculate free disk space for database", e);
			}
		}
		return false;
	}
	
	/**
	 * Resolves PostgreSQL's data_directory setting to a FileStore. This works only if that path
	 * exists on the filesystem this JVM sees; otherwise the field stays null.
	 */
	private void getDbFolder() {
		try {
			PreparedStatement statement = connection.prepareStatement("select setting from pg_settings where name = 'data_directory';");
			ResultSet result = statement.executeQuery();
			if (result.next()) {
				Path folderPath = Paths.get(result.getString(1));
				dbFolder = Files.getFileStore(folderPath);
			}
			statement.close();
		} catch (SQLException | IOException e) {
			dbFolder = null;
			logger.warn("Could not get location of database", e);
		}
	}
	
	/**
	 * Deletes the netflow module's events up to the partition's end, vacuums the event table, then
	 * drops the partition's tables of all 28 kinds.
	 */
	private void dropWithEvents(Partition partition) throws SQLException {
		String suffix = partition.getSuffix();
		logger.info("Dropping partitions " + partition + " and events");
		
		// delete events for time period
		Calendar partitionEnd = Calendar.getInstance();
		partitionEnd.setTime(partition.getDate().getTime());
		// A partition spans 7 days from its start date, so every netflow event before that end is
		// deleted.
		partitionEnd.add(Calendar.DATE, 7);
		try {
			EventManager eventManager = new EventManagerImpl();
			eventManager.setEm(em);
			em.getTransaction().begin();
			eventManager.deleteEventsBefore(partitionEnd.getTimeInMillis(), ModuleUtils.moduleMap.get("netflow"));
			em.getTransaction().commit();
		} catch (Exception e) {
			if (em != null && em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			logger.error("Error while deleting events for 'netflow' module older than " + partitionEnd.getTime(), e);
		}
		
		// Vacuum the event table to reclaim the space
		PreparedStatement sql = null;
		try {
			// PostgreSQL rejects VACUUM inside a transaction block, so this needs the JDBC
			// connection in autocommit mode. A failure here propagates and none of this
			// partition's tables are dropped.
			sql = connection.prepareStatement("VACUUM ANALYZE event_alarm_action.event;");
			sql.executeUpdate();
		} finally {
			try {
			if (sql != null) {
					sql.close();
			}
			} catch (SQLException e) {
				logger.debug("Could not close prepared statement for VACUUM ANALYZE event", e);
			}
		}
		
		// Execute drops
		executeUpdate(partition, "exporter_device_as_", suffix);
		executeUpdate(partition, "exporter_device_conversation_", suffix);
		executeUpdate(partition, "exporter_device_host_", suffix);
		executeUpdate(partition, "exporter_device_protocol_", suffix);
		executeUpdate(partition, "exporter_device_qos_", suffix);
		executeUpdate(partition, "exporter_device_service_", suffix);
		executeUpdate(partition, "exporter_device_total_", suffix);
		executeUpdate(partition, "exporter_interface_as_", suffix);
		executeUpdate(partition, "exporter_interface_conversation_", suffix);
		executeUpdate(partition, "exporter_interface_host_", suffix);
		executeUpdate(partition, "exporter_interface_protocol_", suffix);
		executeUpdate(partition, "exporter_interface_qos_", suffix);
		executeUpdate(partition, "exporter_interface_service_", suffix);
		executeUpdate(partition, "exporter_interface_total_", suffix);
		executeUpdate(partition, "pattern_subnet_as_", suffix);	
		executeUpdate(partition, "pattern_subnet_conversation_", suffix);
		executeUpdate(partition, "pattern_subnet_host_", suffix);
		executeUpdate(partition, "pattern_subnet_protocol_", suffix);		
		executeUpdate(partition, "pattern_subnet_qos_", suffix);
		executeUpdate(partition, "pattern_subnet_service_", suffix);
		executeUpdate(partition, "pattern_subnet_total_", suffix);
		executeUpdate(partition, "user_mapping_host_", suffix);
		executeUpdate(partition, "user_mapping_total_", suffix);
		executeUpdate(partition, "user_mapping_service_", suffix);
		executeUpdate(partition, "user_mapping_protocol_", suffix);
		executeUpdate(partition, "user_mapping_as_", suffix);
		executeUpdate(partition, "user_mapping_qos_", suffix);
		executeUpdate(partition, "user_mapping_conversation_", suffix);
	}
	
	/**
	 * Builds netflow.<prefix><grain name>_<suffix>, the same shape the scan in executeJob parses.
	 * Any SQLException is logged at debug level as a missing table, whatever its cause.
	 */
	private void executeUpdate(Partition partition, String tableNamePrefix, String suffix) {
		PreparedStatement sql = null;
		String query = "DROP TABLE netflow." + tableNamePrefix + partition.getGrain().getName() + "_" + suffix + ";";
		try {
			sql = connection.prepareStatement(query);
			sql.executeUpdate();
			logger.debug("Partition netflow." + tableNamePrefix + partition.getGrain().getName() + "_" + suffix + " has been dropped");
		} catch (SQLException e) {
			logger.debug("Partition netflow." + tableNamePrefix + partition.getGrain().getName() + "_" + suffix + " is missing", e);
		} finally {
			try {
				if (sql != null) {
					sql.close();
				}
			} catch (SQLException e) {
				logger.debug("Could not close prepared statement: " + query, e);
			}
		}
	}

	/**
	 * Only TrafficGrain.THREE is configurable; other grains use their own keepInWeeks. The
	 * property falls back to the DATABASE_MIN_WEEKS default when it is absent, is not an integer,
	 * or the query fails.
	 */
	private int getGrainKeepInWeeks(TrafficGrain grain) {
		if (grain == TrafficGrain.THREE) {
			if (keepGrainThreeInWeeks == null) {
				try {
					PreparedStatement statement = connection.prepareStatement("SELECT value FROM framework.system_property " + 
							"WHERE tag = 'netflow' AND name = '"+FlowConfigurationDefaults.DATABASE_MIN_WEEKS.getName()+"';");
					try {
						ResultSet result = statement.executeQuery();
						if (result.next()) {
							keepGrainThreeInWeeks = Integer.parseInt(result.getString(1));
						}
					} finally {
						statement.close();
					}
				} catch (NumberFormatException ex) {
					keepGrainThreeInWeeks = FlowConfigurationDefaults.DATABASE_MIN_WEEKS.getDefaultValue();
				} catch (SQLException e) {
					keepGrainThreeInWeeks = FlowConfigurationDefaults.DATABASE_MIN_WEEKS.getDefaultValue();
				}
				// Property not stored, use the default
				if (keepGrainThreeInWeeks == null) {
					keepGrainThreeInWeeks = FlowConfigurationDefaults.DATABASE_MIN_WEEKS.getDefaultValue();
				}
			}
			return keepGrainThreeInWeeks;
		} else {
			return grain.keepInWeeks();
		}
	}
	
}
