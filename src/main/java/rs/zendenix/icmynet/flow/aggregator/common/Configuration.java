/*
 * Answers two questions for the aggregator: whether a counter type is tracked for an element, and
 * how many values to keep for it. Elements are exporters, interfaces, users, or an element type
 * with an id. Each lookup tries the element's own CounterConfiguration, keyed by ConfigurationKey.
 * If there is none, it uses the DefaultConfiguration for the element's ConfigurationType. Without
 * either, it falls back to fixed values: tracked, and 10 values kept. load() reads both maps from
 * the database and swaps them in whole, and the lazily built singleton re-registers with each new
 * ServiceController so configuration-change notifications trigger a reload.
 */
package rs.zendenix.icmynet.flow.aggregator.common;

import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.netflow.ServiceConfigurationManager;
import rs.zendenix.icmynet.manager.netflow.ServiceConfigurationManagerImpl;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.conf.ConfigurationType;
import rs.zendenix.icmynet.model.netflow.conf.CounterConfiguration;
import rs.zendenix.icmynet.model.netflow.conf.CounterType;
import rs.zendenix.icmynet.model.netflow.conf.DefaultConfiguration;

public class Configuration implements ConfigurationObserver {
	
	/**
	 * Built only inside get(), under the class lock.
	 */
	private static Configuration instance = null;
	// The controller this observer is registered with: stopService drops every observer, and the
	// next start builds a new controller.
	private static ServiceController observed = null;
	private Logger logger = LogManager.getLogger(Configuration.class);
	/**
	 * Only ever replaced whole by load(), never changed in place, so lookups read it without
	 * locking; volatile makes the newest map visible to every thread.
	 */
	private volatile HashMap<ConfigurationKey, CounterConfiguration> configs;
	/**
	 * After a successful load it holds one entry per ConfigurationType; after a failed load it is
	 * empty, so every lookup drops to the fixed fallback.
	 */
	private volatile HashMap<ConfigurationType, DefaultConfiguration> defaults;
	
	/**
	 * Only reached from get(), so registration and the first load happen once, under the class
	 * lock.
	 */
	private Configuration() {
		observed = ServiceController.get();
		observed.registerObserver(this, ObservationType.COUNTER_CONFIGURATION);
		load();
	}
	
	/**
	 * Synchronized so two threads cannot build two instances or register twice with the same new
	 * controller; controllers are compared by reference.
	 */
	public static synchronized Configuration get() {
		if (instance == null) {
			instance = new Configuration();
		} else if (observed != ServiceController.get()) {
			// the service was started again: register with its controller and read what changed meanwhile
			observed = ServiceController.get();
			observed.registerObserver(instance, ObservationType.COUNTER_CONFIGURATION);
			instance.load();
		}
		return instance;
	}
	
	// exporter tracking
	public boolean track(CounterType type, Device exporter) {
		// Example: no entry for this exporter and no EXPORTER default, as after a failed load,
		// gives true.
		CounterConfiguration cfg = configs.get(new ConfigurationKey(exporter));
		if (cfg != null) {
			return cfg.isTracked(type);
		} else {
			DefaultConfiguration def = defaults.get(ConfigurationType.EXPORTER);
			if (def != null) {
				return def.isTracked(type);
			} else {
				return true;
			}
		}
	}
	
	// exporter what to keep
	public int whatToKeep(CounterType type, Device exporter) {
		ConfigurationKey key = new ConfigurationKey(exporter);
		return findKeepValue(type, ConfigurationType.EXPORTER, key);
	}
	
	// interface tracking
	public boolean track(CounterType type, Device exporter, Integer number) {
		// The key is exporter plus interface number; with no entry, the INTERFACE default decides,
		// not the exporter's own settings.
		CounterConfiguration cfg = configs.get(new ConfigurationKey(exporter, number));
		if (cfg != null) {
			return cfg.isTracked(type);
		} else {
			DefaultConfiguration def = defaults.get(ConfigurationType.INTERFACE);
			if (def != null) {
				return def.isTracked(type);
			} else {
				return true;
			}
		}
	}
	
	// interface what to keep
	public int whatToKeep(CounterType type, Device exporter, Integer number) {
		ConfigurationKey key = new ConfigurationKey(exporter, number);
		return findKeepValue(type, ConfigurationType.INTERFACE, key);
	}
	
	// element tracking
	public boolean track(CounterType type, ConfigurationType element, Long id) {
		CounterConfiguration cfg = configs.get(new ConfigurationKey(element, id));
		if (cfg != null) {
			return cfg.isTracked(type);
		} else {
			// For element lookups the default is taken for the element's own type, so a SUBNET id
			// falls back to the SUBNET default.
			DefaultConfiguration def = defaults.get(element);
			if (def != null) {
				return def.isTracked(type);
			} else {
				return true;
			}
		}
	}
	
	// element what to keep
	public int whatToKeep(CounterType type, ConfigurationType element, Long id) {
		ConfigurationKey key = new ConfigurationKey(element, id);
		return findKeepValue(type, element, key);
	}
	
	// load all configurations
	public synchronized void load() {
		// On reload new maps are filled and then swapped in, so readers never see a half-built map.
		HashMap<ConfigurationKey, CounterConfiguration> newConfigs = new HashMap<ConfigurationKey, CounterConfiguration>();
		HashMap<ConfigurationType, DefaultConfiguration> newDefaults = new HashMap<ConfigurationType, DefaultConfiguration>();
		// A fresh EntityManager is made on each load and closed in the finally block.
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		ServiceConfigurationManager manager = new ServiceConfigurationManagerImpl();
		manager.setEm(em);
		try {
			// load counter configurations
			List<CounterConfiguration> configurationList = manager.getCounterConfigurations();
			// A null list is treated as no per-element configurations.
			if (configurationList != null) {
				for (CounterConfiguration cfg : configurationList) {
					ConfigurationKey key = new ConfigurationKey(cfg);
					// Two configurations that map to equal keys leave only the later one in the
					// map.
					newConfigs.put(key, cfg);
				}
			}
			// load default configuration
			em.getTransaction().begin();
			for (ConfigurationType type : ConfigurationType.values()) {
				newDefaults.put(type, manager.getDefaultCounterConfiguration(type));
			}
			em.getTransaction().commit();
		} catch (Exception e) {
			// error - drop loaded configuration, everything is tracked by default
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			logger.warn("Error reading counter configuration from database - " + e.getMessage());
			logger.debug("Trace:", e);
			newConfigs.clear();
			newDefaults.clear();
		} finally {
			// The swap also runs after a failure, so the cleared maps are installed and lookups
			// use the fixed fallback until the next successful load.
			configs = newConfigs;
			defaults = newDefaults;
			if (em.isOpen()) {
				em.close();
			}
		}
	}
	
	@Override
	public void configurationUpdate(ObservationType type) {
		// Notifications of other observation types are ignored.
		if (type == ObservationType.COUNTER_CONFIGURATION) {
			logger.info("Counter configuration changed, updating from database...");
			load();
		}
	}
	
	// user tracking
	public boolean trackUser(CounterType type, Long userId) {
		CounterConfiguration cfg = configs.get(new ConfigurationKey(userId));
		if (cfg != null) {
			return cfg.isTracked(type);
		} else {
			DefaultConfiguration def = defaults.get(ConfigurationType.END_USER);
			if (def != null) {
				return def.isTracked(type);
			} else {
				return true;
			}
		}
	}
	
	// find keep value
	private Integer findKeepValue(CounterType type, ConfigurationType defaultType, ConfigurationKey key) {
		CounterConfiguration cfg = configs.get(key);
		Integer value = null;
		if (cfg != null) {
			value = cfg.getValuesToKeep(type);
		}
		if (value == null || value == 0) {
			DefaultConfiguration def = defaults.get(defaultType);
			if (def != null) {
				value = def.getValuesToKeep(type);
			} else {
				value = 10;
			}
		}
		return value;
	}

}
