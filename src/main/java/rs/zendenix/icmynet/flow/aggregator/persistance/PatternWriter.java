/*
 * Writes pattern/subnet traffic counters to PostgreSQL as bulk inserts, with one table for each
 * kind of traffic. addCounters sorts incoming counters by concrete type into the inherited
 * per-kind lists. Each overridden write method then walks its own list, skips counters without
 * traffic, and flattens the rest into parallel column lists. Those lists are sent as SQL arrays
 * and turned back into rows by unnest inside a single INSERT ... SELECT. Every row of one call
 * shares the timestamp from properties.getTimeG1(), and the target table name ends with
 * properties.getSuffixG1(). Only after a statement executes does a method add its node keys to the
 * shared nodeSet and raise counted.
 */
package rs.zendenix.icmynet.flow.aggregator.persistance;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.SmartCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.TotalTraffic;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleAsCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleHostCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleTosCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetAsCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetHostCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetQosCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.pattern.counter.PatternSubnetTotalCounter;

/**
 * Supplies the pattern-subnet versions of the CounterWriter write hooks. The counter lists,
 * connection, properties, nodeSet, counted and getNodeKey used below are inherited, not declared
 * in this class, so their lifetime and reset are governed by CounterWriter.
 */
public class PatternWriter extends CounterWriter {

	/**
	 * Routes each counter into the list for its concrete type, and the first matching instanceof
	 * branch wins. A counter that is none of the seven pattern types is dropped without notice.
	 * The lists are only appended to, so passing the same counter twice queues it twice and yields
	 * two sets of identical rows on the next write.
	 */
	public void addCounters(List<SmartCounter> countersToWrite) {
		// A null list throws NullPointerException here. A null element fails every instanceof test
		// and is therefore silently skipped.
		for (SmartCounter counter : countersToWrite) {
			if (counter instanceof PatternSubnetAsCounter)
				asCounters.add(counter);
			else if (counter instanceof PatternSubnetConversationCounter)
				conversationCounters.add(counter);
			else if (counter instanceof PatternSubnetHostCounter)
				hostCounters.add(counter);
			else if (counter instanceof PatternSubnetProtocolCounter)
				protocolCounters.add(counter);
			else if (counter instanceof PatternSubnetQosCounter)
				qosCounters.add(counter);
			else if (counter instanceof PatternSubnetServiceCounter)
				serviceCounters.add(counter);
			else if (counter instanceof PatternSubnetTotalCounter)
				totalCounters.add(counter);
		}
	}

	/**
	 * Produces one row per SingleAsCounter element, tagged with the owning counter's pattern,
	 * subnet and set ids. Each row has seventeen columns: time, the three ids, the AS number and
	 * twelve volume figures.
	 */
	@Override
	protected void writeAs() throws SQLException {

		// Counts counters that contributed rows, not the rows themselves. This value decides
		// whether any SQL is sent and is what gets added to counted.
		int countersWithTraffic = 0;
		// This local set shadows the inherited nodeSet field. Keys gathered here reach
		// this.nodeSet only after execute succeeds, so a failed insert leaves the shared set
		// untouched.
		HashSet<String> nodeSet = new HashSet<String>();
		// A single Timestamp instance is reused for every row, so the whole batch carries exactly
		// the same time value.
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		// Initial list capacity assumes about ten rows per counter: 50 counters give a capacity of
		// 500. The lists still grow past that, so the guess only affects how often they
		// reallocate.
		int estimateSize = asCounters.size() * 10;
		// The lists below are parallel columns: index i in every one of them describes the same
		// row. Each traffic element adds exactly one entry to each list, which keeps all their
		// lengths equal, and the insert depends on that.
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<Long> patterns = new ArrayList<Long>(estimateSize);
		List<Long> subnets = new ArrayList<Long>(estimateSize);
		List<Long> sets = new ArrayList<Long>(estimateSize);
		List<Integer> ass = new ArrayList<Integer>(estimateSize);
		List<Long> bytesInSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesInDst = new ArrayList<Long>(estimateSize);
		List<Long> bytesOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesOutDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsInSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsInDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsOutDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsInSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsInDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsOutDst = new ArrayList<Long>(estimateSize);

		// The cast is safe only because addCounters placed nothing but PatternSubnetAsCounter
		// instances in asCounters. Anything else put into that list would throw ClassCastException
		// here.
		for (SmartCounter counter : asCounters) {
			PatternSubnetAsCounter asCounter = (PatternSubnetAsCounter) counter;
			Collection<SingleAsCounter> traffic = asCounter.getAsTraffic();
			// A counter with an empty traffic collection contributes no rows and no node key, and
			// it is not counted.
			if (traffic.size() > 0) {
				countersWithTraffic++;
				// The node key is recorded once per counter, not once per row. The HashSet also
				// merges counters that share the same key.
				nodeSet.add(getNodeKey(counter));
				// The per-counter ids are repeated on every row of that counter. For example, a
				// counter with three AS entries adds the same pattern, subnet and set ids three
				// times.
				for (SingleAsCounter asTraffic : asCounter.getAsTraffic()) {
					times.add(vreme);
					patterns.add(asCounter.getPatternId());
					subnets.add(asCounter.getSubnetId());
					sets.add(asCounter.getSetId());
					// The AS number is cast to int so that it fits the integer[] array bound to
					// parameter 5.
					ass.add((int) asTraffic.getAsNumber());
					// The Src columns read the element's source volume and the Dst columns read
					// its destination volume. Each volume supplies in and out figures for bytes,
					// packets and flows, giving twelve volume columns per row.
					bytesInSrc.add(asTraffic.getSourceVolume().getBytesIn());
					bytesInDst
							.add(asTraffic.getDestinationVolume().getBytesIn());
					bytesOutSrc.add(asTraffic.getSourceVolume().getBytesOut());
					bytesOutDst.add(asTraffic.getDestinationVolume()
							.getBytesOut());
					packetsInSrc.add(asTraffic.getSourceVolume()
							.getPacketsIn());
					packetsInDst.add(asTraffic.getDestinationVolume()
							.getPacketsIn());
					packetsOutSrc.add(asTraffic.getSourceVolume()
							.getPacketsOut());
					packetsOutDst.add(asTraffic.getDestinationVolume()
							.getPacketsOut());
					flowsInSrc.add(asTraffic.getSourceVolume().getFlowsIn());
					flowsInDst
							.add(asTraffic.getDestinationVolume().getFlowsIn());
					flowsOutSrc.add(asTraffic.getSourceVolume().getFlowsOut());
					flowsOutDst.add(asTraffic.getDestinationVolume()
							.getFlowsOut());
				}
			}
		}

		// When no counter had traffic, no statement is prepared and the connection is not touched,
		// so an empty INSERT is never sent.
		if (countersWithTraffic > 0) {
			// The table name is built by concatenating the suffix. The column "as" is quoted
			// because AS is a reserved word in PostgreSQL. Each ? is cast to a typed array, and
			// unnest in the inner select list expands those equal-length arrays side by side, so
			// element i of every array becomes row i. The outer SELECT then feeds the INSERT
			// column list by position.
			PreparedStatement statement = connection
					.prepareStatement(" INSERT INTO netflow.pattern_subnet_as_g1_"
							+ properties.getSuffixG1()
							+ " (time, pattern,subnet,set, \"as\", byte_in_src, byte_in_dst, "
							+ "byte_out_src, byte_out_dst, pack_in_src, pack_in_dst, "
							+ "pack_out_src, pack_out_dst, "
							+ "flow_in_src, flow_in_dst, flow_out_src, flow_out_dst)  SELECT u.time, "
							+ "u.patterns, u.subnets, u.sets, u.ass, u.byte_in_src, u.byte_in_dst, "
							+ "u.byte_out_src, u.byte_out_dst, u.pack_in_src, u.pack_in_dst, "
							+ "u.pack_out_src, u.pack_out_dst,  "
							+ "u.flow_in_src, u.flow_in_dst, u.flow_out_src, u.flow_out_dst  FROM "
							+ " (SELECT unnest(?::timestamp[]) AS time, unnest(?::bigint[]) AS patterns, "
							+ "unnest(?::bigint[]) AS subnets, unnest(?::bigint[]) AS sets, "
							+ "unnest(?::integer[]) AS ass, unnest(?::bigint[]) AS byte_in_src, unnest(?::bigint[]) AS byte_in_dst, "
							+ " unnest(?::bigint[]) AS byte_out_src, unnest(?::bigint[]) AS byte_out_dst, "
							+ "unnest(?::bigint[]) AS pack_in_src, unnest(?::bigint[]) AS pack_in_dst, "
							+ "unnest(?::bigint[]) AS pack_out_src, "
							+ " unnest(?::bigint[]) AS pack_out_dst, unnest(?::bigint[]) AS flow_in_src, "
							+ "unnest(?::bigint[]) AS flow_in_dst, unnest(?::bigint[]) AS flow_out_src, unnest(?::bigint[]) AS flow_out_dst) u;");
			// The finally block closes the statement whether binding or execution fails. Any
			// SQLException still propagates to the caller, and in that case nodeSet and counted
			// stay unchanged.
			try {
			// Parameter indexes follow the order of the placeholders in the SQL, from 1 for time
			// to 17 for flow_out_dst. Swapping two setArray calls of the same type would silently
			// move data into the wrong column.
			statement.setArray(1,
					connection.createArrayOf("timestamp", times.toArray()));

			statement.setArray(2,
					connection.createArrayOf("bigint", patterns.toArray()));

			statement.setArray(3,
					connection.createArrayOf("bigint", subnets.toArray()));

			statement.setArray(4,
					connection.createArrayOf("bigint", sets.toArray()));

			// The type name "integer" given to createArrayOf pairs with the ?::integer[] cast on
			// the AS column. The other columns use "timestamp" and "bigint" in the same way.
			statement.setArray(5,
					connection.createArrayOf("integer", ass.toArray()));

			statement.setArray(6,
					connection.createArrayOf("bigint", bytesInSrc.toArray()));

			statement.setArray(7,
					connection.createArrayOf("bigint", bytesInDst.toArray()));

			statement.setArray(8,
					connection.createArrayOf("bigint", bytesOutSrc.toArray()));

			statement.setArray(9,
					connection.createArrayOf("bigint", bytesOutDst.toArray()));

			statement.setArray(10,
					connection.createArrayOf("bigint", packetsInSrc.toArray()));

			statement.setArray(11,
					connection.createArrayOf("bigint", packetsInDst.toArray()));

			statement.setArray(12,
					connection.createArrayOf("bigint", packetsOutSrc.toArray()));

			statement.setArray(13,
					connection.createArrayOf("bigint", packetsOutDst.toArray()));

			statement.setArray(14,
					connection.createArrayOf("bigint", flowsInSrc.toArray()));

			statement.setArray(15,
					connection.createArrayOf("bigint", flowsInDst.toArray()));

			statement.setArray(16,
					connection.createArrayOf("bigint", flowsOutSrc.toArray()));

			statement.setArray(17,
					connection.createArrayOf("bigint", flowsOutDst.toArray()));

			// A single execute inserts every row of the batch in one round trip. The number of
			// rows equals the length of the arrays.
			statement.execute();

			// Node keys are merged into the shared set only now, after the insert has gone
			// through.
			this.nodeSet.addAll(nodeSet);
			// counted grows by counters, not rows. For example, three counters where two hold four
			// AS entries each and one is empty insert 8 rows, and counted increases by 2.
			counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}

	}

	/**
	 * Writes one row per conversation between two addresses, carrying both addresses, a port, the
	 * protocol number and whether the source started the conversation. That adds up to twenty-one
	 * bound arrays, each built the same way as in writeAs.
	 */
	@Override
	protected void writeConversation() throws SQLException {
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		int estimateSize = conversationCounters.size() * 10;
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<Long> patterns = new ArrayList<Long>(estimateSize);
		List<Long> subnets = new ArrayList<Long>(estimateSize);
		List<Long> sets = new ArrayList<Long>(estimateSize);
		// Addresses are kept as strings and cast to inet by PostgreSQL, so their toString form
		// must be text that the inet type accepts, or the whole insert fails.
		List<String> sources = new ArrayList<String>(estimateSize);
		List<String> destinations = new ArrayList<String>(estimateSize);
		List<Integer> ports = new ArrayList<Integer>(estimateSize);
		List<Long> bytesInSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesInDst = new ArrayList<Long>(estimateSize);
		List<Long> bytesOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesOutDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsInSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsInDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsOutDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsInSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsInDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsOutDst = new ArrayList<Long>(estimateSize);
		List<Integer> protocols = new ArrayList<Integer>(estimateSize);
		// One flag per row, bound last as a boolean array.
		List<Boolean> areSourcesInitiators = new ArrayList<Boolean>(
				estimateSize);

		for (SmartCounter counter : conversationCounters) {
			PatternSubnetConversationCounter conversationCounter = (PatternSubnetConversationCounter) counter;
			Collection<SingleConversationCounter> traffic = conversationCounter
					.getConversationTraffic();
			if (traffic.size() > 0) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(counter));
				for (SingleConversationCounter conversation : conversationCounter
						.getConversationTraffic()) {
					times.add(vreme);
					patterns.add(conversationCounter.getPatternId());
					subnets.add(conversationCounter.getSubnetId());
					sets.add(conversationCounter.getSetId());
					// The first address of a conversation is stored as source and the second as
					// destination.
					sources.add(conversation.getFirstAddress().toString());
					destinations
							.add(conversation.getSecondAddress().toString());
					// Only the first port in the service's port list is stored. An empty port list
					// makes get(0) throw IndexOutOfBoundsException before any SQL is sent, so none
					// of the conversation counters in this call are written.
					ports.add(conversation.getService().getServicePorts()
							.get(0).getPort());
					bytesInSrc.add(conversation.getSourceVolume()
							.getBytesIn());
					bytesInDst.add(conversation.getDestinationVolume()
							.getBytesIn());
					bytesOutSrc.add(conversation.getSourceVolume()
							.getBytesOut());
					bytesOutDst.add(conversation.getDestinationVolume()
							.getBytesOut());
					packetsInSrc.add(conversation.getSourceVolume()
							.getPacketsIn());
					packetsInDst.add(conversation.getDestinationVolume()
							.getPacketsIn());
					packetsOutSrc.add(conversation.getSourceVolume()
							.getPacketsOut());
					packetsOutDst.add(conversation.getDestinationVolume()
							.getPacketsOut());
					flowsInSrc.add(conversation.getSourceVolume()
							.getFlowsIn());
					flowsInDst.add(conversation.getDestinationVolume()
							.getFlowsIn());
					flowsOutSrc.add(conversation.getSourceVolume()
							.getFlowsOut());
					flowsOutDst.add(conversation.getDestinationVolume()
							.getFlowsOut());

					// The protocol number and the initiator flag are appended after the volumes,
					// matching parameters 20 and 21.
					protocols.add(conversation.getProtocol()
							.getProtocolNumber());
					areSourcesInitiators.add(conversation.isSourceInitiator());

				}
			}
		}

		if (countersWithTraffic > 0) {
			// The INSERT column names put the direction first (byte_src_in), while the inner
			// aliases put it last (byte_in_src). The mapping is purely positional, so byte_in_src
			// lands in byte_src_in, and the two lists must be kept in the same order.
			PreparedStatement statement = connection
					.prepareStatement(" INSERT INTO netflow.pattern_subnet_conversation_g1_"
							+ properties.getSuffixG1()
							+ " (time, pattern, subnet, "
							+ "set, source, destination, service, byte_src_in, byte_dst_in, byte_src_out, "
							+ "byte_dst_out, pack_src_in, pack_dst_in, pack_src_out, pack_dst_out, "
							+ "flow_src_in, flow_dst_in, flow_src_out, flow_dst_out, protocol, "
							+ "is_source_initiator)  SELECT u.time, u.patterns, u.subnets, "
							+ "u.sets, u.sources, u.destinations, u.ports, u.byte_in_src, "
							+ "u.byte_in_dst, u.byte_out_src, u.byte_out_dst,  u.pack_in_src, "
							+ "u.pack_in_dst, u.pack_out_src, u.pack_out_dst,"
							+ " u.flow_in_src, u.flow_in_dst, u.flow_out_src, u.flow_out_dst,  "
							+ "u.protocols, u.is_source_initiator  FROM  (SELECT unnest(?::timestamp[]) AS time, "
							+ "unnest(?::bigint[]) AS patterns, unnest(?::bigint[]) AS subnets, "
							+ "unnest(?::bigint[]) AS sets, unnest(?::inet[]) AS sources, "
							+ "unnest(?::inet[]) AS destinations,  unnest(?::integer[]) AS ports, "
							+ "unnest(?::bigint[]) AS byte_in_src, unnest(?::bigint[]) AS byte_in_dst, "
							+ "unnest(?::bigint[]) AS byte_out_src, unnest(?::bigint[]) AS byte_out_dst, "
							+ "unnest(?::bigint[]) AS pack_in_src, unnest(?::bigint[]) AS pack_in_dst, "
							+ "unnest(?::bigint[]) AS pack_out_src, unnest(?::bigint[]) AS pack_out_dst,  "
							+ "unnest(?::bigint[]) AS flow_in_src, unnest(?::bigint[]) AS flow_in_dst, "
							+ "unnest(?::bigint[]) AS flow_out_src, unnest(?::bigint[]) AS flow_out_dst, "
							+ "unnest(?::integer[]) AS protocols, unnest(?::boolean[]) "
							+ "AS is_source_initiator ) u;");
			// The statement is closed on every path. nodeSet and counted are touched only once
			// execute has returned.
			try {
			statement.setArray(1,
					connection.createArrayOf("timestamp", times.toArray()));

			statement.setArray(2,
					connection.createArrayOf("bigint", patterns.toArray()));

			statement.setArray(3,
					connection.createArrayOf("bigint", subnets.toArray()));

			statement.setArray(4,
					connection.createArrayOf("bigint", sets.toArray()));

			// Parameters 5 and 6 use the "inet" element type to match the ?::inet[] casts for
			// source and destination.
			statement.setArray(5,
					connection.createArrayOf("inet", sources.toArray()));

			statement.setArray(6,
					connection.createArrayOf("inet", destinations.toArray()));

			// The port list goes into integer parameter 7, which the SQL stores in the service
			// column.
			statement.setArray(7,
					connection.createArrayOf("integer", ports.toArray()));

			statement.setArray(8,
					connection.createArrayOf("bigint", bytesInSrc.toArray()));

			statement.setArray(9,
					connection.createArrayOf("bigint", bytesInDst.toArray()));

			statement.setArray(10,
					connection.createArrayOf("bigint", bytesOutSrc.toArray()));

			statement.setArray(11,
					connection.createArrayOf("bigint", bytesOutDst.toArray()));

			statement.setArray(12,
					connection.createArrayOf("bigint", packetsInSrc.toArray()));

			statement.setArray(13,
					connection.createArrayOf("bigint", packetsInDst.toArray()));

			statement.setArray(14,
					connection.createArrayOf("bigint", packetsOutSrc.toArray()));

			statement.setArray(15,
					connection.createArrayOf("bigint", packetsOutDst.toArray()));

			statement.setArray(16,
					connection.createArrayOf("bigint", flowsInSrc.toArray()));

			statement.setArray(17,
					connection.createArrayOf("bigint", flowsInDst.toArray()));

			statement.setArray(18,
					connection.createArrayOf("bigint", flowsOutSrc.toArray()));

			statement.setArray(19,
					connection.createArrayOf("bigint", flowsOutDst.toArray()));

			// The protocol numbers bind as integer and fill the protocol column, which comes just
			// before is_source_initiator.
			statement.setArray(20,
					connection.createArrayOf("integer", protocols.toArray()));

			// The boolean list supplies the last placeholder, is_source_initiator.
			statement.setArray(21, connection.createArrayOf("boolean",
					areSourcesInitiators.toArray()));

			// All conversation rows of this call are inserted by this single statement.
			statement.execute();

			// Node keys become visible in the shared set only after the insert succeeds.
			this.nodeSet.addAll(nodeSet);
			// Adds the number of conversation counters that had traffic, not the number of
			// conversations inserted.
			counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}

	}

	/**
	 * Writes one row per host address seen under a counter, with separate source-side and
	 * destination-side volumes. The row layout is the same as writeAs, but with an inet host
	 * column instead of the AS number.
	 */
	@Override
	protected void writeHost() throws SQLException {
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		int estimateSize = hostCounters.size() * 10;
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<Long> patterns = new ArrayList<Long>(estimateSize);
		List<Long> subnets = new ArrayList<Long>(estimateSize);
		List<Long> sets = new ArrayList<Long>(estimateSize);
		// Host addresses are passed as strings and cast to inet in SQL, so their text form must be
		// valid inet input.
		List<String> hosts = new ArrayList<String>(estimateSize);
		List<Long> bytesInSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesInDst = new ArrayList<Long>(estimateSize);
		List<Long> bytesOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesOutDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsInSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsInDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsOutDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsInSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsInDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsOutDst = new ArrayList<Long>(estimateSize);

		for (SmartCounter counter : hostCounters) {
			PatternSubnetHostCounter hostCounter = (PatternSubnetHostCounter) counter;
			Collection<SingleHostCounter> traffic = hostCounter
					.getHostTraffic();
			// Counters with no host entries are skipped entirely and are not counted.
			if (traffic.size() > 0) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(counter));
				for (SingleHostCounter host : hostCounter.getHostTraffic()) {
					times.add(vreme);
					patterns.add(hostCounter.getPatternId());
					subnets.add(hostCounter.getSubnetId());
					sets.add(hostCounter.getSetId());
					// Each host entry yields one row, with the address converted through toString.
					hosts.add(host.getHostAddress().toString());
					bytesInSrc.add(host.getSourceVolume().getBytesIn());
					bytesInDst.add(host.getDestinationVolume().getBytesIn());
					bytesOutSrc.add(host.getSourceVolume().getBytesOut());
					bytesOutDst.add(host.getDestinationVolume().getBytesOut());
					packetsInSrc.add(host.getSourceVolume().getPacketsIn());
					packetsInDst.add(host.getDestinationVolume().getPacketsIn());
					packetsOutSrc
							.add(host.getSourceVolume().getPacketsOut());
					packetsOutDst.add(host.getDestinationVolume()
							.getPacketsOut());
					flowsInSrc.add(host.getSourceVolume().getFlowsIn());
					flowsInDst.add(host.getDestinationVolume().getFlowsIn());
					flowsOutSrc.add(host.getSourceVolume().getFlowsOut());
					flowsOutDst.add(host.getDestinationVolume().getFlowsOut());
				}
			}
		}

		// The same unnest pattern is used here: seventeen equal-length arrays are zipped into
		// rows, and the host array is cast to inet[].
		if (countersWithTraffic > 0) {
			PreparedStatement statement = connection
					.prepareStatement(" INSERT INTO netflow.pattern_subnet_host_g1_"
							+ properties.getSuffixG1()
							+ " (time, pattern, subnet, set, host, "
							+ "byte_in_src, byte_in_dst, byte_out_src, byte_out_dst, pack_in_src, "
							+ "pack_in_dst, pack_out_src, pack_out_dst, flow_in_src, flow_in_dst, flow_out_src, "
							+ "flow_out_dst)  SELECT u.time, u.patterns, u.subnets, u.sets, u.hosts, "
							+ "u.byte_in_src, u.byte_in_dst, u.byte_out_src, u.byte_out_dst, u.pack_in_src, "
							+ "u.pack_in_dst, u.pack_out_src, u.pack_out_dst,  u.flow_in_src, u.flow_in_dst, "
							+ "u.flow_out_src, u.flow_out_dst  FROM  (SELECT unnest(?::timestamp[]) AS time, "
							+ "unnest(?::bigint[]) AS patterns, unnest(?::bigint[]) AS subnets, unnest(?::bigint[]) AS sets, "
							+ "unnest(?::inet[]) AS hosts, unnest(?::bigint[]) AS byte_in_src, unnest(?::bigint[]) AS byte_in_dst,  "
							+ "unnest(?::bigint[]) AS byte_out_src, unnest(?::bigint[]) AS byte_out_dst, unnest(?::bigint[]) AS pack_in_src, "
							+ "unnest(?::bigint[]) AS pack_in_dst, unnest(?::bigint[]) AS pack_out_src,  unnest(?::bigint[]) AS pack_out_dst, "
							+ "unnest(?::bigint[]) AS flow_in_src, unnest(?::bigint[]) AS flow_in_dst, unnest(?::bigint[]) AS flow_out_src, "
							+ "unnest(?::bigint[]) AS flow_out_dst) u;");
			try {
			statement.setArray(1,
					connection.createArrayOf("timestamp", times.toArray()));

			statement.setArray(2,
					connection.createArrayOf("bigint", patterns.toArray()));

			statement.setArray(3,
					connection.createArrayOf("bigint", subnets.toArray()));

			statement.setArray(4,
					connection.createArrayOf("bigint", sets.toArray()));

			// Parameter 5 binds the host strings as an "inet" array, matching ?::inet[].
			statement.setArray(5,
					connection.createArrayOf("inet", hosts.toArray()));

			statement.setArray(6,
					connection.createArrayOf("bigint", bytesInSrc.toArray()));

			statement.setArray(7,
					connection.createArrayOf("bigint", bytesInDst.toArray()));

			statement.setArray(8,
					connection.createArrayOf("bigint", bytesOutSrc.toArray()));

			statement.setArray(9,
					connection.createArrayOf("bigint", bytesOutDst.toArray()));

			statement.setArray(10,
					connection.createArrayOf("bigint", packetsInSrc.toArray()));

			statement.setArray(11,
					connection.createArrayOf("bigint", packetsInDst.toArray()));

			statement.setArray(12,
					connection.createArrayOf("bigint", packetsOutSrc.toArray()));

			statement.setArray(13,
					connection.createArrayOf("bigint", packetsOutDst.toArray()));

			statement.setArray(14,
					connection.createArrayOf("bigint", flowsInSrc.toArray()));

			statement.setArray(15,
					connection.createArrayOf("bigint", flowsInDst.toArray()));

			statement.setArray(16,
					connection.createArrayOf("bigint", flowsOutSrc.toArray()));

			statement.setArray(17,
					connection.createArrayOf("bigint", flowsOutDst.toArray()));

			// A single insert covers every host row gathered above.
			statement.execute();

			// The shared nodeSet is updated only after a successful execute.
			this.nodeSet.addAll(nodeSet);

			// Adds the number of host counters that had traffic, not the number of rows.
			counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}

	}

	/**
	 * Writes one row per protocol entry. Each entry carries a single volume, without a
	 * source/destination split, so a row has six volume columns and the statement has eleven
	 * parameters.
	 */
	@Override
	protected void writeProtocol() throws SQLException {

		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		int estimateSize = protocolCounters.size() * 10;
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<Long> patterns = new ArrayList<Long>(estimateSize);
		List<Long> subnets = new ArrayList<Long>(estimateSize);
		List<Long> sets = new ArrayList<Long>(estimateSize);
		List<Integer> protocols = new ArrayList<Integer>(estimateSize);
		List<Long> bytesIn = new ArrayList<Long>(estimateSize);
		List<Long> bytesOut = new ArrayList<Long>(estimateSize);
		List<Long> packetsIn = new ArrayList<Long>(estimateSize);
		List<Long> packetsOut = new ArrayList<Long>(estimateSize);
		List<Long> flowsIn = new ArrayList<Long>(estimateSize);
		List<Long> flowsOut = new ArrayList<Long>(estimateSize);

		for (SmartCounter counter : protocolCounters) {
			PatternSubnetProtocolCounter protocolCounter = (PatternSubnetProtocolCounter) counter;
			// The traffic comes back as a List here, but only its size and iteration are used.
			List<SingleProtocolCounter> traffic = protocolCounter
					.getProtocolTraffic();
			if (traffic.size() > 0) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(counter));
				for (SingleProtocolCounter protocol : protocolCounter
						.getProtocolTraffic()) {
					times.add(vreme);
					patterns.add(protocolCounter.getPatternId());
					subnets.add(protocolCounter.getSubnetId());
					sets.add(protocolCounter.getSetId());
					// The protocol number fills the integer protocol column.
					protocols.add(protocol.getProtocolNumber());
					// All six volume figures come from the same getVolume object, covering bytes,
					// packets and flows in both directions.
					bytesIn.add(protocol.getVolume().getBytesIn());
					bytesOut.add(protocol.getVolume().getBytesOut());
					packetsIn.add(protocol.getVolume().getPacketsIn());
					packetsOut.add(protocol.getVolume().getPacketsOut());
					flowsIn.add(protocol.getVolume().getFlowsIn());
					flowsOut.add(protocol.getVolume().getFlowsOut());
				}
			}
		}

		// Rows are built through unnest, and parameter order must match the eleven placeholders
		// from time through flow_out.
		if (countersWithTraffic > 0) {
			PreparedStatement statement = connection
					.prepareStatement(" INSERT INTO netflow.pattern_subnet_protocol_g1_"
							+ properties.getSuffixG1()
							+ " (time, pattern, subnet, set, "
							+ "protocol, byte_in, byte_out, pack_in, pack_out, flow_in, flow_out)  "
							+ "SELECT u.time, u.patterns, u.subnets, u.sets, u.protocols, u.byte_in, u.byte_out, "
							+ "u.pack_in, u.pack_out, u.flow_in, u.flow_out  FROM  (SELECT unnest(?::timestamp[]) AS time, "
							+ "unnest(?::bigint[]) AS patterns, unnest(?::bigint[]) AS subnets, unnest(?::bigint[]) AS sets, "
							+ "unnest(?::integer[]) AS protocols, unnest(?::bigint[]) AS byte_in,  unnest(?::bigint[]) AS byte_out, "
							+ "unnest(?::bigint[]) AS pack_in, unnest(?::bigint[]) AS pack_out, unnest(?::bigint[]) AS flow_in, "
							+ "unnest(?::bigint[]) AS flow_out) u;");
			try {
			statement.setArray(1,
					connection.createArrayOf("timestamp", times.toArray()));

			statement.setArray(2,
					connection.createArrayOf("bigint", patterns.toArray()));

			statement.setArray(3,
					connection.createArrayOf("bigint", subnets.toArray()));

			statement.setArray(4,
					connection.createArrayOf("bigint", sets.toArray()));

			// Parameter 5 uses "integer" to match ?::integer[] for protocols.
			statement.setArray(5,
					connection.createArrayOf("integer", protocols.toArray()));

			statement.setArray(6,
					connection.createArrayOf("bigint", bytesIn.toArray()));

			statement.setArray(7,
					connection.createArrayOf("bigint", bytesOut.toArray()));

			statement.setArray(8,
					connection.createArrayOf("bigint", packetsIn.toArray()));

			statement.setArray(9,
					connection.createArrayOf("bigint", packetsOut.toArray()));

			statement.setArray(10,
					connection.createArrayOf("bigint", flowsIn.toArray()));

			statement.setArray(11,
					connection.createArrayOf("bigint", flowsOut.toArray()));


			// All protocol rows are inserted in one statement.
			statement.execute();

			// Node keys are merged only after the insert has gone through.
			this.nodeSet.addAll(nodeSet);
			// counted rises by the number of protocol counters that had entries.
			counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}

	}

	/**
	 * Writes one row per ToS value with a single volume, in the same shape as writeProtocol. The
	 * inner alias toss feeds the tos column.
	 */
	@Override
	protected void writeQos() throws SQLException {

		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		int estimateSize = qosCounters.size() * 10;
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<Long> patterns = new ArrayList<Long>(estimateSize);
		List<Long> subnets = new ArrayList<Long>(estimateSize);
		List<Long> sets = new ArrayList<Long>(estimateSize);
		List<Integer> toss = new ArrayList<Integer>(estimateSize);
		List<Long> bytesIn = new ArrayList<Long>(estimateSize);
		List<Long> bytesOut = new ArrayList<Long>(estimateSize);
		List<Long> packetsIn = new ArrayList<Long>(estimateSize);
		List<Long> packetsOut = new ArrayList<Long>(estimateSize);
		List<Long> flowsIn = new ArrayList<Long>(estimateSize);
		List<Long> flowsOut = new ArrayList<Long>(estimateSize);

		for (SmartCounter counter : qosCounters) {
			PatternSubnetQosCounter qosCounter = (PatternSubnetQosCounter) counter;
			// Counters whose ToS list is empty contribute nothing and are not counted.
			List<SingleTosCounter> traffic = qosCounter.getQosTraffic();
			if (traffic.size() > 0) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(counter));
				for (SingleTosCounter qos : qosCounter.getQosTraffic()) {
					times.add(vreme);
					patterns.add(qosCounter.getPatternId());
					subnets.add(qosCounter.getSubnetId());
					sets.add(qosCounter.getSetId());
					// The ToS number fills the integer tos column through parameter 5.
					toss.add(qos.getTosNumber());
					// Volumes come from a single object, so only in and out figures exist, with no
					// source/destination split.
					bytesIn.add(qos.getVolume().getBytesIn());
					bytesOut.add(qos.getVolume().getBytesOut());
					packetsIn.add(qos.getVolume().getPacketsIn());
					packetsOut.add(qos.getVolume().getPacketsOut());
					flowsIn.add(qos.getVolume().getFlowsIn());
					flowsOut.add(qos.getVolume().getFlowsOut());
				}
			}
		}

		// Eleven typed arrays are unnested together. The outer select order must match the INSERT
		// column list, because the mapping is positional.
		if (countersWithTraffic > 0) {
			PreparedStatement statement = connection
					.prepareStatement(" INSERT INTO netflow.pattern_subnet_qos_g1_"
							+ properties.getSuffixG1()
							+ " (time, pattern, subnet, set, tos, byte_in, byte_out, pack_in, pack_out, flow_in, flow_out) "
							+ " SELECT u.time, u.patterns, u.subnets, u.sets, u.toss, u.byte_in, u.byte_out, u.pack_in, u.pack_out, u.flow_in, u.flow_out "
							+ " FROM  (SELECT unnest(?::timestamp[]) AS time, unnest(?::bigint[]) AS patterns, unnest(?::bigint[]) AS subnets, "
							+ "unnest(?::bigint[]) AS sets, unnest(?::integer[]) AS toss, unnest(?::bigint[]) AS byte_in,  unnest(?::bigint[]) AS byte_out, "
							+ "unnest(?::bigint[]) AS pack_in, unnest(?::bigint[]) AS pack_out, unnest(?::bigint[]) AS flow_in, unnest(?::bigint[]) AS flow_out) u;");
			try {
			statement.setArray(1,
					connection.createArrayOf("timestamp", times.toArray()));

			statement.setArray(2,
					connection.createArrayOf("bigint", patterns.toArray()));

			statement.setArray(3,
					connection.createArrayOf("bigint", subnets.toArray()));

			statement.setArray(4,
					connection.createArrayOf("bigint", sets.toArray()));

			// Parameter 5 binds the ToS values with the "integer" element type.
			statement.setArray(5,
					connection.createArrayOf("integer", toss.toArray()));

			statement.setArray(6,
					connection.createArrayOf("bigint", bytesIn.toArray()));

			statement.setArray(7,
					connection.createArrayOf("bigint", bytesOut.toArray()));

			statement.setArray(8,
					connection.createArrayOf("bigint", packetsIn.toArray()));

			statement.setArray(9,
					connection.createArrayOf("bigint", packetsOut.toArray()));

			statement.setArray(10,
					connection.createArrayOf("bigint", flowsIn.toArray()));

			statement.setArray(11,
					connection.createArrayOf("bigint", flowsOut.toArray()));

			// One statement inserts every ToS row.
			statement.execute();

			// The shared node set is updated only on success.
			this.nodeSet.addAll(nodeSet);
			// Adds the number of ToS counters that had traffic.
			counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}

	}

	/**
	 * Writes one row per service entry, keyed by the port value from getService, with split source
	 * and destination volumes. The layout is the same as writeHost, with an integer port column in
	 * place of the host address.
	 */
	@Override
	protected void writeService() throws SQLException {
		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		int estimateSize = serviceCounters.size() * 10;
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<Long> patterns = new ArrayList<Long>(estimateSize);
		List<Long> subnets = new ArrayList<Long>(estimateSize);
		List<Long> sets = new ArrayList<Long>(estimateSize);
		List<Integer> ports = new ArrayList<Integer>(estimateSize);
		List<Long> bytesInSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesInDst = new ArrayList<Long>(estimateSize);
		List<Long> bytesOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> bytesOutDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsInSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsInDst = new ArrayList<Long>(estimateSize);
		List<Long> packetsOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> packetsOutDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsInSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsInDst = new ArrayList<Long>(estimateSize);
		List<Long> flowsOutSrc = new ArrayList<Long>(estimateSize);
		List<Long> flowsOutDst = new ArrayList<Long>(estimateSize);

		for (SmartCounter counter : serviceCounters) {
			PatternSubnetServiceCounter serviceCounter = (PatternSubnetServiceCounter) counter;
			Collection<SingleServiceCounter> traffic = serviceCounter
					.getServiceTraffic();
			// A counter whose service collection is empty adds no rows and is not counted.
			if (traffic.size() > 0) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(counter));
				for (SingleServiceCounter service : serviceCounter
						.getServiceTraffic()) {
					times.add(vreme);
					patterns.add(serviceCounter.getPatternId());
					subnets.add(serviceCounter.getSubnetId());
					sets.add(serviceCounter.getSetId());
					// getService supplies the integer stored in the port column.
					ports.add(service.getService());
					bytesInSrc.add(service.getSourceVolume().getBytesIn());
					bytesInDst.add(service.getDestinationVolume().getBytesIn());
					bytesOutSrc.add(service.getSourceVolume().getBytesOut());
					bytesOutDst
							.add(service.getDestinationVolume().getBytesOut());
					packetsInSrc.add(service.getSourceVolume().getPacketsIn());
					packetsInDst.add(service.getDestinationVolume()
							.getPacketsIn());
					packetsOutSrc
							.add(service.getSourceVolume().getPacketsOut());
					packetsOutDst.add(service.getDestinationVolume()
							.getPacketsOut());
					flowsInSrc.add(service.getSourceVolume().getFlowsIn());
					flowsInDst.add(service.getDestinationVolume()
							.getFlowsIn());
					flowsOutSrc.add(service.getSourceVolume().getFlowsOut());
					flowsOutDst.add(service.getDestinationVolume()
							.getFlowsOut());
				}
			}
		}

		// The same seventeen-array unnest insert is used. The aliases and the INSERT columns line
		// up one for one in order.
		if (countersWithTraffic > 0) {
			PreparedStatement statement = connection
					.prepareStatement(" INSERT INTO netflow.pattern_subnet_service_g1_"
							+ properties.getSuffixG1()
							+ " (time, pattern, subnet, set, port, "
							+ "byte_in_src, byte_in_dst, byte_out_src, byte_out_dst, pack_in_src, "
							+ "pack_in_dst, pack_out_src, pack_out_dst, flow_in_src, flow_in_dst, "
							+ "flow_out_src, flow_out_dst)  SELECT u.time, u.patterns, u.subnets, "
							+ "u.sets, u.ports, u.byte_in_src, u.byte_in_dst, u.byte_out_src, u.byte_out_dst, "
							+ "u.pack_in_src, u.pack_in_dst,  u.pack_out_src, u.pack_out_dst, u.flow_in_src, "
							+ "u.flow_in_dst, u.flow_out_src, u.flow_out_dst  FROM  (SELECT unnest(?::timestamp[]) AS time, "
							+ "unnest(?::bigint[]) AS patterns, unnest(?::bigint[]) AS subnets, unnest(?::bigint[]) AS sets, "
							+ "unnest(?::integer[]) AS ports, unnest(?::bigint[]) AS byte_in_src, unnest(?::bigint[]) AS byte_in_dst,  "
							+ "unnest(?::bigint[]) AS byte_out_src, unnest(?::bigint[]) AS byte_out_dst, unnest(?::bigint[]) AS pack_in_src, "
							+ "unnest(?::bigint[]) AS pack_in_dst, unnest(?::bigint[]) AS pack_out_src,  unnest(?::bigint[]) AS pack_out_dst, "
							+ "unnest(?::bigint[]) AS flow_in_src, unnest(?::bigint[]) AS flow_in_dst, unnest(?::bigint[]) AS flow_out_src, "
							+ "unnest(?::bigint[]) AS flow_out_dst) u;");
			try {
			statement.setArray(1,
					connection.createArrayOf("timestamp", times.toArray()));

			statement.setArray(2,
					connection.createArrayOf("bigint", patterns.toArray()));

			statement.setArray(3,
					connection.createArrayOf("bigint", subnets.toArray()));

			statement.setArray(4,
					connection.createArrayOf("bigint", sets.toArray()));

			// Parameter 5 binds the ports as an "integer" array.
			statement.setArray(5,
					connection.createArrayOf("integer", ports.toArray()));

			statement.setArray(6,
					connection.createArrayOf("bigint", bytesInSrc.toArray()));

			statement.setArray(7,
					connection.createArrayOf("bigint", bytesInDst.toArray()));

			statement.setArray(8,
					connection.createArrayOf("bigint", bytesOutSrc.toArray()));

			statement.setArray(9,
					connection.createArrayOf("bigint", bytesOutDst.toArray()));

			statement.setArray(10,
					connection.createArrayOf("bigint", packetsInSrc.toArray()));

			statement.setArray(11,
					connection.createArrayOf("bigint", packetsInDst.toArray()));

			statement.setArray(12,
					connection.createArrayOf("bigint", packetsOutSrc.toArray()));

			statement.setArray(13,
					connection.createArrayOf("bigint", packetsOutDst.toArray()));

			statement.setArray(14,
					connection.createArrayOf("bigint", flowsInSrc.toArray()));

			statement.setArray(15,
					connection.createArrayOf("bigint", flowsInDst.toArray()));

			statement.setArray(16,
					connection.createArrayOf("bigint", flowsOutSrc.toArray()));

			statement.setArray(17,
					connection.createArrayOf("bigint", flowsOutDst.toArray()));

			// All service rows are inserted by this single execute.
			statement.execute();

			// Node keys are merged only after the insert completes without an exception.
			this.nodeSet.addAll(nodeSet);
			// Adds the number of service counters with traffic, not the number of rows.
			counted += countersWithTraffic;
			} finally {
				statement.close();
			}
		}
	}

	/**
	 * Writes at most one row per counter: its aggregate volume. Whether a counter is written
	 * depends on TotalTraffic.hasData() rather than on a collection size.
	 */
	@Override
	protected void writeTotal() throws SQLException {

		int countersWithTraffic = 0;
		HashSet<String> nodeSet = new HashSet<String>();
		Timestamp vreme = new Timestamp(properties.getTimeG1());

		// one row per counter
		int estimateSize = totalCounters.size();
		// Capacity here equals the counter count. Because each counter adds at most one row, these
		// lists never need to grow.
		List<Timestamp> times = new ArrayList<Timestamp>(estimateSize);
		List<Long> patterns = new ArrayList<Long>(estimateSize);
		List<Long> subnets = new ArrayList<Long>(estimateSize);
		List<Long> sets = new ArrayList<Long>(estimateSize);
		List<Long> bytesIn = new ArrayList<Long>(estimateSize);
		List<Long> bytesOut = new ArrayList<Long>(estimateSize);
		List<Long> packetsIn = new ArrayList<Long>(estimateSize);
		List<Long> packetsOut = new ArrayList<Long>(estimateSize);
		List<Long> flowsIn = new ArrayList<Long>(estimateSize);
		List<Long> flowsOut = new ArrayList<Long>(estimateSize);

		for (SmartCounter counter : totalCounters) {
			PatternSubnetTotalCounter totalCounter = (PatternSubnetTotalCounter) counter;
			TotalTraffic traffic = totalCounter.getTotalTraffic();
			// A counter whose hasData() returns false adds no row and no node key, and it is not
			// counted.
			if (traffic.hasData()) {
				countersWithTraffic++;
				nodeSet.add(getNodeKey(counter));

				// Each qualifying counter appends exactly one entry to each of the ten lists, so
				// their lengths stay equal.
				times.add(vreme);
				patterns.add(totalCounter.getPatternId());
				subnets.add(totalCounter.getSubnetId());
				sets.add(totalCounter.getSetId());
				// All six figures come from the counter's single aggregate volume.
				bytesIn.add(traffic.getVolume().getBytesIn());
				bytesOut.add(traffic.getVolume().getBytesOut());
				packetsIn.add(traffic.getVolume().getPacketsIn());
				packetsOut.add(traffic.getVolume().getPacketsOut());
				flowsIn.add(traffic.getVolume().getFlowsIn());
				flowsOut.add(traffic.getVolume().getFlowsOut());
			}
		}

		// Nothing is sent when no counter had data.
		if (countersWithTraffic > 0) {
			PreparedStatement statement = connection
					.prepareStatement(" INSERT INTO netflow.pattern_subnet_total_g1_"
							+ properties.getSuffixG1()
							+ " (time, pattern, subnet, set, "
							+ "byte_in, byte_out, pack_in, pack_out, flow_in, flow_out)  SELECT u.time, "
							+ "u.patterns, u.subnets, u.sets, u.byte_in, u.byte_out, u.pack_in, u.pack_out, "
							+ "u.flow_in, u.flow_out  FROM  (SELECT unnest(?::timestamp[]) AS time, "
							+ "unnest(?::bigint[]) AS patterns, unnest(?::bigint[]) AS subnets,"
							+ " unnest(?::bigint[]) AS sets, unnest(?::bigint[]) AS byte_in,  "
							+ "unnest(?::bigint[]) AS byte_out, unnest(?::bigint[]) AS pack_in, "
							+ "unnest(?::bigint[]) AS pack_out, unnest(?::bigint[]) AS flow_in, "
							+ "unnest(?::bigint[]) AS flow_out) u;");
			try {
			// The ten parameters bind in placeholder order: time, the three ids, then the six
			// volume figures.
			statement.setArray(1,
					connection.createArrayOf("timestamp", times.toArray()));

			statement.setArray(2,
					connection.createArrayOf("bigint", patterns.toArray()));

			statement.setArray(3,
					connection.createArrayOf("bigint", subnets.toArray()));

			statement.setArray(4,
					connection.createArrayOf("bigint", sets.toArray()));

			statement.setArray(5,
					connection.createArrayOf("bigint", bytesIn.toArray()));

			statement.setArray(6,
					connection.createArrayOf("bigint", bytesOut.toArray()));

			statement.setArray(7,
					connection.createArrayOf("bigint", packetsIn.toArray()));

			statement.setArray(8,
					connection.createArrayOf("bigint", packetsOut.toArray()));

			statement.setArray(9,
					connection.createArrayOf("bigint", flowsIn.toArray()));

			statement.setArray(10,
					connection.createArrayOf("bigint", flowsOut.toArray()));


			// All total rows are inserted in one statement.
			statement.execute();

			// The shared node set is merged only after success.
			this.nodeSet.addAll(nodeSet);
			// Here counters and rows are the same number, since each counter with data produced
			// exactly one row.
			counted +=countersWithTraffic;
			} finally {
				statement.close();
			}
		}
	}

}
