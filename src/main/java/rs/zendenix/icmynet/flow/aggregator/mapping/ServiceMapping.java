/*
 * Keeps an in-memory table of which port numbers belong to any mapped service, read from the
 * database through a service manager. One shared instance registers with the current service
 * controller as an observer of service mappings and rebuilds the table on each such update. When
 * get finds a newer controller, it re-registers and reloads.
 */
package rs.zendenix.icmynet.flow.aggregator.mapping;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.mapping.ServiceManager;
import rs.zendenix.icmynet.model.mapping.ServiceInfo;
import rs.zendenix.icmynet.model.mapping.ServicePort;

public class ServiceMapping implements ConfigurationObserver {
	private static ServiceMapping instance;
	// The controller this observer is registered with: stopService drops every observer, and the
	// next start builds a new controller.
	private static ServiceController observed;
	/**
	 * Indexed by port number; true means some service lists that port. Replaced whole, never
	 * edited in place.
	 */
	private boolean[] known = new boolean[65565];

	private ServiceMapping() {
		observed = ServiceController.get();
		observed.registerObserver(this, ObservationType.SERVICE_MAPPINGS);
		loadKnownPorts();
	}

	public static ServiceMapping get() {
		if (instance == null) {
			instance = new ServiceMapping();
		} else if (observed != ServiceController.get()) {
			// the service was started again: register with its controller and read what changed meanwhile
			observed = ServiceController.get();
			observed.registerObserver(instance, ObservationType.SERVICE_MAPPINGS);
			instance.loadKnownPorts();
		}
		return instance;
	}

	public boolean isKnown(Long port) {
		// The port must be non-null and from 0 to 65564, or unboxing or indexing throws.
		return known[port.intValue()];
	}

	public void loadKnownPorts() {
		// Filled separately and swapped in only after every row is read, so a failing query leaves
		// the previous table in use.
		boolean[] database = new boolean[65565];
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try {
			ServiceManager manager = new ServiceManager();
			manager.setEm(em);
			List<ServiceInfo> list = manager.getAllServiceInfos();

			for (ServiceInfo service : list) {
				List<ServicePort> ports = service.getServicePorts();

				for (ServicePort port : ports) {
					database[port.getPort().intValue()] = true;
				}
			}

			known = database;
		} finally {
			em.close();
		}
	}

	@Override
	public void configurationUpdate(ObservationType type) {
		// Other observation types are ignored.
		if (type == ObservationType.SERVICE_MAPPINGS) {
			loadKnownPorts();
		}
	}
}
