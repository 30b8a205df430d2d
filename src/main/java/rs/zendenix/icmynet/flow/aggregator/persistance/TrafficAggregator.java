/*
 * Quartz job that rolls stored traffic up to coarser grains for one write time and records how
 * long that took. It builds WriteProperties through PartitionManager and takes the table suffixes
 * from them. Depending on two flags it calls the database function netflow.bulk_aggregate_top_n
 * for G1 to G2, then for G2 to G3. The elapsed time lives in the aggregateTime field between
 * executeJob and persistPerformance. persistPerformance then writes it with an UPDATE on the
 * performance row that has the same time, so that row must already exist.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.model.netflow.TrafficGrain;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;

@DisallowConcurrentExecution
public class TrafficAggregator extends ConnectionJob {
	private static Logger logger = LogManager.getLogger(TrafficAggregator.class);

	/**
	 * Reset to 0 on every run, so a run that skips aggregation records 0 ms.
	 */
	private long aggregateTime;

	@Override
	public void executeJob(JobExecutionContext context) {
		// This lookup is outside the try; with a null inputData, the dereference below throws
		// inside the try and is logged.
		AggregatorJobInputData inputData = (AggregatorJobInputData) context.getMergedJobDataMap().get(
				AggregatorJobInputData.MAP_KEY);
		try {
			logger.debug("Aggregate traffic for " + inputData.lastWriteTime);
			aggregateTime = 0;
			if (connection != null && inputData.lastWriteTime != null) {
				PartitionManager partitions = new PartitionManager(connection);
				WriteProperties properties = partitions.getWriteProperties(inputData.lastWriteTime);

				// Aggregate downward up
				long start = System.currentTimeMillis();
				if (inputData.isAggregateG1toG2()) {
					logger.debug("Aggregating from G1 to G2");
					// An interval of 5 selects ONE_FIVE as the source grain and any other value
					// selects ONE_ONE; both roll up into TWO.
					if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 5) {
						aggregate(connection, properties.getSuffixG1(), TrafficGrain.ONE_FIVE,
								properties.getSuffixG2(), TrafficGrain.TWO, inputData.lastWriteTime);
					} else {
						aggregate(connection, properties.getSuffixG1(), TrafficGrain.ONE_ONE, properties.getSuffixG2(),
								TrafficGrain.TWO, inputData.lastWriteTime);
					}
				}
				// Checked on its own, so both steps run when both flags are set, G1 to G2 first.
				if (inputData.isAggregateG2toG3()) {
					logger.debug("Aggregating from G2 to G3");
					aggregate(connection, properties.getSuffixG2(), TrafficGrain.TWO, properties.getSuffixG3(),
							TrafficGrain.THREE, inputData.lastWriteTime);
				}
				aggregateTime = System.currentTimeMillis() - start;
			} else {
				logger.error("No connection found or no time specified, unable to aggregate data");
			}
			persistPerformance(connection, inputData);
		} catch (Exception e) {
			if (connection != null) {
				try {
					// A failed rollback is ignored, so the original exception is the one logged.
					connection.rollback();
				} catch (SQLException e1) {
				}
			}
			logger.error("Could not write counters to database", e);
		}
	}

	private void aggregate(Connection connection, String fromSuffix, TrafficGrain fromGrain, String toSuffix,
			TrafficGrain toGrain, Date newSampleEndTime) throws SQLException {
		// The window ends at the new sample's end and spans one target-grain period, e.g. a
		// one-hour period ending 10:00 covers 09:00 to 10:00.
		long startTS = newSampleEndTime.getTime() - toGrain.periodInMillis();

		// Execute aggregation against netflow schema
		PreparedStatement statement = connection
				.prepareStatement("SELECT netflow.bulk_aggregate_top_n(?,?,?,?,?,?);");
		statement.setString(1, fromSuffix);
		statement.setString(2, fromGrain.getName());
		statement.setString(3, toSuffix);
		statement.setString(4, toGrain.getName());
		statement.setTimestamp(5, new Timestamp(startTS));
		try {
			// Argument 6 is the window end and argument 5 its start, both as timestamps.
			statement.setTimestamp(6, new Timestamp(newSampleEndTime.getTime()));
			statement.execute();
		} finally {
			statement.close();
		}
	}

	private void persistPerformance(Connection connection, final AggregatorJobInputData inputData) throws SQLException {
		if (connection != null) {
			// An UPDATE that matches no row changes nothing and raises no error.
			PreparedStatement statement = connection
					.prepareStatement("UPDATE netflow.performance SET aggregate = ? WHERE time = ?;");
			try {
				statement.setLong(1, aggregateTime);
				statement.setTimestamp(2, new Timestamp(inputData.lastWriteTime.getTime()));
				statement.executeUpdate();
			} finally {
				statement.close();
			}
		} else {
			logger.debug("*****");
			logger.debug("***** NetFlow aggregation performance for " + inputData.lastWriteTime + " *****");
			logger.debug("*****\t" + aggregateTime + " ms spent aggregating traffic in DB");
			logger.debug("*****");
		}
	}

	/**
	 * Input data for traffic aggregator
	 */
	public static final class AggregatorJobInputData {
		/**
		 * Built like PerformanceJobInputData.MAP_KEY: outer class name, a dot, then the nested
		 * name with '$'.
		 */
		public static final String MAP_KEY = TrafficAggregator.class.getName()
				+ "."
				+ AggregatorJobInputData.class.getName();

		/**
		 * Also used as the performance row's time key and as the end of each aggregation window.
		 */
		private Date lastWriteTime;
		private boolean aggregateG1toG2;
		private boolean aggregateG2toG3;

		/**
		 * @return Last write time
		 */
		public Date getLastWriteTime() {
			return lastWriteTime;
		}

		/**
		 * @return True when grain from G1 to G2 needs to be aggregated
		 */
		public boolean isAggregateG1toG2() {
			return aggregateG1toG2;
		}

		/**
		 * @return True when grain from G2 to G3 needs to be aggregated
		 */
		public boolean isAggregateG2toG3() {
			return aggregateG2toG3;
		}

		public void setLastWriteTime(Date lastWriteTime) {
			this.lastWriteTime = lastWriteTime;
		}

		public void setAggregateG1toG2(boolean aggregateG1toG2) {
			this.aggregateG1toG2 = aggregateG1toG2;
		}

		public void setAggregateG2toG3(boolean aggregateG2toG3) {
			this.aggregateG2toG3 = aggregateG2toG3;
		}
	}
}
