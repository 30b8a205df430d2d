/*
 * Runs a thread that loads the port and socket timeout, starts a Receiver bound to that port, and
 * takes packets from it one at a time. Each non-empty packet is counted and passed to the
 * CollectionHandler. On a SERVICE_PORT change it reloads the settings and asks the live Receiver
 * to rebind. If the bind fails, the old values are restored and an exception is thrown.
 */
package rs.zendenix.icmynet.flow.collector;

import java.net.DatagramPacket;
import java.util.Arrays;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationUpdateException;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.flow.performance.NetFlowStatistics;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.netflow.configuration.NetFlowConfiguration;

public class Collector extends Thread implements ConfigurationObserver {

	private static final Logger logger = LogManager.getLogger(Collector.class);

	private CollectionHandler collectionHandler;
	private Receiver receiver;
	private int port;
	private int socketTimeout;
	/**
	 * Volatile because other threads clear it: the Receiver calls setRunning(false) when its
	 * socket fails, and this thread's loop reads it.
	 */
	private volatile boolean run = true;
	private NetFlowConfiguration<Integer> portConfig;
	private NetFlowConfiguration<Integer> timeoutConfig;

	public Collector(String name, CollectionHandler collectionHandler, NetFlowConfiguration<Integer> portConfig,
			NetFlowConfiguration<Integer> timeoutConfig) {
		super(name);
		this.collectionHandler = collectionHandler;
		this.portConfig = portConfig;
		this.timeoutConfig = timeoutConfig;
		// Registering here means configurationUpdate can run before run() creates a receiver; in
		// that case it only reloads the two values.
		ServiceController.get().registerObserver(this, ObservationType.SERVICE_PORT);
		// Sets built-in defaults
		port = portConfig.getDefaultValue();
		socketTimeout = timeoutConfig.getDefaultValue();
	}

	public CollectionHandler getCollectionHandler() {
		return collectionHandler;
	}

	public boolean isRunning() {
		return run;
	}

	public void setRunning(boolean running) {
		this.run = running;
	}

	@Override
	public void configurationUpdate(ObservationType type) throws ConfigurationUpdateException {
		if (type == ObservationType.SERVICE_PORT) {
			int oldPort = this.port;
			int oldSocketTimeout = this.socketTimeout;
			loadServiceParameters();
			// Read once into a local so the null check and the call see the same object even if
			// run() clears the field meanwhile.
			Receiver current = receiver;
			if (current != null && !current.setNewConfiguration(this.port, this.socketTimeout)) {
				String errorMessage = "ElreRio can not use port " + port
						+ " (busy, or access denied). Check your server for port availability.";
				// Both values are rolled back so they keep matching the socket the Receiver still
				// uses, since its own fields change only after a successful bind.
				this.port = oldPort;
				this.socketTimeout = oldSocketTimeout;
				throw new ConfigurationUpdateException(errorMessage, getClass(), type);
			}
		}
	}

	@Override
	public void run() {
		try {
			// load system settings
			loadServiceParameters();

			// Starting listening
			logger.info("Starting flow collection on port " + port);

			receiver = new Receiver(this);
			receiver.setPort(port);
			receiver.setSocketTimeout(socketTimeout);
			receiver.start();

			// Reading
			while (run) {

				DatagramPacket packet = null;
				try {
					packet = receiver.getPacket();
					// getPacket returns null before the Receiver has created its queue and after
					// it has stopped, so the loop goes back to re-check run.
					if (packet != null && packet.getLength() != 0) {
						NetFlowStatistics.get().incrementCollectorReceived();
						collectionHandler.handlePacket(packet);
					}
				} catch (InterruptedException e) {
					logger.info(this.getClass().getSimpleName() + " interrupted.");
					run = false;
				} catch (Exception e) {
					// Any other failure is logged and the loop goes on with the next packet.
					logger.error("Uncaught exception while handling packet - " + e.getMessage(), e);
					if (logger.isDebugEnabled() && packet != null) {
						logger.debug("Packet from: " + packet.getAddress().toString());
						logger.debug("Packet payload:\n" + Arrays.toString(packet.getData()));
					}
				}
			}

		} catch (Exception e) {
			logger.fatal("Uncaught exception - " + e.getMessage(), e);
		} finally {
			logger.info("Signaling Receiver shutdown");
			if (receiver != null) {
				receiver.setRunning(false);
				receiver.interrupt();
				receiver = null;
			}
			logger.info("Stopping flow collection");
		}
	}

	/**
	 * Reads both values from the netflow system properties through a short-lived EntityManager
	 * that the finally block closes. On failure the fields keep what they held, so a port read
	 * before the timeout lookup fails is kept.
	 */
	private void loadServiceParameters() {
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try {
			SystemPropertiesManager mngr = new SystemPropertiesManagerImpl();
			mngr.setEm(em);
			this.port = mngr.getIntegerProperty("netflow", portConfig.getName());
			this.socketTimeout = mngr.getIntegerProperty("netflow", timeoutConfig.getName());
		} catch (Exception e) {
			logger.error("Error while loading NETFLOW service parameters, new port value is " + port
					+ " and new timeout value is " + socketTimeout, e);
		} finally {
			em.close();
		}
	}
}
