package rs.zendenix.icmynet.flow;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.GroupMatcher;

import rs.zendenix.icmynet.manager.Settings;

/**
 * The program's start: starts the service through {@link ServiceController#startService} with the
 * exporter and flow limits of the settings (flow.limit.exporters, flow.limit.flows; negative: no
 * limit), logs the jobs of its schedulers, and stops it when the JVM is asked to stop (SIGTERM,
 * Ctrl-C). When the start fails, the JVM exits with status 1.
 */
public class FlowService {

    public static final String EXPORTER_LIMIT = "flow.limit.exporters";
    public static final String FLOW_LIMIT = "flow.limit.flows";

    private static Logger logger = LogManager.getLogger(FlowService.class);

    public static void main(String[] args) {
        Runtime.getRuntime().addShutdownHook(new Thread(FlowService::stop, "FlowService-shutdown"));
        start();
        if (!ServiceController.get().isRunning()) {
            // The parts started before the failure would keep the JVM alive.
            logger.fatal("The flow service did not start");
            System.exit(1);
        }
    }

    static void start() {
        Integer exporterLimit = Integer.valueOf(Settings.get(EXPORTER_LIMIT).trim());
        Long flowLimit = Long.valueOf(Settings.get(FLOW_LIMIT).trim());
        logger.info("Starting the flow service, exporter limit " + exporterLimit + ", flow limit " + flowLimit);
        ServiceController.get().startService(exporterLimit, flowLimit);
        if (!ServiceController.get().isRunning()) {
            return;
        }
        try {
            for (Scheduler scheduler : SchedulerRepository.getInstance().lookupAll()) {
                logger.info(scheduler.getSchedulerName() + " jobs " + scheduler.getJobKeys(GroupMatcher.anyJobGroup()));
            }
        } catch (SchedulerException e) {
            logger.warn("Could not list the scheduled jobs", e);
        }
    }

    static void stop() {
        logger.info("Stopping the flow service");
        ServiceController.get().stopService();
    }
}
