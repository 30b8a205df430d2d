/*
 * Persists per-interface flow statistics into PostgreSQL tables, with one bulk INSERT per kind of
 * counter. addCounters sorts incoming counters by their concrete interface counter type into
 * inherited per-kind lists. Each overridden write method then walks its list, flattens every entry
 * into parallel column lists, and sends those lists as arrays that the database unnests back into
 * rows. All rows of one call share a timestamp and table suffix taken from the inherited
 * properties, and a single exporter-text cache serves every write method of an instance. After a
 * successful insert, each method merges the node keys of counters that had data into the inherited
 * node set and adds their count to the inherited counted total.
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
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceAsCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceHostCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceQosCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.exporter.counter.InterfaceTotalCounter;

/**
 * Declares only the exporter cache; the connection, properties, the seven per-kind counter lists,
 * nodeSet, counted and getNodeKey all come from CounterWriter, so every write method reads and
 * updates that shared inherited state.
 */
public class InterfaceWriter extends CounterWriter {

	/**
	 * Maps each exporter address to its text form, so toString runs once per distinct exporter for
	 * the life of this writer rather than once per row. All seven write methods share it, and it
	 * is only ever added to, so it grows with the number of distinct exporters seen.
	 */
	private Map<IPAddress, String> ipToStringMap = new HashMap<IPAddress, String>();

	/**
	 * Routes each counter to the inherited list for its concrete type. A counter matching none of
	 * the seven types is dropped without any error. Lists are only appended to, so several calls
	 * before a write accumulate counters, and a counter passed twice is stored twice and yields
	 * its rows twice.
	 */
	public void addCounters(List<SmartCounter> counters) {
		for (SmartCounter c : counters) {
			// The else-if chain puts each counter into at most one list; the first matching
			// instanceof test decides which.
			if (c instanceof InterfaceAsCounter)
				asCounters.add(c);
			else if (c instanceof InterfaceConversationCounter)
				conversationCounters.add(c);
			else if (c instanceof InterfaceHostCounter)
				hostCounters.add(c);
			else if (c instanceof InterfaceProtocolCounter)
				protocolCounters.add(c);
			else if (c instanceof InterfaceQosCounter)
				qosCounters.add(c);
			else if (c instanceof InterfaceServiceCounter)
				serviceCounters.add(c);
			else if (c instanceof InterfaceTotalCounter)
				totalCounters.add(c);
		}
	}

	/**
	 * Writes one row per AS entry of every AS counter. For example, counters holding 3, 0 and 2
	 * entries give 5 rows, countersWithTraffic 2 and two node keys. When no counter has entries,
	 * nothing is sent to the database and no shared state changes.
	 */
	@Override
	protected void writeAs() throws SQLException {
		// Counts counters, not rows; this value is what gets added to counted, so a counter with
		// many entries still adds 1.
		int countersWithTraffic = 0;
		// Deliberately shadows the inherited nodeSet. Keys gather here first and are merged only
		// after the insert runs, so a failed insert leaves the inherited set untouched.
		HashSet<String> nodeSet = new HashSet<>();
		// Built once so every row of this insert carries the identical time value taken from
		// properties.getTimeG1().
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		// Only a starting capacity, assuming about ten entries per counter (for example, 40
		// counters reserve 400 slots); the lists grow past it as needed.
		int estimateSize = asCounters.size() * 10;

		// These sixteen lists are parallel columns. Each loop pass appends exactly one value to
		// every list, so index i in each list describes the same row. Adding or dropping a column
		// means changing the list, the SQL and the setArray index together.
		List<Timestamp> times = new ArrayList<>(estimateSize);
		List<String> exporters = new ArrayList<>(estimateSize);
		List<Integer> interfaces = new ArrayList<>(estimateSize);
		List<Integer> ass = new ArrayList<>(estimateSize);
		List<Long> bytesInSrc = new ArrayList<>(estimateSize);
		List<Long> bytesInDst = new ArrayList<>(estimateSize);
		List<Long> bytesOutSrc = new ArrayList<>(estimateSize);
		List<Long> bytesOutDst = new ArrayList<>(estimateSize);
		List<Long> packetsInSrc = new ArrayList<>(estimateSize);
		List<Long> packetsInDst = new ArrayList<>(estimateSize);
		List<Long> packetsOutSrc = new ArrayList<>(estimateSize);
		List<Long> packetsOutDst = new ArrayList<>(estimateSize);
		List<Long> flowsInSrc = new ArrayList<>(estimateSize);
		List<Long> flowsInDst = new ArrayList<>(estimateSize);
		List<Long> flowsOutSrc = new ArrayList<>(estimateSize);
		List<Long> flowsOutDst = new ArrayList<>(estimateSize);

		// The cast relies on addCounters having placed only InterfaceAsCounter instances into
		// asCounters.
		for (SmartCounter smartCounter : asCounters) {
			InterfaceAsCounter trafficCounter = (InterfaceAsCounter) smartCounter;
			Collection<SingleAsCounter> traffic = trafficCounter.getAsTraffic();
			// Counters without entries are skipped entirely: they add no rows, no node key and do
			// not count toward countersWithTraffic.
			if(traffic.size() > 0) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleAsCounter as : trafficCounter.getAsTraffic()) {
					times.add(vreme);

					// Looks up the cached text first and computes and stores it on a miss, so
					// repeated rows from the same exporter reuse one string.
					String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
					if (exporterToString == null) {
						exporterToString = trafficCounter.getExporter().toString();
						ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
					}
					exporters.add(exporterToString);
					interfaces.add(trafficCounter.getNumber());
					// The AS number is cast to int to fit the integer[] array bound to the "as"
					// column.
					ass.add((int)as.getAsNumber());

					// Each counted measure appears twice, once taken from the source-side volume
					// and once from the destination-side volume, giving the src/dst column pairs.
					bytesInSrc.add(as.getSourceVolume().getBytesIn());
					bytesInDst.add(as.getDestinationVolume().getBytesIn());
					bytesOutSrc.add(as.getSourceVolume().getBytesOut());
					bytesOutDst.add(as.getDestinationVolume().getBytesOut());
					packetsInSrc.add(as.getSourceVolume().getPacketsIn());
					packetsInDst.add(as.getDestinationVolume().getPacketsIn());
					packetsOutSrc.add(as.getSourceVolume().getPacketsOut());
					packetsOutDst.add(as.getDestinationVolume().getPacketsOut());
					flowsInSrc.add(as.getSourceVolume().getFlowsIn());
					flowsInDst.add(as.getDestinationVolume().getFlowsIn());
					flowsOutSrc.add(as.getSourceVolume().getFlowsOut());
					flowsOutDst.add(as.getDestinationVolume().getFlowsOut());

				}
			}
		}

		// Skips the statement when no counter had data, so empty arrays are never sent and no
		// statement is prepared.
		if(countersWithTraffic > 0) {
			// The table name is built by string concatenation from the suffix, because a table
			// name cannot be a bind parameter. Each unnest turns one array parameter back into a
			// column, and PostgreSQL pairs the i-th elements of the arrays into one row, which is
			// why the lists must stay the same length. "as" is quoted because AS is an SQL
			// keyword.
			PreparedStatement statement = connection.prepareStatement(
				" INSERT INTO netflow.exporter_interface_as_g1_" + properties.getSuffixG1() +
					" (time, exporter, interface, \"as\", byte_in_src, byte_in_dst, byte_out_src, byte_out_dst, pack_in_src, pack_in_dst, pack_out_src, pack_out_dst," +
					" flow_in_src, flow_in_dst, flow_out_src, flow_out_dst) " +
					" SELECT u.time, u.exporters, u.interfaces, u.ass, u.byte_in_src, u.byte_in_dst, u.byte_out_src, u.byte_out_dst, u.pack_in_src, u.pack_in_dst," +
					" u.pack_out_src, u.pack_out_dst,  u.flow_in_src, u.flow_in_dst, u.flow_out_src, u.flow_out_dst " +
					" FROM " +
					" (SELECT unnest(?::timestamp[]) AS time, unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS interfaces, unnest(?::integer[]) AS ass," +
					" unnest(?::bigint[]) AS byte_in_src, unnest(?::bigint[]) AS byte_in_dst,  unnest(?::bigint[]) AS byte_out_src, unnest(?::bigint[]) AS byte_out_dst," +
					" unnest(?::bigint[]) AS pack_in_src, unnest(?::bigint[]) AS pack_in_dst, unnest(?::bigint[]) AS pack_out_src, " +
					" unnest(?::bigint[]) AS pack_out_dst, unnest(?::bigint[]) AS flow_in_src, unnest(?::bigint[]) AS flow_in_dst, unnest(?::bigint[]) AS flow_out_src, unnest(?::bigint[]) AS flow_out_dst) u;");
			// prepareStatement sits before the try, so if preparing fails there is nothing to
			// close. Any failure from here on still closes the statement in the finally block.
			try {
			// Parameter indexes follow the order of the ? placeholders in the inner SELECT: 1
			// time, 2 exporter, 3 interface, 4 AS, then the twelve volume arrays. The exporter
			// strings are sent as an inet array, so each cached text must parse as an address.
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", interfaces.toArray()));
			statement.setArray(4, connection.createArrayOf("integer", ass.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", bytesInSrc.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", bytesInDst.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", bytesOutSrc.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", bytesOutDst.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", packetsInSrc.toArray()));
			statement.setArray(10, connection.createArrayOf("bigint", packetsInDst.toArray()));
			statement.setArray(11, connection.createArrayOf("bigint", packetsOutSrc.toArray()));
			statement.setArray(12, connection.createArrayOf("bigint", packetsOutDst.toArray()));
			statement.setArray(13, connection.createArrayOf("bigint", flowsInSrc.toArray()));
			statement.setArray(14, connection.createArrayOf("bigint", flowsInDst.toArray()));
			statement.setArray(15, connection.createArrayOf("bigint", flowsOutSrc.toArray()));
			statement.setArray(16, connection.createArrayOf("bigint", flowsOutDst.toArray()));
			// Executes as one statement. Any SQLException propagates to the caller after the
			// finally block closes the statement, and the two bookkeeping lines below are then
			// skipped.
			statement.execute();

			// Reached only after a successful execute, so nodeSet and counted reflect only
			// counters whose rows were actually inserted.
			this.nodeSet.addAll(nodeSet);
			this.counted += countersWithTraffic;
			} finally {
				// Runs on both success and failure, releasing the statement for this batch.
				statement.close();
			}
		}
	}

	/**
	 * Writes one row per conversation entry of each conversation counter into the conversation
	 * table. It follows the same collect, guard, bind and merge sequence as writeAs, with twenty
	 * columns per row.
	 */
	@Override
	protected void writeConversation() throws SQLException {
		// One increment per counter that has at least one conversation entry, regardless of how
		// many rows that counter produces.
		int countersWithTraffic = 0;
		// Local node keys are merged into the inherited set only after the insert succeeds.
		HashSet<String> nodeSet = new HashSet<>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		// Ten rows per counter serves only as an initial capacity guess.
		int estimateSize = conversationCounters.size() * 10;

		// All twenty lists must receive exactly one value per conversation so that the unnested
		// arrays line up row by row.
		List<Timestamp> times = new ArrayList<>(estimateSize);
		List<String> exporters = new ArrayList<>(estimateSize);
		List<Integer> interfaces = new ArrayList<>(estimateSize);
		List<String> sources = new ArrayList<>(estimateSize);
		List<String> destinations = new ArrayList<>(estimateSize);
		List<Integer> ports = new ArrayList<>(estimateSize);
		List<Long> bytesSrcIn = new ArrayList<>(estimateSize);
		List<Long> bytesSrcOut = new ArrayList<>(estimateSize);
		List<Long> packetsSrcIn = new ArrayList<>(estimateSize);
		List<Long> packetsSrcOut = new ArrayList<>(estimateSize);
		List<Long> flowsSrcIn = new ArrayList<>(estimateSize);
		List<Long> flowsSrcOut = new ArrayList<>(estimateSize);
		List<Long> bytesDstIn = new ArrayList<>(estimateSize);
		List<Long> bytesDstOut = new ArrayList<>(estimateSize);
		List<Long> packetsDstIn = new ArrayList<>(estimateSize);
		List<Long> packetsDstOut = new ArrayList<>(estimateSize);
		List<Long> flowsDstIn = new ArrayList<>(estimateSize);
		List<Long> flowsDstOut = new ArrayList<>(estimateSize);
		List<Integer> protocols = new ArrayList<>(estimateSize);
		List<Boolean> areSourcesInitiators = new ArrayList<>(estimateSize);

		for (SmartCounter smartCounter : conversationCounters) {
			InterfaceConversationCounter trafficCounter = (InterfaceConversationCounter) smartCounter;
			Collection<SingleConversationCounter> traffic = trafficCounter.getConversationTraffic();
			// Empty conversation collections contribute nothing, so such counters neither count
			// nor add a node key.
			if(traffic.size() > 0){
				countersWithTraffic++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleConversationCounter conversation : trafficCounter.getConversationTraffic()) {
					times.add(vreme);

					// Shares the exporter cache with the other write methods, so an exporter
					// already seen by writeAs is not converted again.
					String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
					if (exporterToString == null) {
						exporterToString = trafficCounter.getExporter().toString();
						ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
					}
					exporters.add(exporterToString);
					interfaces.add(trafficCounter.getNumber());
					// The first and second addresses become the source and destination text, which
					// the SQL casts to inet.
					sources.add(conversation.getFirstAddress().toString());
					destinations.add(conversation.getSecondAddress().toString());
					// Only the first service port is stored, so each conversation needs a service
					// with at least one port; an empty port list would throw here and abort the
					// whole batch before anything is written.
					ports.add(conversation.getService().getServicePorts().get(0).getPort());
					// Unlike writeAs, the columns are grouped by side: six source-volume measures
					// followed by six destination-volume measures, matching the byte_src_in
					// through flow_dst_out column order.
					bytesSrcIn.add(conversation.getSourceVolume().getBytesIn());
					bytesSrcOut.add(conversation.getSourceVolume().getBytesOut());
					packetsSrcIn.add(conversation.getSourceVolume().getPacketsIn());
					packetsSrcOut.add(conversation.getSourceVolume().getPacketsOut());
					flowsSrcIn.add(conversation.getSourceVolume().getFlowsIn());
					flowsSrcOut.add(conversation.getSourceVolume().getFlowsOut());
					bytesDstIn.add(conversation.getDestinationVolume().getBytesIn());
					bytesDstOut.add(conversation.getDestinationVolume().getBytesOut());
					packetsDstIn.add(conversation.getDestinationVolume().getPacketsIn());
					packetsDstOut.add(conversation.getDestinationVolume().getPacketsOut());
					flowsDstIn.add(conversation.getDestinationVolume().getFlowsIn());
					flowsDstOut.add(conversation.getDestinationVolume().getFlowsOut());
					// The protocol number and the initiator flag close the row; the flag is bound
					// below as a boolean array.
					protocols.add(conversation.getProtocol().getProtocolNumber());
					areSourcesInitiators.add(conversation.isSourceInitiator());
				}
			}
		}

		// No statement is prepared when every conversation counter was empty.
		if(countersWithTraffic > 0) {
			// The ports list fills the column named service. The twenty placeholders run in the
			// same order as the lists are bound below, ending with protocols and
			// is_source_initiator.
			PreparedStatement statement = connection.prepareStatement(
					" INSERT INTO netflow.exporter_interface_conversation_g1_" + properties.getSuffixG1() +
					" (time, exporter, interface, source, destination, service, byte_src_in, byte_src_out, pack_src_in, pack_src_out, flow_src_in, " +
					" flow_src_out, byte_dst_in, byte_dst_out, pack_dst_in, pack_dst_out, flow_dst_in, flow_dst_out, protocol, is_source_initiator) " +
					" SELECT u.time, u.exporters, u.interfaces, u.sources, u.destinations, u.ports, u.byte_src_in, u.byte_src_out, u.pack_src_in, u.pack_src_out," +
					" u.flow_src_in, u.flow_src_out, " +
					"  u.byte_dst_in, u.byte_dst_out, u.pack_dst_in, u.pack_dst_out, u.flow_dst_in, u.flow_dst_out, u.protocols, u.is_source_initiator " +
					" FROM " +
					" (SELECT unnest(?::timestamp[]) AS time, unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS interfaces, unnest(?::inet[]) AS sources, " +
					"unnest(?::inet[]) AS destinations  , unnest(?::integer[]) AS ports, unnest(?::bigint[]) AS byte_src_in, unnest(?::bigint[]) AS byte_src_out," +
					" unnest(?::bigint[]) AS pack_src_in, unnest(?::bigint[]) AS pack_src_out, " +
					" unnest(?::bigint[]) AS flow_src_in, unnest(?::bigint[]) AS flow_src_out," +
					" unnest(?::bigint[]) AS byte_dst_in, unnest(?::bigint[]) AS byte_dst_out, unnest(?::bigint[]) AS pack_dst_in, unnest(?::bigint[]) AS pack_dst_out, " +
					" unnest(?::bigint[]) AS flow_dst_in, unnest(?::bigint[]) AS flow_dst_out, unnest(?::integer[]) AS protocols, unnest(?::boolean[]) AS is_source_initiator) u;");

			// A failure in any setArray or in execute still reaches the finally block that closes
			// the statement.
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", interfaces.toArray()));
			// Parameters 4 and 5 carry the source and destination address strings as inet arrays.
			statement.setArray(4, connection.createArrayOf("inet", sources.toArray()));
			statement.setArray(5, connection.createArrayOf("inet", destinations.toArray()));
			statement.setArray(6, connection.createArrayOf("integer", ports.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", bytesSrcIn.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", bytesSrcOut.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", packetsSrcIn.toArray()));
			statement.setArray(10, connection.createArrayOf("bigint", packetsSrcOut.toArray()));
			statement.setArray(11, connection.createArrayOf("bigint", flowsSrcIn.toArray()));
			statement.setArray(12, connection.createArrayOf("bigint", flowsSrcOut.toArray()));
			statement.setArray(13, connection.createArrayOf("bigint", bytesDstIn.toArray()));
			statement.setArray(14, connection.createArrayOf("bigint", bytesDstOut.toArray()));
			statement.setArray(15, connection.createArrayOf("bigint", packetsDstIn.toArray()));
			statement.setArray(16, connection.createArrayOf("bigint", packetsDstOut.toArray()));
			statement.setArray(17, connection.createArrayOf("bigint", flowsDstIn.toArray()));
			statement.setArray(18, connection.createArrayOf("bigint", flowsDstOut.toArray()));
			statement.setArray(19, connection.createArrayOf("integer", protocols.toArray()));
			// The last parameter is the only boolean array, matching the unnest(?::boolean[]) at
			// the end of the SQL.
			statement.setArray(20, connection.createArrayOf("boolean", areSourcesInitiators.toArray()));
			statement.execute();

			// State is updated only after execute has returned without an exception.
			this.nodeSet.addAll(nodeSet);
			this.counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}
	}

	/**
	 * Writes one row per host entry of each host counter. The row layout matches writeAs, except
	 * that column 4 holds the host address instead of an AS number.
	 */
	@Override
	protected void writeHost() throws SQLException {
		// Counts counters that had any host entries; this is the number added to counted.
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		// Capacity hint of ten rows per counter; the lists grow beyond it as needed.
		int estimateSize = hostCounters.size() * 10;

		// Sixteen parallel lists, one per column; every host entry appends to all of them exactly
		// once.
		List<Timestamp> times = new ArrayList<>(estimateSize);
		List<String> exporters = new ArrayList<>(estimateSize);
		List<Integer> interfaces = new ArrayList<>(estimateSize);
		List<String> hosts = new ArrayList<>(estimateSize);
		List<Long> bytesInSrc = new ArrayList<>(estimateSize);
		List<Long> bytesInDst = new ArrayList<>(estimateSize);
		List<Long> bytesOutSrc = new ArrayList<>(estimateSize);
		List<Long> bytesOutDst = new ArrayList<>(estimateSize);
		List<Long> packetsInSrc = new ArrayList<>(estimateSize);
		List<Long> packetsInDst = new ArrayList<>(estimateSize);
		List<Long> packetsOutSrc = new ArrayList<>(estimateSize);
		List<Long> packetsOutDst = new ArrayList<>(estimateSize);
		List<Long> flowsInSrc = new ArrayList<>(estimateSize);
		List<Long> flowsInDst = new ArrayList<>(estimateSize);
		List<Long> flowsOutSrc = new ArrayList<>(estimateSize);
		List<Long> flowsOutDst = new ArrayList<>(estimateSize);

		for (SmartCounter smartCounter : hostCounters) {
			InterfaceHostCounter trafficCounter = (InterfaceHostCounter) smartCounter;
			Collection<SingleHostCounter> traffic = trafficCounter.getHostTraffic();
			// A host counter with no entries is skipped, so it leaves no row and no node key.
			if(traffic.size() > 0) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleHostCounter host : trafficCounter.getHostTraffic()) {
					times.add(vreme);

					// Cached exporter text is reused across all rows and all methods of this
					// writer.
					String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
					if (exporterToString == null) {
						exporterToString = trafficCounter.getExporter().toString();
						ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
					}
					exporters.add(exporterToString);
					interfaces.add(trafficCounter.getNumber());
					// The host address is stored as its text form and later bound as an inet
					// array, so that text must be a valid address.
					hosts.add(host.getHostAddress().toString());
					// Source-volume and destination-volume values alternate per measure, in the
					// same in_src, in_dst, out_src, out_dst order used by the SQL columns.
					bytesInSrc.add(host.getSourceVolume().getBytesIn());
					bytesInDst.add(host.getDestinationVolume().getBytesIn());
					bytesOutSrc.add(host.getSourceVolume().getBytesOut());
					bytesOutDst.add(host.getDestinationVolume().getBytesOut());
					packetsInSrc.add(host.getSourceVolume().getPacketsIn());
					packetsInDst.add(host.getDestinationVolume().getPacketsIn());
					packetsOutSrc.add(host.getSourceVolume().getPacketsOut());
					packetsOutDst.add(host.getDestinationVolume().getPacketsOut());
					flowsInSrc.add(host.getSourceVolume().getFlowsIn());
					flowsInDst.add(host.getDestinationVolume().getFlowsIn());
					flowsOutSrc.add(host.getSourceVolume().getFlowsOut());
					flowsOutDst.add(host.getDestinationVolume().getFlowsOut());

				}
			}
		}

		// Guard against sending an insert with zero rows.
		if(countersWithTraffic > 0) {
			// The table name is concatenated from the G1 suffix. The host column receives
			// unnest(?::inet[]) from parameter 4.
			PreparedStatement statement = connection.prepareStatement(
				" INSERT INTO netflow.exporter_interface_host_g1_" + properties.getSuffixG1() +
					" (time, exporter, interface, host, byte_in_src, byte_in_dst, byte_out_src, byte_out_dst, pack_in_src, pack_in_dst," +
					" pack_out_src, pack_out_dst, flow_in_src, flow_in_dst, flow_out_src, flow_out_dst) " +
					" SELECT u.time, u.exporters, u.interfaces, u.hosts, u.byte_in_src, u.byte_in_dst, u.byte_out_src, u.byte_out_dst, u.pack_in_src, u.pack_in_dst," +
					" u.pack_out_src, u.pack_out_dst,  u.flow_in_src, u.flow_in_dst, u.flow_out_src, u.flow_out_dst " +
					" FROM " +
					" (SELECT unnest(?::timestamp[]) AS time, unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS interfaces, unnest(?::inet[]) AS hosts," +
					" unnest(?::bigint[]) AS byte_in_src, unnest(?::bigint[]) AS byte_in_dst,  unnest(?::bigint[]) AS byte_out_src, unnest(?::bigint[]) AS byte_out_dst," +
					" unnest(?::bigint[]) AS pack_in_src, unnest(?::bigint[]) AS pack_in_dst, unnest(?::bigint[]) AS pack_out_src, " +
					" unnest(?::bigint[]) AS pack_out_dst, unnest(?::bigint[]) AS flow_in_src, unnest(?::bigint[]) AS flow_in_dst, unnest(?::bigint[]) AS flow_out_src, unnest(?::bigint[]) AS flow_out_dst) u;");
			// The statement is closed in the finally block whether binding or execution succeeds
			// or fails.
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", interfaces.toArray()));
			// The host strings bind to parameter 4, just before the twelve bigint volume arrays.
			statement.setArray(4, connection.createArrayOf("inet", hosts.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", bytesInSrc.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", bytesInDst.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", bytesOutSrc.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", bytesOutDst.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", packetsInSrc.toArray()));
			statement.setArray(10, connection.createArrayOf("bigint", packetsInDst.toArray()));
			statement.setArray(11, connection.createArrayOf("bigint", packetsOutSrc.toArray()));
			statement.setArray(12, connection.createArrayOf("bigint", packetsOutDst.toArray()));
			statement.setArray(13, connection.createArrayOf("bigint", flowsInSrc.toArray()));
			statement.setArray(14, connection.createArrayOf("bigint", flowsInDst.toArray()));
			statement.setArray(15, connection.createArrayOf("bigint", flowsOutSrc.toArray()));
			statement.setArray(16, connection.createArrayOf("bigint", flowsOutDst.toArray()));
			// Inserts every host row of this batch in a single round trip.
			statement.execute();

			// Node keys and the counter tally are committed to shared state only after a
			// successful execute.
			this.nodeSet.addAll(nodeSet);
			this.counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}
	}

	/**
	 * Writes one row per protocol entry of each protocol counter. Each entry has a single volume
	 * rather than source and destination volumes, so there are six counter columns instead of
	 * twelve.
	 */
	@Override
	protected void writeProtocol() throws SQLException {
		// Counter-level tally, added to counted once the insert succeeds.
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		// Ten slots per counter is only a guess at the initial capacity.
		int estimateSize = protocolCounters.size() * 10;

		// Ten parallel lists; index i across all of them forms the i-th inserted row.
		List<Timestamp> times = new ArrayList<>(estimateSize);
		List<String> exporters = new ArrayList<>(estimateSize);
		List<Integer> interfaces = new ArrayList<>(estimateSize);
		List<Integer> protocols = new ArrayList<>(estimateSize);
		List<Long> bytesIn = new ArrayList<>(estimateSize);
		List<Long> bytesOut = new ArrayList<>(estimateSize);
		List<Long> packetsIn = new ArrayList<>(estimateSize);
		List<Long> packetsOut = new ArrayList<>(estimateSize);
		List<Long> flowsIn = new ArrayList<>(estimateSize);
		List<Long> flowsOut = new ArrayList<>(estimateSize);

		for (SmartCounter smartCounter : protocolCounters) {
			InterfaceProtocolCounter trafficCounter = (InterfaceProtocolCounter) smartCounter;
			// Here the traffic is a List, but it is still checked only for emptiness.
			List<SingleProtocolCounter> traffic = trafficCounter.getProtocolTraffic();
			// Empty protocol lists are skipped, so they produce no row and no node key.
			if(traffic.size() > 0){
				countersWithTraffic++;
				nodeSet.add(getNodeKey(smartCounter));
				for (SingleProtocolCounter protocol : trafficCounter.getProtocolTraffic()) {
					times.add(vreme);

					// Exporter text comes from the cache shared by all write methods.
					String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
					if (exporterToString == null) {
						exporterToString = trafficCounter.getExporter().toString();
						ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
					}
					exporters.add(exporterToString);
					interfaces.add(trafficCounter.getNumber());
					// The protocol number is stored as an integer column value.
					protocols.add(protocol.getProtocolNumber());
					// All six measures come from the one volume of the entry, in the in/out order
					// of the bytes, packets and flows columns.
					bytesIn.add(protocol.getVolume().getBytesIn());
					bytesOut.add(protocol.getVolume().getBytesOut());
					packetsIn.add(protocol.getVolume().getPacketsIn());
					packetsOut.add(protocol.getVolume().getPacketsOut());
					flowsIn.add(protocol.getVolume().getFlowsIn());
					flowsOut.add(protocol.getVolume().getFlowsOut());
				}
			}
		}

		// When no protocol counter has entries, no statement is prepared and no state changes.
		if(countersWithTraffic > 0) {
			// Ten placeholders: time, exporter, interface, protocol, then in/out pairs for bytes,
			// packets and flows.
			PreparedStatement statement = connection.prepareStatement(
				" INSERT INTO netflow.exporter_interface_protocol_g1_" + properties.getSuffixG1() +
					" (time, exporter, interface, protocol, byte_in, byte_out, pack_in, pack_out, flow_in, flow_out) " +
					" SELECT u.time, u.exporters, u.interfaces, u.protocols, u.byte_in, u.byte_out, u.pack_in, u.pack_out, u.flow_in, u.flow_out " +
					" FROM  (SELECT unnest(?::timestamp[]) AS time, unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS interfaces," +
					" unnest(?::integer[]) AS protocols, unnest(?::bigint[]) AS byte_in,  unnest(?::bigint[]) AS byte_out, unnest(?::bigint[]) AS pack_in," +
					" unnest(?::bigint[]) AS pack_out, unnest(?::bigint[]) AS flow_in, unnest(?::bigint[]) AS flow_out) u;");
			// The finally block below closes the statement in every outcome.
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", interfaces.toArray()));
			// The protocol numbers go to parameter 4 as an integer array.
			statement.setArray(4, connection.createArrayOf("integer", protocols.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", bytesIn.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", bytesOut.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", packetsIn.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", packetsOut.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", flowsIn.toArray()));
			statement.setArray(10, connection.createArrayOf("bigint", flowsOut.toArray()));
			// One execute inserts all protocol rows of this batch.
			statement.execute();

			// Merged only after success, so a failed insert leaves nodeSet and counted unchanged.
			this.nodeSet.addAll(nodeSet);
			this.counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}
	}

	/**
	 * Writes one row per ToS entry of each QoS counter, using the same single-volume, ten-column
	 * layout as writeProtocol but with a tos column.
	 */
	@Override
	protected void writeQos() throws SQLException {
		// Counts QoS counters that had at least one entry.
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		// Initial list capacity of ten per counter; this is not a limit.
		int estimateSize = qosCounters.size() * 10;

		// Ten parallel lists that must stay equal in length for the unnest to pair values
		// correctly.
		List<Timestamp> times = new ArrayList<>(estimateSize);
		List<String> exporters = new ArrayList<>(estimateSize);
		List<Integer> interfaces = new ArrayList<>(estimateSize);
		List<Integer> toss = new ArrayList<>(estimateSize);
		List<Long> bytesIn = new ArrayList<>(estimateSize);
		List<Long> bytesOut = new ArrayList<>(estimateSize);
		List<Long> packetsIn = new ArrayList<>(estimateSize);
		List<Long> packetsOut = new ArrayList<>(estimateSize);
		List<Long> flowsIn = new ArrayList<>(estimateSize);
		List<Long> flowsOut = new ArrayList<>(estimateSize);

		for (SmartCounter smartCounter : qosCounters) {
			InterfaceQosCounter trafficCounter = (InterfaceQosCounter) smartCounter;
			List<SingleTosCounter> traffic = trafficCounter.getQosTraffic();
			// Counters with an empty QoS list add nothing at all.
			if(traffic.size() > 0) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleTosCounter qos : trafficCounter.getQosTraffic()) {
					times.add(vreme);

					// Same cached exporter conversion used by every write method.
					String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
					if (exporterToString == null) {
						exporterToString = trafficCounter.getExporter().toString();
						ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
					}
					exporters.add(exporterToString);
					interfaces.add(trafficCounter.getNumber());
					// The ToS number of the entry becomes the tos column, bound as an integer
					// array.
					toss.add(qos.getTosNumber());
					// Each of the six measures is read from the entry's single volume.
					bytesIn.add(qos.getVolume().getBytesIn());
					bytesOut.add(qos.getVolume().getBytesOut());
					packetsIn.add(qos.getVolume().getPacketsIn());
					packetsOut.add(qos.getVolume().getPacketsOut());
					flowsIn.add(qos.getVolume().getFlowsIn());
					flowsOut.add(qos.getVolume().getFlowsOut());
				}
			}
		}

		// Skips the insert entirely when no QoS counter had data.
		if(countersWithTraffic > 0) {
			// Parameter 4 unnests into the alias toss, which the outer SELECT writes into the tos
			// column.
			PreparedStatement statement = connection.prepareStatement(
				" INSERT INTO netflow.exporter_interface_qos_g1_" + properties.getSuffixG1() +
					" (time, exporter, interface, tos, byte_in, byte_out, pack_in, pack_out, flow_in, flow_out) " +
					" SELECT u.time, u.exporters, u.interfaces, u.toss, u.byte_in, u.byte_out, u.pack_in, u.pack_out, u.flow_in, u.flow_out " +
					" FROM  (SELECT unnest(?::timestamp[]) AS time, unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS interfaces," +
					" unnest(?::integer[]) AS toss, unnest(?::bigint[]) AS byte_in,  unnest(?::bigint[]) AS byte_out, unnest(?::bigint[]) AS pack_in," +
					" unnest(?::bigint[]) AS pack_out, unnest(?::bigint[]) AS flow_in, unnest(?::bigint[]) AS flow_out) u;");
			// Ensures the statement is closed whether or not binding and execution succeed.
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", interfaces.toArray()));
			// ToS values bind to parameter 4, matching unnest(?::integer[]) AS toss.
			statement.setArray(4, connection.createArrayOf("integer", toss.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", bytesIn.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", bytesOut.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", packetsIn.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", packetsOut.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", flowsIn.toArray()));
			statement.setArray(10, connection.createArrayOf("bigint", flowsOut.toArray()));
			// A single round trip inserts every QoS row for this interval.
			statement.execute();

			// Shared bookkeeping is updated only after the rows are written.
			this.nodeSet.addAll(nodeSet);
			this.counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}
	}

	/**
	 * Writes one row per service entry of each service counter. The layout matches writeAs, with
	 * the service value in a port column.
	 */
	@Override
	protected void writeService() throws SQLException {
		// Incremented once per service counter that has entries, not once per row.
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		// Ten rows per counter is used as the starting capacity.
		int estimateSize = serviceCounters.size() * 10;

		// Sixteen column lists filled in lockstep, one value each per service entry.
		List<Timestamp> times = new ArrayList<>(estimateSize);
		List<String> exporters = new ArrayList<>(estimateSize);
		List<Integer> interfaces = new ArrayList<>(estimateSize);
		List<Integer> ports = new ArrayList<>(estimateSize);
		List<Long> bytesInSrc = new ArrayList<>(estimateSize);
		List<Long> bytesInDst = new ArrayList<>(estimateSize);
		List<Long> bytesOutSrc = new ArrayList<>(estimateSize);
		List<Long> bytesOutDst = new ArrayList<>(estimateSize);
		List<Long> packetsInSrc = new ArrayList<>(estimateSize);
		List<Long> packetsInDst = new ArrayList<>(estimateSize);
		List<Long> packetsOutSrc = new ArrayList<>(estimateSize);
		List<Long> packetsOutDst = new ArrayList<>(estimateSize);
		List<Long> flowsInSrc = new ArrayList<>(estimateSize);
		List<Long> flowsInDst = new ArrayList<>(estimateSize);
		List<Long> flowsOutSrc = new ArrayList<>(estimateSize);
		List<Long> flowsOutDst = new ArrayList<>(estimateSize);


		for (SmartCounter smartCounter : serviceCounters) {
			InterfaceServiceCounter trafficCounter = (InterfaceServiceCounter) smartCounter;
			Collection<SingleServiceCounter> traffic = trafficCounter.getServiceTraffic();
			// Service counters with no entries are skipped and do not contribute a node key.
			if(traffic.size() > 0){
				countersWithTraffic++;
				nodeSet.add(getNodeKey(smartCounter));

				for (SingleServiceCounter service : trafficCounter.getServiceTraffic()) {
					times.add(vreme);

					// Exporter text is taken from the shared cache or computed once and stored.
					String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
					if (exporterToString == null) {
						exporterToString = trafficCounter.getExporter().toString();
						ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
					}
					exporters.add(exporterToString);
					interfaces.add(trafficCounter.getNumber());
					// The integer returned by getService is stored as the port value of the row.
					ports.add(service.getService());
					// Source and destination volumes interleave per measure, in the in_src,
					// in_dst, out_src, out_dst order of the columns.
					bytesInSrc.add(service.getSourceVolume().getBytesIn());
					bytesInDst.add(service.getDestinationVolume().getBytesIn());
					bytesOutSrc.add(service.getSourceVolume().getBytesOut());
					bytesOutDst.add(service.getDestinationVolume().getBytesOut());
					packetsInSrc.add(service.getSourceVolume().getPacketsIn());
					packetsInDst.add(service.getDestinationVolume().getPacketsIn());
					packetsOutSrc.add(service.getSourceVolume().getPacketsOut());
					packetsOutDst.add(service.getDestinationVolume().getPacketsOut());
					flowsInSrc.add(service.getSourceVolume().getFlowsIn());
					flowsInDst.add(service.getDestinationVolume().getFlowsIn());
					flowsOutSrc.add(service.getSourceVolume().getFlowsOut());
					flowsOutDst.add(service.getDestinationVolume().getFlowsOut());
				}
			}

		}
		// No insert is issued when every service counter was empty.
		if (countersWithTraffic > 0) {
			// The table name comes from the suffix, and parameter 4 fills the port column from the
			// ports alias.
			PreparedStatement statement = connection.prepareStatement(
				" INSERT INTO netflow.exporter_interface_service_g1_" + properties.getSuffixG1() +
					" (time, exporter, interface, port, byte_in_src, byte_in_dst, byte_out_src, byte_out_dst, pack_in_src, pack_in_dst, pack_out_src," +
					" pack_out_dst, flow_in_src, flow_in_dst, flow_out_src, flow_out_dst) " +
					" SELECT u.time, u.exporters, u.interfaces, u.ports, u.byte_in_src, u.byte_in_dst, u.byte_out_src, u.byte_out_dst, u.pack_in_src," +
					" u.pack_in_dst,  u.pack_out_src, u.pack_out_dst, u.flow_in_src, u.flow_in_dst, u.flow_out_src, u.flow_out_dst " +
					" FROM  (SELECT unnest(?::timestamp[]) AS time, unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS interfaces, unnest(?::integer[]) AS ports," +
					" unnest(?::bigint[]) AS byte_in_src, unnest(?::bigint[]) AS byte_in_dst,  unnest(?::bigint[]) AS byte_out_src, unnest(?::bigint[]) AS byte_out_dst," +
					" unnest(?::bigint[]) AS pack_in_src, unnest(?::bigint[]) AS pack_in_dst, unnest(?::bigint[]) AS pack_out_src, " +
					" unnest(?::bigint[]) AS pack_out_dst, unnest(?::bigint[]) AS flow_in_src, unnest(?::bigint[]) AS flow_in_dst, unnest(?::bigint[]) AS flow_out_src," +
					" unnest(?::bigint[]) AS flow_out_dst) u;");
			// The finally block closes the statement even if an array bind or the insert fails.
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", interfaces.toArray()));
			// Service values bind as parameter 4, an integer array.
			statement.setArray(4, connection.createArrayOf("integer", ports.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", bytesInSrc.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", bytesInDst.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", bytesOutSrc.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", bytesOutDst.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", packetsInSrc.toArray()));
			statement.setArray(10, connection.createArrayOf("bigint", packetsInDst.toArray()));
			statement.setArray(11, connection.createArrayOf("bigint", packetsOutSrc.toArray()));
			statement.setArray(12, connection.createArrayOf("bigint", packetsOutDst.toArray()));
			statement.setArray(13, connection.createArrayOf("bigint", flowsInSrc.toArray()));
			statement.setArray(14, connection.createArrayOf("bigint", flowsInDst.toArray()));
			statement.setArray(15, connection.createArrayOf("bigint", flowsOutSrc.toArray()));
			statement.setArray(16, connection.createArrayOf("bigint", flowsOutDst.toArray()));
			// All service rows of this interval are inserted by this one execute.
			statement.execute();

			// Runs only after a successful execute, so shared state counts only written rows.
			this.nodeSet.addAll(nodeSet);
			this.counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}
	}

	/**
	 * Writes exactly one row per total counter that has data, instead of one row per entry.
	 * Besides in/out volumes, it stores initiator and responder volumes, which gives fifteen
	 * columns.
	 */
	@Override
	protected void writeTotal() throws SQLException {
		// Here counters and rows coincide, since each counter with data yields one row.
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		// Capacity equals the counter count because no counter can produce more than one row.
		int estimateSize = totalCounters.size();

		// Fifteen parallel lists, each receiving exactly one value per counter that has data.
		List<Timestamp> times = new ArrayList<>(estimateSize);
		List<String> exporters = new ArrayList<>(estimateSize);
		List<Integer> interfaces = new ArrayList<>(estimateSize);
		List<Long> bytesIn = new ArrayList<>(estimateSize);
		List<Long> bytesOut = new ArrayList<>(estimateSize);
		List<Long> packetsIn = new ArrayList<>(estimateSize);
		List<Long> packetsOut = new ArrayList<>(estimateSize);
		List<Long> flowsIn = new ArrayList<>(estimateSize);
		List<Long> flowsOut = new ArrayList<>(estimateSize);
		List<Long> bytesInit = new ArrayList<>(estimateSize);
		List<Long> bytesResp = new ArrayList<>(estimateSize);
		List<Long> packetsInit = new ArrayList<>(estimateSize);
		List<Long> packetsResp = new ArrayList<>(estimateSize);
		List<Long> flowsInit = new ArrayList<>(estimateSize);
		List<Long> flowsResp = new ArrayList<>(estimateSize);

		for (SmartCounter smartCounter : totalCounters) {
			InterfaceTotalCounter trafficCounter = (InterfaceTotalCounter) smartCounter;
			TotalTraffic traffic = trafficCounter.getTotalTraffic();
			// Emptiness is decided by hasData on the TotalTraffic object instead of a collection
			// size; a counter without data adds no row, no count and no node key.
			if (traffic.hasData()) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(smartCounter));

				// Unlike the other methods, there is no inner loop: the time, exporter, interface
				// and twelve measures are appended once per counter.
				times.add(vreme);

				// Looks up or fills the shared exporter cache, as in the other write methods.
				String exporterToString = ipToStringMap.get(trafficCounter.getExporter());
				if (exporterToString == null) {
					exporterToString = trafficCounter.getExporter().toString();
					ipToStringMap.put(trafficCounter.getExporter(), exporterToString);
				}

				exporters.add(exporterToString);
				interfaces.add(trafficCounter.getNumber());
				bytesIn.add(traffic.getVolume().getBytesIn());
				bytesOut.add(traffic.getVolume().getBytesOut());
				packetsIn.add(traffic.getVolume().getPacketsIn());
				packetsOut.add(traffic.getVolume().getPacketsOut());
				flowsIn.add(traffic.getVolume().getFlowsIn());
				flowsOut.add(traffic.getVolume().getFlowsOut());
				// The Ini and Res getters feed the byte_init, byte_resp, pack_init, pack_resp,
				// flow_init and flow_resp columns, in that pairwise order.
				bytesInit.add(traffic.getVolume().getBytesIni());
				bytesResp.add(traffic.getVolume().getBytesRes());
				packetsInit.add(traffic.getVolume().getPacketsIni());
				packetsResp.add(traffic.getVolume().getPacketsRes());
				flowsInit.add(traffic.getVolume().getFlowsIni());
				flowsResp.add(traffic.getVolume().getFlowsRes());
			}
		}

		// When no total counter has data, nothing is written and shared state stays unchanged.
		if (countersWithTraffic > 0) {
			// Fifteen placeholders with no per-entry key column: after time, exporter and
			// interface come six in/out measures and then six init/resp measures.
			PreparedStatement statement = connection.prepareStatement(
					" INSERT INTO netflow.exporter_interface_total_g1_" + properties.getSuffixG1() +
							" (time, exporter, interface, byte_in, byte_out, pack_in, pack_out, flow_in, flow_out, byte_init, byte_resp, pack_init, pack_resp, flow_init, flow_resp) " +
							" SELECT u.time, u.exporters, u.interfaces, u.byte_in, u.byte_out, u.pack_in, u.pack_out, u.flow_in, u.flow_out, u.byte_init, u.byte_resp, u.pack_init, u.pack_resp, u.flow_init, u.flow_resp " +
							" FROM  (SELECT unnest(?::timestamp[]) AS time, unnest(?::inet[]) AS exporters, unnest(?::integer[]) AS interfaces, unnest(?::bigint[]) AS byte_in, unnest(?::bigint[]) AS byte_out, " +
							" unnest(?::bigint[]) AS pack_in, unnest(?::bigint[]) AS pack_out, unnest(?::bigint[]) AS flow_in, unnest(?::bigint[]) AS flow_out, unnest(?::bigint[]) AS byte_init, unnest(?::bigint[]) AS byte_resp, " +
							" unnest(?::bigint[]) AS pack_init, unnest(?::bigint[]) AS pack_resp, unnest(?::bigint[]) AS flow_init, unnest(?::bigint[]) AS flow_resp) u;");
			// The statement is closed in the finally block whatever the outcome of binding or
			// execution.
			try {
			statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
			statement.setArray(2, connection.createArrayOf("inet", exporters.toArray()));
			statement.setArray(3, connection.createArrayOf("integer", interfaces.toArray()));
			statement.setArray(4, connection.createArrayOf("bigint", bytesIn.toArray()));
			statement.setArray(5, connection.createArrayOf("bigint", bytesOut.toArray()));
			statement.setArray(6, connection.createArrayOf("bigint", packetsIn.toArray()));
			statement.setArray(7, connection.createArrayOf("bigint", packetsOut.toArray()));
			statement.setArray(8, connection.createArrayOf("bigint", flowsIn.toArray()));
			statement.setArray(9, connection.createArrayOf("bigint", flowsOut.toArray()));
			// Parameters 10 to 15 carry the initiator and responder arrays, in the same order as
			// the init/resp columns.
			statement.setArray(10, connection.createArrayOf("bigint", bytesInit.toArray()));
			statement.setArray(11, connection.createArrayOf("bigint", bytesResp.toArray()));
			statement.setArray(12, connection.createArrayOf("bigint", packetsInit.toArray()));
			statement.setArray(13, connection.createArrayOf("bigint", packetsResp.toArray()));
			statement.setArray(14, connection.createArrayOf("bigint", flowsInit.toArray()));
			statement.setArray(15, connection.createArrayOf("bigint", flowsResp.toArray()));
			// One execute inserts one row for each total counter that had data.
			statement.execute();

			// Reached only after the insert succeeds, so the merged keys and the added count match
			// the rows written.
			this.nodeSet.addAll(nodeSet);
			this.counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}
	}
}
