/*
 * Deletes the stored traffic rows that belong to one exporter device. Callers choose which
 * aggregate entity classes to clear, normally one of the three public lists. EXPORTER_DATA_TABLES
 * and INTERFACE_DATA_TABLES each hold 21 classes: seven kinds (Total, Host, Conversation, Service,
 * AS, QoS, Protocol), each with G1, G2 and G3 variants. ALL_DATA_TABLES joins them into 42
 * classes. An instance binds an EntityManager, the removed device and a table list, and
 * deleteTraffic hands the device's IP address and that list to DeleteTrafficManager. The helper
 * opens no transaction of its own. TrafficDataRemovalJob begins one on the same EntityManager
 * before calling it.
 */
package rs.zendenix.icmynet.flow.dataremoval;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.manager.netflow.dataremoval.DeleteTrafficManager;
import rs.zendenix.icmynet.model.device.Device;
import rs.zendenix.icmynet.model.netflow.CommonEntity;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceASG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceASG2;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceASG3;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceConversationG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceConversationG2;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceConversationG3;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceHostG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceHostG2;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceHostG3;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceProtocolG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceProtocolG2;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceProtocolG3;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceQoSG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceQoSG2;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceQoSG3;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceServiceG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceServiceG2;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceServiceG3;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceTotalG1;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceTotalG2;
import rs.zendenix.icmynet.model.netflow.exporters.ExporterDeviceTotalG3;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceASG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceASG2;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceASG3;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceConversationG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceConversationG2;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceConversationG3;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceHostG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceHostG2;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceHostG3;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceProtocolG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceProtocolG2;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceProtocolG3;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceQoSG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceQoSG2;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceQoSG3;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceServiceG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceServiceG2;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceServiceG3;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceTotalG1;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceTotalG2;
import rs.zendenix.icmynet.model.netflow.interfaces.ExporterInterfaceTotalG3;

public class DeleteTrafficHelper {

	// @formatter:off
	public static final List<Class<? extends CommonEntity>> EXPORTER_DATA_TABLES = new LinkedList<Class<? extends CommonEntity>>();
	static {
		// The order of additions is the order in which the list is passed on to
		// DeleteTrafficManager. Adding a new per-device aggregate entity here brings it into
		// exporter deletions.
		EXPORTER_DATA_TABLES.add(ExporterDeviceTotalG1.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceTotalG2.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceTotalG3.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceHostG1.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceHostG2.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceHostG3.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceConversationG1.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceConversationG2.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceConversationG3.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceServiceG1.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceServiceG2.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceServiceG3.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceASG1.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceASG2.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceASG3.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceQoSG1.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceQoSG2.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceQoSG3.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceProtocolG1.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceProtocolG2.class);
		EXPORTER_DATA_TABLES.add(ExporterDeviceProtocolG3.class);
	}
	
	public static final List<Class<? extends CommonEntity>> INTERFACE_DATA_TABLES = new LinkedList<Class<? extends CommonEntity>>();
	static {
		// This list mirrors EXPORTER_DATA_TABLES kind for kind and variant for variant, using the
		// per-interface entity classes.
		INTERFACE_DATA_TABLES.add(ExporterInterfaceTotalG1.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceTotalG2.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceTotalG3.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceHostG1.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceHostG2.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceHostG3.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceConversationG1.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceConversationG2.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceConversationG3.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceServiceG1.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceServiceG2.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceServiceG3.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceASG1.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceASG2.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceASG3.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceQoSG1.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceQoSG2.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceQoSG3.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceProtocolG1.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceProtocolG2.class);
		INTERFACE_DATA_TABLES.add(ExporterInterfaceProtocolG3.class);
	}
	
	public static final List<Class<? extends CommonEntity>> ALL_DATA_TABLES = new LinkedList<Class<? extends CommonEntity>>();
	static {
		// Static initialisers run in source order, so this block must stay below the two blocks
		// that fill the source lists; above them it would copy two empty lists. addAll copies the
		// elements once at class load, so later changes to EXPORTER_DATA_TABLES or
		// INTERFACE_DATA_TABLES do not appear here.
		ALL_DATA_TABLES.addAll(EXPORTER_DATA_TABLES);
		ALL_DATA_TABLES.addAll(INTERFACE_DATA_TABLES);
	}
	// @formatter:on
			
	private EntityManager em;

	private Device removedExporter;

	private List<Class<? extends CommonEntity>> tablesToDelete;

	/**
	 * Keeps the given references without copying them, so a caller that changes tablesToDelete
	 * before deleteTraffic runs changes what gets deleted.
	 */
	public DeleteTrafficHelper(EntityManager em, Device removedExporter, List<Class<? extends CommonEntity>> tablesToDelete) {
		this.em = em;
		this.removedExporter = removedExporter;
		this.tablesToDelete = tablesToDelete;
	}

	public long deleteTraffic() {
		// A new manager is created on each call and given this helper's EntityManager, so its
		// deletes join whatever transaction the caller has open on em.
		DeleteTrafficManager trafficManager = new DeleteTrafficManager();
		
		trafficManager.setEm(em);
		
		IPAddress exporter = removedExporter.getIpAddress();

		// Rows are matched by the exporter's IP address only, and the returned count is whatever
		// total the manager reports across every class in tablesToDelete.
		long totalDeleted = trafficManager.deleteTrafficForExporter(exporter, tablesToDelete);
		return totalDeleted;
	}
}
