/*
 * Caches whether whois lookups are allowed, reading the netflow property from the database through
 * a fresh EntityManager and falling back to the configured default when the property is absent.
 * The value is loaded once on construction and again whenever the service controller reports a
 * SHOULD_WHOIS change to configurationUpdate. A static lock serialises each reload against reads
 * of the cached flag in isAllowedWhois. getInstance keeps one shared instance and registers it as
 * an observer again whenever ServiceController.get() returns a controller other than the one it
 * last registered with.
 */
package rs.zendenix.icmynet.flow.server.service;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationUpdateException;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;

public class WhoisServiceAllowance implements ConfigurationObserver {

    private static Logger logger = LogManager.getLogger(WhoisServiceAllowance.class);
    public static WhoisServiceAllowance getInstance() {
		if (INSTANCE==null){
		    INSTANCE = new  WhoisServiceAllowance();
		}
		// Each start of the service has a new controller without observers: register with it.
		if (controller != ServiceController.get()) {
		    controller = ServiceController.get();
		    controller.registerObserver(INSTANCE, ObservationType.SHOULD_WHOIS);
		}
		return  INSTANCE;
    }


    private static Lock configurationLock = new ReentrantLock();



	private static WhoisServiceAllowance INSTANCE ;
	private static ServiceController controller;

    static {
		// Builds the instance during class initialisation, so the observer
		// registration happens when the class first loads.
		WhoisServiceAllowance.getInstance();
	}

    /**
     * Null until the first successful read; after that, a failed reload keeps the previous value,
     * because the exception skips the assignment inside the try.
     */
    private Boolean shouldWhois=null;

    public WhoisServiceAllowance() {
       checkWhois();
    }

    @Override
    public void configurationUpdate(ObservationType type) throws ConfigurationUpdateException {
        // Other observation types are ignored, so only SHOULD_WHOIS changes trigger a database
        // read.
        if (ObservationType.SHOULD_WHOIS == type ) {
            checkWhois();
            logger.info("Whois lookup is notified inside WhoisService");
        }
    }

    private void checkWhois(){
        try {
            configurationLock.lock();
            // A new EntityManager is opened for each reload while the lock is held; the outer
            // finally releases the lock even if creating it throws.
            EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
            try {
                SystemPropertiesManager sm = new SystemPropertiesManagerImpl();
                sm.setEm(em);
                shouldWhois = sm.getBooleanProperty("netflow", FlowConfigurationDefaults.SHOULD_LOOKUP.getName());
                if (shouldWhois==null){
                   shouldWhois = FlowConfigurationDefaults.SHOULD_LOOKUP.getDefaultValue();
                }
            } catch (Exception e) {
                logger.error("Error getting should whois external",e);
            }
            em.close();
        } finally {
            configurationLock.unlock();
        }
    }
    
    public boolean isAllowedWhois(){
        try {
            configurationLock.lock();
            // Until a read succeeds, the configured default applies.
            if (shouldWhois == null) {
                return FlowConfigurationDefaults.SHOULD_LOOKUP.getDefaultValue();
            }
            return shouldWhois;
        } finally {
            configurationLock.unlock();
        }

    }

}
