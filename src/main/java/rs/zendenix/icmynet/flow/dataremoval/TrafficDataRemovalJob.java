/*
 * Runs as a ConnectionJob that deletes one exporter's traffic rows within a single transaction on
 * the inherited EntityManager. It reads the exporter and the table list from a JobInputData stored
 * in the job data under INPUT_DATA.
 */
package rs.zendenix.icmynet.flow.dataremoval;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.CommonEntity;

public class TrafficDataRemovalJob extends ConnectionJob {

	public static final String JOB_NAME = TrafficDataRemovalJob.class.getSimpleName();
	/**
	 * The key under which the scheduling code must place a JobInputData. getMergedJobDataMap finds
	 * it on either the job or the trigger.
	 */
	public static final String INPUT_DATA = JOB_NAME + "_Input_Params";
	private final Logger logger = LogManager.getLogger(TrafficDataRemovalJob.class);

	public void executeJob(JobExecutionContext context) {

		JobInputData inputData = (JobInputData) context.getMergedJobDataMap().get(INPUT_DATA);
		Device exporter = inputData.getExporter();
		List<Class<? extends CommonEntity>> tablesToDelete = inputData.getTablesToDelete();

		logger.info("Traffic data removal for exporter " + exporter.getName() + " started.");

		try {

			em.getTransaction().begin();

			DeleteTrafficHelper deleteTraffic = new DeleteTrafficHelper(em, exporter, tablesToDelete);
			long totalDeleted = deleteTraffic.deleteTraffic();
			logger.info("Deleted " + totalDeleted + " traffic rows for exporter " + exporter.getName());

		} catch (Exception e) {
			logger.error("Error while traffic data removal.", e);
			// After a rollback the transaction is no longer active, so the commit in finally is
			// skipped. On success, that commit is what makes the deletes permanent.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
		}

		finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().commit();
			}
		}
	}


	/**
	 * Holds the parameters for one run. Both fields must be set before scheduling, because
	 * executeJob calls getName on the exporter without a null check.
	 */
	public static final class JobInputData {
		private Device exporter;
		private List<Class<? extends CommonEntity>> tablesToDelete;

		public Device getExporter() {
			return exporter;
		}

		public void setExporter(Device exporter) {
			this.exporter = exporter;
		}

		public List<Class<? extends CommonEntity>> getTablesToDelete() {
			return tablesToDelete;
		}

		public void setTablesToDelete(List<Class<? extends CommonEntity>> tablesToDelete) {
			this.tablesToDelete = tablesToDelete;
		}
	}
}
