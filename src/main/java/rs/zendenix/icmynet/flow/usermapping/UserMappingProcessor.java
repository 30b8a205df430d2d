/*
 * Runs a background thread that takes datagram packets from a buffer, turns each into a syslog
 * message and passes it through a static filter chain that may yield an authentication event.
 * Logon and logoff events, except those of the anonymous NT account, are applied to the user
 * mapping cache inside one database transaction per packet. The message then goes to the syslog
 * processor unless an earlier step threw. The chain is rebuilt from the active filters in the
 * database when the object is constructed and on each user-defined filter configuration update.
 */
package rs.zendenix.icmynet.flow.usermapping;

import java.net.DatagramPacket;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationUpdateException;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.flow.usermapping.filters.Filter;
import rs.zendenix.icmynet.flow.usermapping.filters.FilterRegexGenerator;
import rs.zendenix.icmynet.flow.usermapping.filters.UserDefinedFilter;
import rs.zendenix.icmynet.flow.usermapping.filters.UserMappingToken;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.netflow.UserDefinedFilterManager;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;
import rs.zendenix.icmynet.model.netflow.usermapping.EndUser;
import rs.zendenix.icmynet.model.netflow.usermapping.UserMappingFilter;
import rs.zendenix.icmynet.multilog.syslog.SyslogProcessor;
import rs.zendenix.icmynet.multilog.syslog.SyslogProcessorClient;

public class UserMappingProcessor extends Thread implements SyslogProcessorClient, ConfigurationObserver {
	
	private static Logger logger = LogManager.getLogger(UserMappingProcessor.class);
	
	private PacketBuffer packetBuffer;
	
	private UserMappingCache userMappingCache;

	/**
	 * Volatile so that setRunning from another thread is seen by the loop, which checks it only
	 * between packets.
	 */
	private volatile boolean run = true;
    
    public UserMappingProcessor(UserMappingCache userMappingCache) {
        super(UserMappingProcessor.class.getSimpleName());
    	this.userMappingCache = userMappingCache;
    	ServiceController.get().registerObserver(this, ObservationType.USER_DEFINED_FILTER);
		this.constructUserMappingFilterChain();
    }
    
	public UserMappingProcessor(PacketBuffer buffer, UserMappingCache userMappingCache) {
		this(userMappingCache);
    	// Only this constructor sets the buffer that run and getPerformance read.
    	packetBuffer = buffer;
	}
	
	public boolean isRunning () {
		return run;
	}
	
	public void setRunning (boolean running) {
		run = running;
	}
	
	public void run() {
		int messageCount=0;
		SyslogMessage message = null;
		SyslogProcessor syslogProcessor = SyslogProcessor.getInstance();
		syslogProcessor.registerClient(this);
		EntityManager em=null;
		try {
				logger.info("Starting UserMappingProcessor");
				while (run) {
					em = null;
					try {
						// A null packet is skipped without being counted, and an
						// InterruptedException stops the loop.
						DatagramPacket packet = (DatagramPacket) packetBuffer.getPacket();
						if (packet != null) {
							messageCount++;
							message = syslogProcessor.createSyslogMessageFromPacket(packet);
							AuthEvent authEvent = Filter.getFirst().doFilter(message);
							// Messages that no filter turns into an event, and anonymous events,
							// skip the database but are still passed to processSyslogMessage.
							if (authEvent != null && !isNtAnonymous(authEvent)) {
					            em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
								em.getTransaction().begin();
								this.processAuthEvent(authEvent, em);
								em.getTransaction().commit();
							}
							syslogProcessor.processSyslogMessage(message);
						}
					} catch (InterruptedException e) {
						logger.error("UserMapping processor interrupted", e);
						run = false;
					}
					catch (Exception e) {
						logger.error("Unexpected exception while processing Syslog Message: ");
						logger.error (message != null ? message : "Message is null" );
						logger.error ("Exception description: ", e);
						// A failure between begin and commit rolls back, so a half-applied logon
						// or logoff is not stored, and the loop goes on with the next packet.
						if (em != null && em.getTransaction().isActive()) {
							em.getTransaction().rollback();
						}
					} 
					finally {
				        if (em != null && em.isOpen()) {
				            em.close();
				        }
				        // Clearing both keeps the next iteration's error handling from logging or
				        // rolling back stale objects.
				        em = null;
				        message = null;
					}

					
				}
			
		} catch (Exception e) {
			logger.error("Error in UserMapping processor", e);
		} finally {
			logger.info("UserMapping processor stopping");
			logger.info("Msg cnt " + messageCount);
			// Runs on every exit path, so the processor stops calling back into this instance.
			syslogProcessor.unregisterClient(this);
		}
	}

    public void processAuthEvent(AuthEvent authEvent, EntityManager em) {
		EndUser user = userMappingCache.getOrCreateUser(em, authEvent.getUsername(), authEvent.getDomain());
		// The cache's user is merged into this entity manager, so the logon or logoff below works
		// on an entity managed by the current transaction.
		user=em.merge(user);
		// A false session-start flag means logoff from that IP at the event time, and true means
		// logon.
		if (!authEvent.isSessionStart()) {
			userMappingCache.logoffUserOnIp(em, user, authEvent.getIpAddress(), authEvent.getTime());
		}
		else if (authEvent.isSessionStart()) {
			userMappingCache.logon(em, user, authEvent.getIpAddress(), authEvent.getTime());
		}
	}
    
	/**
	 * Synchronized so that two rebuilds, such as one from a configuration update during another
	 * rebuild, cannot interleave clearing and adding.
	 */
	public synchronized void constructUserMappingFilterChain() {
		Filter.clear();
		chainUserDefinedFilters();
	}

	/**
	 * Fetches user defined filters from database
	 */
	private void chainUserDefinedFilters() {
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();		
		UserDefinedFilterManager mngr = new UserDefinedFilterManager();
		mngr.setEm(em);
		List<UserMappingFilter> userActiveFilters = mngr.findFiltersByStatus(true);
        if (em.isOpen()) {
            em.close();
        }
		for(UserMappingFilter filter : userActiveFilters) {			
			try {
				// Each match string becomes a regex over the UserMappingToken values; a filter
				// whose construction throws IllegalStateException is logged and left out, while
				// the rest are still added in list order.
				String filterRegex = FilterRegexGenerator.generate(filter.getMatchString(), UserMappingToken.values(), false);
				UserDefinedFilter userDefinedFilter = UserDefinedFilter.Builder
					.get()
					.setAcceptanceCriterion(filter.getCriterion())
					.setIpStrategy(filter.getFilterType())
					.setMatchingPattern(Pattern.compile(filterRegex)).build();
				Filter.addFilter(userDefinedFilter);
			} catch (IllegalStateException e) {
				logger.error("Error managing filter chain", e);
			}
		}
	}	
	

	private boolean isNtAnonymous(AuthEvent authEvent) {
		// Both fields must match exactly, including case.
		return "ANONYMOUS LOGON".equals(authEvent.getUsername()) && "NT AUTHORITY".equals(authEvent.getDomain());
	}

	public PerformanceData getPerformance() {
		long[] data = packetBuffer.getPerformanceData();
		// Only the first two entries of the buffer's performance array are used.
		return new PerformanceData(data[0], data[1]);
	}

	@Override
	public void configurationUpdate(ObservationType type)
			throws ConfigurationUpdateException {
		// Other observation types are ignored.
		if (type == ObservationType.USER_DEFINED_FILTER) {
			this.constructUserMappingFilterChain();
		}
	}
}
