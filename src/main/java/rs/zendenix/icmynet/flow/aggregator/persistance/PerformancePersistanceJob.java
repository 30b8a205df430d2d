/*
 * Quartz job that stores one performance sample per aggregation time. It reads a
 * PerformanceJobInputData and a Date from the merged job data map. When a connection is present it
 * inserts the counters and the current heap usage into netflow.performance; otherwise it writes
 * the same figures to the debug log. It then prints the sFlow statistics text at debug level. Any
 * exception in the run is logged and not rethrown, so the scheduler sees the job as finished.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.lang.management.ManagementFactory;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.flow.performance.SFlowStatistics;
import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;

@DisallowConcurrentExecution
public class PerformancePersistanceJob extends ConnectionJob {
	private static Logger logger = LogManager.getLogger(PerformancePersistanceJob.class);

	@Override
	public void executeJob(JobExecutionContext context) {
		try {
			// With no entry under MAP_KEY this is null, and the first field read in
			// persistPerformance throws inside this try.
			PerformanceJobInputData jobInput = (PerformanceJobInputData) context.getMergedJobDataMap().get(
					PerformanceJobInputData.MAP_KEY);
			// Looked up under a plain literal key, unlike the input data; the value also becomes
			// the row's time column, which TrafficAggregator later matches in its UPDATE.
			Date aggregationTime = (Date)context.getMergedJobDataMap().get("aggregationTime");

			persistPerformance(jobInput, aggregationTime);
			// Still runs when the insert failed with an SQLException, because persistPerformance
			// logs that error itself.
			logSFlowStatistics();
		} catch (Exception e) {
			logger.error("could not persist performance", e);
		}
	}

	private void persistPerformance(PerformanceJobInputData jobInput, Date aggregationTime) {
		// Asks for a collection before heap usage is read, so the stored figure tends to leave out
		// garbage; the JVM may ignore the request.
		System.gc();
		if (connection != null) {
			// Parameter indexes follow the column list, not the field order: index 9 binds nodes
			// and 10 binds counted, and the write, alarm and email columns get millisecond
			// durations.
			try (PreparedStatement statement = connection
						.prepareStatement("INSERT INTO netflow.performance(time,discards,packets,stored,missed,taken,dropped,filtered,nodes,counted,write,alarm,heap,email) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);")) {
				statement.setTimestamp(1, new Timestamp(aggregationTime.getTime()));
				statement.setLong(2, jobInput.discards);
				statement.setLong(3, jobInput.packets);
				statement.setLong(4, jobInput.stored);
				statement.setLong(5, jobInput.missed);
				statement.setLong(6, jobInput.taken);
				statement.setLong(7, jobInput.dropped);
				statement.setLong(8, jobInput.filtered);
				statement.setLong(9, jobInput.nodes);
				statement.setLong(10, jobInput.counted);
				statement.setLong(11, jobInput.writeTime);
				statement.setLong(12, jobInput.alarmTime);
				// Used heap in bytes divided by 1024 gives kilobytes, e.g. 52,428,800 bytes
				// becomes 51,200.
				statement.setLong(13, ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1024);
				statement.setLong(14, jobInput.emailSendTime);
				statement.executeUpdate();
				statement.close();
			} catch (SQLException e) {
				// Only SQL errors stop here; an NPE from a null time or input reaches the catch in
				// executeJob.
				logger.error(e);
			}
		} else {
			// Without a connection nothing is stored; the same figures go only to the debug log.
			logger.debug("*****");
			logger.debug("***** NetFlow service performance for " + aggregationTime + " *****");
			logger.debug("*****\t" + jobInput.discards + " packets discarded");
			logger.debug("*****\t" + jobInput.packets + " packets received");
			logger.debug("*****\t" + jobInput.stored + " flows collected");
			logger.debug("*****\t" + jobInput.missed + " flows missed");
			logger.debug("*****\t" + jobInput.taken + " flows taken from bufffer");
			logger.debug("*****\t" + jobInput.dropped + " flows dropped from buffer");
			logger.debug("*****\t" + jobInput.filtered + " flows filtered in buffer");
			logger.debug("*****\t" + jobInput.nodes + " nodes counted");
			logger.debug("*****\t" + jobInput.counted + " traffic counters stored");
			logger.debug("*****\t" + jobInput.writeTime + " ms spent writing traffic counters to DB");
			logger.debug("*****\t" + jobInput.alarmTime + " ms spent triggering alarms");
			logger.debug("*****\t" + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1024
					+ "K heap memory currently in use");
			logger.debug("*****");
		}
	}

	private void logSFlowStatistics() {
		// The check skips building the display text when debug output is off.
		if (logger.isDebugEnabled()) {
			logger.debug(SFlowStatistics.get().getDisplayText());
		}
	}

	/**
	 * Carries the collector's counters for one interval into the job through the data map; its
	 * fields are private but the outer class reads them directly.
	 */
	public static final class PerformanceJobInputData {
		/**
		 * Nested getName() uses '$', so the key is the outer class name, a dot, then the outer
		 * name plus "$PerformanceJobInputData".
		 */
		public static final String MAP_KEY = PerformancePersistanceJob.class.getName()
				+ "."
				+ PerformanceJobInputData.class.getName();

		private long discards;
		private long packets;
		private long stored;
		private long missed;
		private long taken;
		private long dropped;
		private long filtered;
		private long counted;
		private long nodes;
		private long writeTime;
		private long alarmTime;
		private long emailSendTime;

		/**
		 * @return Packet discards count
		 */
		public long getDiscards() {
			return discards;
		}

		/**
		 * @return Packets count
		 */
		public long getPackets() {
			return packets;
		}

		/**
		 * @return Stored count
		 */
		public long getStored() {
			return stored;
		}

		/**
		 * @return Missed flows count
		 */
		public long getMissed() {
			return missed;
		}

		/**
		 * @return Taken flows count
		 */
		public long getTaken() {
			return taken;
		}

		/**
		 * @return Dropped flows count
		 */
		public long getDropped() {
			return dropped;
		}

		/**
		 * @return Filtered flows count
		 */
		public long getFiltered() {
			return filtered;
		}

		/**
		 * @return Stored traffic counters count
		 */
		public long getCounted() {
			return counted;
		}

		/**
		 * @return Counted nodes count
		 */
		public long getNodes() {
			return nodes;
		}

		/**
		 * @return Write time in milliseconds
		 */
		public long getWriteTime() {
			return writeTime;
		}

		/**
		 * @return Alarm time in milliseconds
		 */
		public long getAlarmTime() {
			return alarmTime;
		}

		/**
		 * @return Email time in milliseconds
		 */
		public long getEmailSendTime() {
			return emailSendTime;
		}

		public void setDiscards(long discards) {
			this.discards = discards;
		}

		public void setPackets(long packets) {
			this.packets = packets;
		}

		public void setStored(long stored) {
			this.stored = stored;
		}

		public void setMissed(long missed) {
			this.missed = missed;
		}

		public void setTaken(long taken) {
			this.taken = taken;
		}

		public void setDropped(long dropped) {
			this.dropped = dropped;
		}

		public void setFiltered(long filtered) {
			this.filtered = filtered;
		}

		public void setCounted(long counted) {
			this.counted = counted;
		}

		public void setNodes(long nodes) {
			this.nodes = nodes;
		}

		public void setWriteTime(long writeTime) {
			this.writeTime = writeTime;
		}

		public void setAlarmTime(long alarmTime) {
			this.alarmTime = alarmTime;
		}

		public void setEmailSendTime(long emailSendTime) {
			this.emailSendTime = emailSendTime;
		}
	}
}
