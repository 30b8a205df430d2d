/*
 * Sorts exporter traffic counters by kind and bulk-inserts each kind into its own PostgreSQL table
 * for the current G1 interval. addCounters fills the per-kind lists inherited from CounterWriter.
 * Each write method then walks one of those lists, skips counters without traffic, and builds
 * parallel column lists. The lists are bound as SQL arrays and turned into rows by unnest in a
 * single INSERT ... SELECT. The table suffix and row timestamp come from properties, and the
 * inherited connection, nodeSet and counted are shared state; the last two are updated only after
 * an insert has run.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.TotalTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleAsCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleHostCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleTosCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterAsCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterHostCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterQosCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.ExporterTotalCounter;
import rs.zendenix.icmynet.model.mapping.ServicePort;

/**
 * Writes exporter counters to database.
 */
public class ExporterWriter extends CounterWriter {
	
    /**
     * Maps an exporter address to its text form. Every write method fills it lazily, and nothing
     * in this class clears it, so across calls on one instance each distinct exporter is converted
     * with toString once.
     */
    private Map<IPAddress, String> ipToStringMap = new HashMap<IPAddress, String>();

	/**
	 * Places each counter in the inherited list that matches its runtime type, so the later write
	 * methods can cast without checks. A counter of any other type matches no branch and is
	 * dropped silently. An empty input list changes nothing.
	 */
	public void addCounters(List<SmartCounter> counters) {
		for (SmartCounter counter : counters) {
			if (counter instanceof ExporterAsCounter) {
				asCounters.add(counter);
			} else if (counter instanceof ExporterConversationCounter) {
				conversationCounters.add(counter);
			} else if (counter instanceof ExporterHostCounter) {
				hostCounters.add(counter);
			} else if (counter instanceof ExporterProtocolCounter) {
				protocolCounters.add(counter);
			} else if (counter instanceof ExporterQosCounter) {
				qosCounters.add(counter);
			} else if (counter instanceof ExporterServiceCounter) {
				serviceCounters.add(counter);
			} else if (counter instanceof ExporterTotalCounter) {
				totalCounters.add(counter);
			}
		}
	}

	/**
	 * PostgreSQL, prepared statements!
	 * @throws SQLException 
	 */
	@Override
	protected void writeAs() throws SQLException {
		// Counts counters that hold at least one AS entry; this count, not the number of rows, is
		// added to counted. Example: counters with 2, 0 and 5 entries give countersWithTraffic 2
		// and 7 rows, and the empty one adds no node key.
		int countersWithTraffic = 0;
		// Node keys are collected locally and merged into the shared nodeSet only after the insert
		// runs, so a failing insert leaves the shared set as it was.
		HashSet<String> nodeSet = new HashSet<String>();
		
		// One timestamp, built from the G1 time in milliseconds, stamps every row of this batch.
		Timestamp vreme = new Timestamp(properties.getTimeG1());
		
		// Initial capacity guess of ten rows per counter. The lists grow past it when needed, so
		// it affects only allocation, not results.
		int estimateSize = asCounters.size() * 10;
		
		// Parallel column lists: index i in every list belongs to the same row. Each inner
		// iteration must add exactly one value to every list; otherwise unnest would pair values
		// from different rows.
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<String> exporters = new ArrayList<String>(estimateSize);
		List<Integer> ass = new ArrayList<Integer>(estimateSize);
		List<Long> bytesSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsDst = new ArrayList<Long>(estimateSize);
		
		for (SmartCounter asCounter : asCounters) {
			ExporterAsCounter trafficCounter = (ExporterAsCounter) asCounter;
			Collection<SingleAsCounter> traffic = trafficCounter.getAsTraffic();
			if (traffic.size() > 0) countersWithTraffic++; else continue;
			nodeSet.add(getNodeKey(asCounter));
			
			for (SingleAsCounter as : traffic) {
				times.add(vreme);
                // Cache lookup for the exporter's text form. On a miss, toString is called once
                // and the result is stored for every later row and write method.
                String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
                if (exporterToString == null) {
                	exporterToString = trafficCounter.getExporter().toString();
                    ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
                }
                exporters.add(exporterToString);
				// The AS number is cast to int to fit the Integer list bound as integer[].
				ass.add((int) as.getAsNumber());
				// Only the Out byte, packet and flow figures of the source and destination volumes
				// are stored here.
				bytesSrc.add(as.getSourceVolume().getBytesOut());
				bytesDst.add(as.getDestinationVolume().getBytesOut());
				packetsSrc.add(as.getSourceVolume().getPacketsOut());
				packetsDst.add(as.getDestinationVolume().getPacketsOut());
				flowsSrc.add(as.getSourceVolume().getFlowsOut());
				flowsDst.add(as.getDestinationVolume().getFlowsOut());
			}
			
		}		
		
		// When no counter had traffic, no statement is prepared, so an empty interval sends no
		// SQL.
		if (countersWithTraffic > 0) {
			
			// The table name is the fixed prefix plus the G1 suffix. Each of the nine placeholders
			// takes a whole array, and the unnest calls in one select list expand the arrays side
			// by side into one row per index.
			PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.exporter_device_as_g1_"
					+properties.getSuffixG1() 
					+" (time, exporter, \"as\",byte_src, byte_dst, pack_src, pack_dst, flow_src, flow_dst) "
					+" SELECT u.time, u.exporters, u.ass, u.byte_src, u.byte_dst, u.packet_src, u.packet_dst, u.flow_src, u.flow_dst "
					+" FROM  (SELECT unnest(?::timestamp[]) AS time, "
					+"unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS ass, "
					+"unnest(?::bigint[]) AS byte_src, unnest(?::bigint[]) AS byte_dst, "
					+" unnest(?::bigint[]) AS packet_src, unnest(?::bigint[]) AS packet_dst, "
					+"unnest(?::bigint[]) AS flow_src, unnest(?::bigint[]) AS flow_dst"
					+") u;");
			
			// The finally block closes the statement even when binding or execution throws. The
			// exception still propagates, and nodeSet and counted stay unchanged.
			try {
			// Parameter indices follow the placeholder order in the SQL. Exporter addresses travel
			// as strings and are converted by the ?::inet[] cast in the query.
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", ass.toArray()));
			statement.setArray(4, connection.createArrayOf("bigint", bytesSrc.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", bytesDst.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", packetsSrc.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", packetsDst.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", flowsSrc.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", flowsDst.toArray()));
			
			statement.execute();
			
			// Reached only after execute returns, so shared bookkeeping reflects inserted batches
			// only.
			this.nodeSet.addAll(nodeSet);
			counted += countersWithTraffic;
			
			} finally {
				statement.close();
			}
		}
		
	}

	/**
	 * Same batch pattern with thirteen columns per conversation entry: both addresses, one service
	 * port, the protocol number, the initiator flag and source and destination volumes.
	 */
	@Override
	protected void writeConversation() throws SQLException {
		// As in the other writers, this counts counters with entries, not the rows written.
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		
		Timestamp vreme = new Timestamp(properties.getTimeG1());
		
		int estimateSize = conversationCounters.size() * 10;
		
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<String> exporters = new ArrayList<String>(estimateSize);
		List<String> sources = new ArrayList<String>(estimateSize);
		List<String> destinations = new ArrayList<String>(estimateSize);
		List<Integer> ports = new ArrayList<Integer>(estimateSize);
		List<Long> bytesSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsDst = new ArrayList<Long>(estimateSize);
		List<Integer> protocols = new ArrayList<Integer>(estimateSize);
		List<Boolean> areSourcesInitiators = new ArrayList<Boolean>(estimateSize);		
		
		for (SmartCounter smartCounter : conversationCounters) {
			ExporterConversationCounter trafficCounter = (ExporterConversationCounter) smartCounter;
			Collection<SingleConversationCounter> traffic = trafficCounter.getConversationTraffic();
			if (traffic.size() > 0) countersWithTraffic++; else continue;
			nodeSet.add(getNodeKey(smartCounter));
			
			for (SingleConversationCounter converstaion : trafficCounter.getConversationTraffic()) {
				times.add(vreme);
                String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
                if (exporterToString == null) {
                	exporterToString = trafficCounter.getExporter().toString();
                    ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
                }
                exporters.add(exporterToString);
				// The first address fills the source column and the second fills the destination
				// column. Both go through toString and the SQL inet cast.
				sources.add(converstaion.getFirstAddress().toString());
				destinations.add(converstaion.getSecondAddress().toString());
				// Only the first port of the conversation's service is stored. A service with an
				// empty port list makes get(0) throw, which aborts the whole conversation batch.
				// The list must hold ServicePort entries.
				ports.add(converstaion.getService().getServicePorts().get(0).getPort());
				// Source and destination volumes each contribute their Out figures.
				bytesSrc.add(converstaion.getSourceVolume().getBytesOut());
				bytesDst.add(converstaion.getDestinationVolume().getBytesOut());
				packetsSrc.add(converstaion.getSourceVolume().getPacketsOut());
				packetsDst.add(converstaion.getDestinationVolume().getPacketsOut());
				flowsSrc.add(converstaion.getSourceVolume().getFlowsOut());
				flowsDst.add(converstaion.getDestinationVolume().getFlowsOut());
				// The protocol number is bound as integer[] and the initiator flag as boolean[].
				protocols.add(converstaion.getProtocol().getProtocolNumber());
				areSourcesInitiators.add(converstaion.isSourceInitiator());
			}
			
		}		
		
		if (countersWithTraffic > 0) {
			
			// The INSERT lists the source figures, then protocol, then the destination figures.
			// This differs from the order in which the lists are declared, and the setArray
			// indices below follow the SQL order.
			PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.exporter_device_conversation_g1_"
					+properties.getSuffixG1() 
					+" (time, exporter, source, destination, service, byte_src, pack_src, "
					+"flow_src, protocol, byte_dst, pack_dst, flow_dst, is_source_initiator) "
					+" SELECT u.time, u.exporters, u.sources, u.destinations, u.ports, u.bytes_src, u.packets_src,"
					+" u.flows_src, u.protocols, u.bytes_dst, u.packets_dst, u.flows_dst , u.is_source_initiator "
					+" FROM  (SELECT unnest(?::timestamp[]) AS time, "
					+"unnest(?::inet[]) AS exporters, unnest(?::inet[]) AS sources, "
					+"unnest(?::inet[]) AS destinations, unnest(?::integer[]) AS ports, "
					+" unnest(?::bigint[]) AS bytes_src, unnest(?::bigint[]) AS packets_src, "
					+"unnest(?::bigint[]) AS flows_src, unnest(?::integer[]) AS protocols, "
					+"unnest(?::bigint[]) AS bytes_dst, unnest(?::bigint[]) AS packets_dst, "
					+"unnest(?::bigint[]) AS flows_dst, unnest(?::boolean[]) AS is_source_initiator"
					+") u;");
			
			try {
			// Indices 6 to 13 take bytesSrc, packetsSrc, flowsSrc, protocols, bytesDst,
			// packetsDst, flowsDst and areSourcesInitiators, in that order. Reordering columns in
			// the SQL requires moving these bindings too.
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("inet", sources.toArray()));
			statement.setArray(4, connection.createArrayOf("inet", destinations.toArray()));
			statement.setArray(5, connection.createArrayOf("integer", ports.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", bytesSrc.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", packetsSrc.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", flowsSrc.toArray()));
			statement.setArray(9, connection.createArrayOf("integer", protocols.toArray()));
			statement.setArray(10, connection.createArrayOf("bigint", bytesDst.toArray()));
			statement.setArray(11, connection.createArrayOf("bigint", packetsDst.toArray()));
			statement.setArray(12, connection.createArrayOf("bigint", flowsDst.toArray()));
			statement.setArray(13, connection.createArrayOf("boolean", areSourcesInitiators.toArray()));
			
			statement.execute();			
			
			// Merged and counted only after a successful execute, as in every writer here.
			this.nodeSet.addAll(nodeSet);

			counted += countersWithTraffic;
			
			} finally {
				statement.close();
			}
		}
		
	}

	/**
	 * Writes one row per host entry of each exporter, with the host address as inet and source and
	 * destination Out volumes.
	 */
	@Override
	protected void writeHost() throws SQLException {
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		
		Timestamp vreme = new Timestamp(properties.getTimeG1());
		
		int estimateSize = hostCounters.size() * 10;
		
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<String> exporters = new ArrayList<String>(estimateSize);
		List<String> hosts = new ArrayList<String>(estimateSize);
		List<Long> bytesSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsDst = new ArrayList<Long>(estimateSize);		
		
		for (SmartCounter smartCounter : hostCounters) {
			ExporterHostCounter trafficCounter = (ExporterHostCounter) smartCounter;
			Collection<SingleHostCounter> traffic = trafficCounter.getHostTraffic();
			if (traffic.size() > 0) countersWithTraffic++; else continue;
			nodeSet.add(getNodeKey(smartCounter));
			
			for (SingleHostCounter host : trafficCounter.getHostTraffic()) {
				times.add(vreme);
                String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
                if (exporterToString == null) {
                	exporterToString = trafficCounter.getExporter().toString();
                    ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
                }
                exporters.add(exporterToString);
				// The host address text is converted by the ?::inet[] cast, so its toString form
				// must be something PostgreSQL accepts as inet.
				hosts.add(host.getHostAddress().toString());
				// Source volume figures fill the *_src columns and destination figures fill the
				// *_dst columns.
				bytesSrc.add(host.getSourceVolume().getBytesOut());
				bytesDst.add(host.getDestinationVolume().getBytesOut());
				packetsSrc.add(host.getSourceVolume().getPacketsOut());
				packetsDst.add(host.getDestinationVolume().getPacketsOut());
				flowsSrc.add(host.getSourceVolume().getFlowsOut());
				flowsDst.add(host.getDestinationVolume().getFlowsOut());
			}
			
		}		
		
		if (countersWithTraffic > 0) {
			
			// Nine placeholders; their order must match setArray indices 1 to 9 below.
			PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.exporter_device_host_g1_"
					+properties.getSuffixG1() 
					+" (time, exporter, host, byte_src, byte_dst, pack_src, pack_dst, flow_src, flow_dst) "
					+" SELECT u.time, u.exporters, u.hosts, u.byte_src, u.byte_dst, u.packet_src, u.packet_dst, u.flow_src, u.flow_dst "
					+" FROM  (SELECT unnest(?::timestamp[]) AS time, "
					+"unnest(?::inet[]) AS exporters, unnest(?::inet[]) AS hosts, "
					+"unnest(?::bigint[]) AS byte_src, unnest(?::bigint[]) AS byte_dst, "
					+" unnest(?::bigint[]) AS packet_src, unnest(?::bigint[]) AS packet_dst, "
					+"unnest(?::bigint[]) AS flow_src, unnest(?::bigint[]) AS flow_dst"
					+") u;");
			
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("inet", hosts.toArray()));
			statement.setArray(4, connection.createArrayOf("bigint", bytesSrc.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", bytesDst.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", packetsSrc.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", packetsDst.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", flowsSrc.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", flowsDst.toArray()));			

			statement.execute();
			
			this.nodeSet.addAll(nodeSet);
			counted += countersWithTraffic;
			
			} finally {
				statement.close();
			}
		}
		
	}

	/**
	 * Writes one row per protocol entry of each exporter. Unlike the host and AS writers, each
	 * entry has a single volume rather than source and destination volumes.
	 */
	@Override
	protected void writeProtocol() throws SQLException {
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		
		Timestamp vreme = new Timestamp(properties.getTimeG1());
		
		int estimateSize = protocolCounters.size() * 10;
		
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<String> exporters = new ArrayList<String>(estimateSize);
		List<Integer> protocols = new ArrayList<Integer>(estimateSize);
		List<Long> bytes = new ArrayList<Long>(estimateSize);
		List<Long> packets = new ArrayList<Long>(estimateSize);
		List<Long> flows = new ArrayList<Long>(estimateSize);		
		
		for (SmartCounter smartCounter : protocolCounters) {
			ExporterProtocolCounter trafficCounter = (ExporterProtocolCounter) smartCounter;
			// getProtocolTraffic returns a List, and its size decides whether the counter counts
			// as having traffic.
			List<SingleProtocolCounter> traffic = trafficCounter.getProtocolTraffic();
			if (traffic.size() > 0) countersWithTraffic++; else continue;
			nodeSet.add(getNodeKey(smartCounter));
			
			for (SingleProtocolCounter protocol : trafficCounter.getProtocolTraffic()) {
				times.add(vreme);
                String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
                if (exporterToString == null) {
                	exporterToString = trafficCounter.getExporter().toString();
                    ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
                }
                exporters.add(exporterToString);
				// The protocol number fills the integer protocol column, and the single volume's
				// Out figures fill byte, pack and flow.
				protocols.add(protocol.getProtocolNumber());
				bytes.add(protocol.getVolume().getBytesOut());
				packets.add(protocol.getVolume().getPacketsOut());
				flows.add(protocol.getVolume().getFlowsOut());
			}
			
		}		
		
		if (countersWithTraffic > 0) {
			
			// Six placeholders in the order time, exporter, protocol, bytes, packets, flows,
			// matching indices 1 to 6.
			PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.exporter_device_protocol_g1_"
					+properties.getSuffixG1() 
					+" (time, exporter, protocol, byte, pack, flow) "
					+" SELECT u.time, u.exporters, u.protocols, u.bytes, u.packets, u.flows "
					+" FROM  (SELECT unnest(?::timestamp[]) AS time, "
					+"unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS protocols, "
					+"unnest(?::bigint[]) AS bytes, unnest(?::bigint[]) AS packets, "
					+"unnest(?::bigint[]) AS flows" 
					+") u;");
			
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", protocols.toArray()));
			statement.setArray(4, connection.createArrayOf("bigint", bytes.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", packets.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", flows.toArray()));			

			statement.execute();
			
			this.nodeSet.addAll(nodeSet);
			counted += countersWithTraffic;
			
			} finally {
				statement.close();
			}
		}
		
	}

	/**
	 * Writes one row per TOS entry of each exporter into the qos table, using a single volume per
	 * entry.
	 */
	@Override
	protected void writeQos() throws SQLException {
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		
		Timestamp vreme = new Timestamp(properties.getTimeG1());
		
		int estimateSize = qosCounters.size() * 10;
		
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<String> exporters = new ArrayList<String>(estimateSize);		
		List<Integer> toss = new ArrayList<Integer>(estimateSize);
		List<Long> bytes = new ArrayList<Long>(estimateSize);
		List<Long> packets = new ArrayList<Long>(estimateSize);
		List<Long> flows = new ArrayList<Long>(estimateSize);
		
		for (SmartCounter smartCounter : qosCounters) {
			ExporterQosCounter trafficCounter = (ExporterQosCounter) smartCounter;
			List<SingleTosCounter> traffic = trafficCounter.getQosTraffic();
			if (traffic.size() > 0) countersWithTraffic++; else continue;
			nodeSet.add(getNodeKey(smartCounter));
			
			for (SingleTosCounter qos : trafficCounter.getQosTraffic()) {
				times.add(vreme);
                String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
                if (exporterToString == null) {
                	exporterToString = trafficCounter.getExporter().toString();
                    ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
                }
                exporters.add(exporterToString);
				// The TOS number goes to the tos column as integer[].
				toss.add(qos.getTosNumber());
				bytes.add(qos.getVolume().getBytesOut());
				packets.add(qos.getVolume().getPacketsOut());
				flows.add(qos.getVolume().getFlowsOut());
			}
			
		}		
		
		if (countersWithTraffic > 0) {
			// The SQL aliases the TOS array as toss and selects it into the tos column. Its
			// parameter is the third one.
			PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.exporter_device_qos_g1_"
					+properties.getSuffixG1() 
					+" (time, exporter, tos, byte, pack, flow) "
					+" SELECT u.time, u.exporters, u.toss, u.bytes, u.packets, u.flows "
					+" FROM  (SELECT unnest(?::timestamp[]) AS time, "
					+"unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS toss, "
					+"unnest(?::bigint[]) AS bytes, unnest(?::bigint[]) AS packets, "
					+"unnest(?::bigint[]) AS flows" 
					+") u;");
			
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", toss.toArray()));
			statement.setArray(4, connection.createArrayOf("bigint", bytes.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", packets.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", flows.toArray()));
			
			statement.execute();
			
			this.nodeSet.addAll(nodeSet);
			counted += countersWithTraffic;
			
			} finally {
				statement.close();
			}
			
		}
		
	}

	/**
	 * Writes one row per service entry of each exporter. The value from getService is stored in
	 * the port column, with source and destination Out volumes.
	 */
	@Override
	protected void writeService() throws SQLException {
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		
		Timestamp vreme = new Timestamp(properties.getTimeG1());
		
		int estimateSize = serviceCounters.size() * 10;
		
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<String> exporters = new ArrayList<String>(estimateSize);
		List<Integer> ports = new ArrayList<Integer>(estimateSize);
		List<Long> bytesSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsDst = new ArrayList<Long>(estimateSize);
				
		
		for (SmartCounter smartCounter : serviceCounters) {
			ExporterServiceCounter trafficCounter = (ExporterServiceCounter) smartCounter;
			Collection<SingleServiceCounter> traffic = trafficCounter.getServiceTraffic();			
			if (traffic.size() > 0) countersWithTraffic++; else continue;
			nodeSet.add(getNodeKey(smartCounter));
			
			for (SingleServiceCounter service : trafficCounter.getServiceTraffic()) {
				times.add(vreme);
                String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
                if (exporterToString == null) {
                	exporterToString = trafficCounter.getExporter().toString();
                    ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
                }
                exporters.add(exporterToString);
				// getService yields the integer stored as port here. The conversation writer
				// instead takes the first port of a service object.
				ports.add(service.getService());
				bytesSrc.add(service.getSourceVolume().getBytesOut());
				bytesDst.add(service.getDestinationVolume().getBytesOut());
				packetsSrc.add(service.getSourceVolume().getPacketsOut());
				packetsDst.add(service.getDestinationVolume().getPacketsOut());
				flowsSrc.add(service.getSourceVolume().getFlowsOut());
				flowsDst.add(service.getDestinationVolume().getFlowsOut());
			}
			
		}		
		
		if (countersWithTraffic > 0) {
			
			// Nine placeholders, with the ports array as the third parameter.
			PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.exporter_device_service_g1_"
					+properties.getSuffixG1() 
					+" (time, exporter, port, byte_src, byte_dst, pack_src, pack_dst, flow_src, flow_dst) "
					+" SELECT u.time, u.exporters, u.ports, u.byte_src, u.byte_dst, u.packet_src, u.packet_dst, u.flow_src, u.flow_dst "
					+" FROM  (SELECT unnest(?::timestamp[]) AS time, "
					+"unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS ports, "
					+"unnest(?::bigint[]) AS byte_src, unnest(?::bigint[]) AS byte_dst, "
					+" unnest(?::bigint[]) AS packet_src, unnest(?::bigint[]) AS packet_dst, "
					+"unnest(?::bigint[]) AS flow_src, unnest(?::bigint[]) AS flow_dst"
					+") u;");
			
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", ports.toArray()));
			statement.setArray(4, connection.createArrayOf("bigint", bytesSrc.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", bytesDst.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", packetsSrc.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", packetsDst.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", flowsSrc.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", flowsDst.toArray()));
			
			statement.execute();
			
			this.nodeSet.addAll(nodeSet);
			counted += countersWithTraffic;
			
			} finally {
				statement.close();
			}
			
		}
		
	}

	/**
	 * Unlike the other writers, this adds at most one row per counter: the counter's overall
	 * traffic, not a collection of entries.
	 */
	@Override
	protected void writeTotal() throws SQLException {
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		
		Timestamp vreme = new Timestamp(properties.getTimeG1());
		
		// The capacity equals the counter count, because each counter adds at most one row.
		int estimateSize = totalCounters.size();
		
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<String> exporters = new ArrayList<String>(estimateSize);
		List<Long> bytes = new ArrayList<Long>(estimateSize);
		List<Long> packets = new ArrayList<Long>(estimateSize);
		List<Long> flows = new ArrayList<Long>(estimateSize);
		List<Long> bytesInit = new ArrayList<Long>(estimateSize);
		List<Long> packetsInit = new ArrayList<Long>(estimateSize);
		List<Long> flowsInit = new ArrayList<Long>(estimateSize);
		List<Long> bytesResp = new ArrayList<Long>(estimateSize);
		List<Long> packetsResp = new ArrayList<Long>(estimateSize);
		List<Long> flowsResp = new ArrayList<Long>(estimateSize);				
		
		for (SmartCounter smartCounter : totalCounters) {
			ExporterTotalCounter trafficCounter = (ExporterTotalCounter) smartCounter;
			TotalTraffic traffic = trafficCounter.getTotalTraffic();
			// hasData decides inclusion here instead of an entry count. A counter without data
			// adds no row and no node key.
			if (traffic.hasData()) countersWithTraffic++; else continue;
			nodeSet.add(getNodeKey(smartCounter));
			
			times.add(vreme);
            String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
            if (exporterToString == null) {
            	exporterToString = trafficCounter.getExporter().toString();
                ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
            }
            exporters.add(exporterToString);
			// The Out figures go to byte, pack and flow, the Ini figures to the *_init columns,
			// and the Res figures to the *_resp columns.
			bytes.add(traffic.getVolume().getBytesOut());
			packets.add(traffic.getVolume().getPacketsOut());
			flows.add(traffic.getVolume().getFlowsOut());
			bytesInit.add(traffic.getVolume().getBytesIni());
			packetsInit.add(traffic.getVolume().getPacketsIni());
			flowsInit.add(traffic.getVolume().getFlowsIni());
			bytesResp.add(traffic.getVolume().getBytesRes());
			packetsResp.add(traffic.getVolume().getPacketsRes());
			flowsResp.add(traffic.getVolume().getFlowsRes());
		}			
		
		if (countersWithTraffic > 0) {
			
			// Eleven placeholders; their order must match setArray indices 1 to 11.
			PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.exporter_device_total_g1_"
					+properties.getSuffixG1() 
					+" (time, exporter, byte, pack, flow, byte_init, pack_init, flow_init, byte_resp, pack_resp, flow_resp) "
					+" SELECT u.time, u.exporters, u.bytes, u.packets, u.flows, u.bytes_init, u.packets_init, u.flows_init, u.bytes_resp, u.packets_resp, u.flows_resp "
					+" FROM  (SELECT unnest(?::timestamp[]) AS time, "
					+"unnest(?::inet[]) AS exporters, "
					+"unnest(?::bigint[]) AS bytes, unnest(?::bigint[]) AS packets, "
					+"unnest(?::bigint[]) AS flows, unnest(?::bigint[]) AS bytes_init, "
					+"unnest(?::bigint[]) AS packets_init, unnest(?::bigint[]) AS flows_init, "
					+"unnest(?::bigint[]) AS bytes_resp, unnest(?::bigint[]) AS packets_resp, "
					+"unnest(?::bigint[]) AS flows_resp" 
					+") u;");
			
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("bigint", bytes.toArray()));
			statement.setArray(4, connection.createArrayOf("bigint", packets.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", flows.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", bytesInit.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", packetsInit.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", flowsInit.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", bytesResp.toArray()));
			statement.setArray(10, connection.createArrayOf("bigint", packetsResp.toArray()));
			statement.setArray(11, connection.createArrayOf("bigint", flowsResp.toArray()));
			
			statement.execute();
			
			this.nodeSet.addAll(nodeSet);
			// countersWithTraffic here equals the number of rows inserted, since each included
			// counter adds exactly one row.
			counted += countersWithTraffic;
			
			} finally {
				statement.close();
			}
			
		}
		
	}

}
