/*
 * Sorts user-mapping traffic counters by kind and writes each kind to its own PostgreSQL table in
 * one bulk INSERT per call. The table name ends in properties.getSuffixG1(). addCounters must run
 * first to fill the inherited per-kind lists, and each write method then walks its list and turns
 * every traffic element of every non-empty counter into one row. Each row is spread across
 * parallel column lists that are bound as typed SQL arrays, and the statement unnests these arrays
 * side by side. After a successful insert, each method merges the node keys of the counters it
 * wrote into the inherited nodeSet and adds their count to counted, so a failed insert changes
 * neither.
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
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingAsCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingConversationCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingHostCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingProtocolCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingQosCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingServiceCounter;
import rs.zendenix.icmynet.flow.aggregator.usermapping.counter.UserMappingTotalCounter;

public class UserMappingWriter extends CounterWriter {

  /**
   * Headroom added to the measured average of rows per counter when resizing the next batch; for
   * example, 450 host rows over 5 counters gives 450 / 5 + 10 = 100.
   */
  private static final int AMORTIZATION = 10;
  /**
   * Starting list capacity per host counter in writeHost, which rewrites it after each write that
   * has traffic; being static, the value is shared by every instance and carries from one batch to
   * the next.
   */
  private static int estimatedHostsPerUser = 100;
  /**
   * Per-counter capacity used by writeService, which recomputes it from the latest batch in the
   * same way as the host estimate.
   */
  private static int estimatedServicesPerUser = 100;
  /**
   * Per-counter capacity used by writeProtocol, recomputed there after each write that has
   * traffic.
   */
  private static int estimatedProtocolsPerUser = 100;
  /**
   * Per-counter capacity used by writeConversation to size its thirteen column lists.
   */
  private static int estimatedConversationsPerUser = 100;


  /**
   * Routes each counter by its runtime type into the matching inherited list, and the first
   * matching check wins because of the continue. A counter that matches none of the seven types is
   * dropped without notice. This method never clears the lists, so passing the same counter twice
   * queues it twice, and the write methods would then emit its rows twice.
   */
  public void addCounters(List<SmartCounter> counters) {
    for (SmartCounter counter : counters) {
      if (counter instanceof UserMappingHostCounter) {
        hostCounters.add(counter);
        continue;
      }
      if (counter instanceof UserMappingTotalCounter) {
        totalCounters.add(counter);
        continue;
      }
      if (counter instanceof UserMappingServiceCounter) {
        serviceCounters.add(counter);
        continue;
      }
      if (counter instanceof UserMappingProtocolCounter) {
        protocolCounters.add(counter);
        continue;
      }
      if (counter instanceof UserMappingAsCounter) {
        asCounters.add(counter);
        continue;
      }
      if (counter instanceof UserMappingQosCounter) {
        qosCounters.add(counter);
        continue;
      }
      // Last type check, so no continue is needed after it.
      if (counter instanceof UserMappingConversationCounter) {
        conversationCounters.add(counter);
      }
    }
  }


  @Override
  protected void writeHost() throws SQLException {
    // Counts only counters that produce rows; it gates the insert and is added to counted once the
    // insert succeeds.
    int countersWithTraffic = 0;
    // Local set that shadows the inherited field; keys are gathered here and merged into
    // this.nodeSet only after execute succeeds.
    HashSet<String> nodeSet = new HashSet<>();

    // Every row of this batch shares one timestamp taken from the G1 time in properties.
    Timestamp time = new Timestamp(properties.getTimeG1());
    // Preallocates from the running estimate; for example, 20 counters × 100 gives room for 2000
    // rows, and an empty counter list gives capacity 0.
    int estimateSize = hostCounters.size() * estimatedHostsPerUser;
    List<Timestamp> times = new ArrayList<>(estimateSize);
    List<String> hosts = new ArrayList<>(estimateSize);
    List<Long> userIds = new ArrayList<>(estimateSize);
    List<Long> bytesSrc = new ArrayList<>(estimateSize);
    List<Long> bytesDst = new ArrayList<>(estimateSize);
    List<Long> packetsSrc = new ArrayList<>(estimateSize);
    List<Long> packetsDst = new ArrayList<>(estimateSize);
    List<Long> flowsSrc = new ArrayList<>(estimateSize);
    List<Long> flowsDst = new ArrayList<>(estimateSize);

    for (SmartCounter counter : hostCounters) {
      UserMappingHostCounter trafficCounter = (UserMappingHostCounter) counter;
      Collection<SingleHostCounter> traffic = trafficCounter.getHostTraffic();
      // Counters with no host entries add no rows, no node key and nothing to countersWithTraffic.
      if (traffic.size() > 0) {
        countersWithTraffic++;
        nodeSet.add(getNodeKey(counter));
        Long userId = Long.valueOf(trafficCounter.getScopeId());
        for (SingleHostCounter host : trafficCounter.getHostTraffic()) {
          times.add(time);
          // The address is sent as text and parsed by the server as inet through the "inet" array
          // type.
          hosts.add(host.getHostAddress().toString());
          userIds.add(userId);
          // Outgoing bytes of the source volume become byte_upload and incoming bytes of the
          // destination volume become byte_download; packets and flows below follow the same
          // split.
          bytesSrc.add(host.getSourceVolume().getBytesOut());
          bytesDst.add(host.getDestinationVolume().getBytesIn());
          packetsSrc.add(host.getSourceVolume().getPacketsOut());
          packetsDst.add(host.getDestinationVolume().getPacketsIn());
          flowsSrc.add(host.getSourceVolume().getFlowsOut());
          flowsDst.add(host.getDestinationVolume().getFlowsIn());
        }
      }
    }
    // When no counter has traffic, no statement is prepared and nothing is sent.
    if (countersWithTraffic > 0) {
      // Integer average over all host counters, empty ones included, plus headroom; for example,
      // 450 rows over 6 counters gives 75 + 10 = 85. The divisor cannot be zero here because
      // countersWithTraffic > 0 needs at least one counter.
      estimatedHostsPerUser = hosts.size() / hostCounters.size() + AMORTIZATION;
      // Each loop iteration appends to all nine lists, so they have equal length and element i of
      // every array forms row i. The placeholders are matched by position to the setArray calls
      // below.
      PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.user_mapping_host_g1_" + properties.getSuffixG1() + " (time, user_id, host, byte_upload, byte_download, pack_upload, pack_download, flow_upload, flow_download) "
          + " SELECT u.time, u.user_id, u.host, u.byte_upload, u.byte_download, u.pack_upload, u.pack_download, u.flow_upload, u.flow_download "
          + " FROM (SELECT unnest(?::timestamp[]) AS time, unnest(?::bigint[]) AS user_id, unnest(?::inet[]) AS host, unnest(?::bigint[]) AS byte_upload, unnest(?::bigint[]) AS byte_download, "
          + "unnest(?::bigint[]) AS pack_upload, unnest(?::bigint[]) AS pack_download, unnest(?::bigint[]) AS flow_upload, unnest(?::bigint[]) AS flow_download) u;");
      try {
      // The times list repeats the same Timestamp once per row, so each inserted row carries this
      // batch's G1 time.
      statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
      statement.setArray(2, connection.createArrayOf("bigint", userIds.toArray()));
      statement.setArray(3, connection.createArrayOf("inet", hosts.toArray()));
      statement.setArray(4, connection.createArrayOf("bigint", bytesSrc.toArray()));
      statement.setArray(5, connection.createArrayOf("bigint", bytesDst.toArray()));
      statement.setArray(6, connection.createArrayOf("bigint", packetsSrc.toArray()));
      statement.setArray(7, connection.createArrayOf("bigint", packetsDst.toArray()));
      statement.setArray(8, connection.createArrayOf("bigint", flowsSrc.toArray()));
      statement.setArray(9, connection.createArrayOf("bigint", flowsDst.toArray()));
      // If execute throws, the two updates below are skipped and the finally block still closes
      // the statement.
      statement.execute();

      // Merges node keys only for counters whose rows were just inserted.
      this.nodeSet.addAll(nodeSet);
      counted += countersWithTraffic;

      } finally {
        // Closes the statement on both the success path and the exception path.
        statement.close();
      }
    }
  }

  @Override
  protected void writeAs() throws SQLException {
    int countersWithTraffic = 0;
    HashSet<String> nodeSet = new HashSet<>();

    Timestamp time = new Timestamp(properties.getTimeG1());
    // Fixed starting capacity that does not scale with the counter count; the lists simply grow as
    // rows are added.
    int estimateSize = 15;
    List<Timestamp> times = new ArrayList<>(estimateSize);
    List<Long> userIds = new ArrayList<>(estimateSize);
    List<Long> ass = new ArrayList<>(estimateSize);
    List<Long> bytesOut = new ArrayList<>(estimateSize);
    List<Long> bytesIn = new ArrayList<>(estimateSize);
    List<Long> packetsOut = new ArrayList<>(estimateSize);
    List<Long> packetsIn = new ArrayList<>(estimateSize);
    List<Long> flowsOut = new ArrayList<>(estimateSize);
    List<Long> flowsIn = new ArrayList<>(estimateSize);

    for (SmartCounter counter : asCounters) {
      UserMappingAsCounter trafficCounter = (UserMappingAsCounter) counter;
      Collection<SingleAsCounter> traffic = trafficCounter.getAsTraffic();
      if (traffic.size() > 0) {
        countersWithTraffic++;
        nodeSet.add(getNodeKey(counter));
        Long userId = Long.valueOf(trafficCounter.getScopeId());
        for (SingleAsCounter asCounter : trafficCounter.getAsTraffic()) {
          times.add(time);
          userIds.add(userId);
          // The AS number is bound into an integer[] array for the quoted "as" column.
          ass.add(asCounter.getAsNumber());
          bytesOut.add(asCounter.getSourceVolume().getBytesOut());
          bytesIn.add(asCounter.getDestinationVolume().getBytesIn());
          packetsOut.add(asCounter.getSourceVolume().getPacketsOut());
          packetsIn.add(asCounter.getDestinationVolume().getPacketsIn());
          flowsOut.add(asCounter.getSourceVolume().getFlowsOut());
          flowsIn.add(asCounter.getDestinationVolume().getFlowsIn());
        }
      }
    }
    if (countersWithTraffic > 0) {
      // The word as is an SQL keyword, so the column is quoted. Download columns come before
      // upload columns here, so parameters 4–6 take the incoming values and 7–9 the outgoing ones.
      PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.user_mapping_as_g1_" + properties.getSuffixG1() + " (time, user_id, \"as\", byte_download, pack_download, flow_download, byte_upload, pack_upload, flow_upload) "
          + " SELECT u.time, u.user_id, u.ass, u.byte_download, u.pack_download, u.flow_download, u.byte_upload, u.pack_upload, u.flow_upload "
          + " FROM (SELECT unnest(?::timestamp[]) AS time, unnest(?::bigint[]) AS user_id, unnest(?::integer[]) AS ass, unnest(?::bigint[]) AS byte_download, unnest(?::bigint[]) AS pack_download, "
          + " unnest(?::bigint[]) AS flow_download, unnest(?::bigint[]) AS byte_upload, unnest(?::bigint[]) AS pack_upload, unnest(?::bigint[]) AS flow_upload) u;");
      try {
      statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
      statement.setArray(2, connection.createArrayOf("bigint", userIds.toArray()));
      statement.setArray(3, connection.createArrayOf("integer", ass.toArray()));
      // The incoming destination values fill the download columns and the outgoing source values
      // fill the upload columns, in the same order as the placeholders.
      statement.setArray(4, connection.createArrayOf("bigint", bytesIn.toArray()));
      statement.setArray(5, connection.createArrayOf("bigint", packetsIn.toArray()));
      statement.setArray(6, connection.createArrayOf("bigint", flowsIn.toArray()));
      statement.setArray(7, connection.createArrayOf("bigint", bytesOut.toArray()));
      statement.setArray(8, connection.createArrayOf("bigint", packetsOut.toArray()));
      statement.setArray(9, connection.createArrayOf("bigint", flowsOut.toArray()));
      statement.execute();
      this.nodeSet.addAll(nodeSet);
      counted += countersWithTraffic;

      } finally {
        statement.close();
      }
    }
  }

  @Override
  protected void writeConversation() throws SQLException {
    int countersWithTraffic = 0;
    HashSet<String> nodeSet = new HashSet<>();

    Timestamp time = new Timestamp(properties.getTimeG1());
    // Sized from estimatedConversationsPerUser; for example, 5 counters × 100 gives 500 slots.
    int estimateSize = conversationCounters.size() * estimatedConversationsPerUser;
    List<Timestamp> times = new ArrayList<>(estimateSize);
    List<Long> userIds = new ArrayList<>(estimateSize);
    List<String> sources = new ArrayList<>(estimateSize);
    List<String> destinations = new ArrayList<>(estimateSize);
    List<Integer> ports = new ArrayList<>(estimateSize);
    List<Integer> protocols = new ArrayList<>(estimateSize);

    List<Long> bytesDownload = new ArrayList<>(estimateSize);
    List<Long> bytesUpload = new ArrayList<>(estimateSize);
    List<Long> packetsDownload = new ArrayList<>(estimateSize);
    List<Long> packetsUpload = new ArrayList<>(estimateSize);
    List<Long> flowsDownload = new ArrayList<>(estimateSize);
    List<Long> flowsUpload = new ArrayList<>(estimateSize);

    List<Boolean> areSourcesInitiators = new ArrayList<>(estimateSize);

    for (SmartCounter counter : conversationCounters) {
      UserMappingConversationCounter trafficCounter = (UserMappingConversationCounter) counter;
      Collection<SingleConversationCounter> traffic = trafficCounter.getConversationTraffic();
      if (traffic.size() > 0) {
        countersWithTraffic++;
        nodeSet.add(getNodeKey(counter));
        Long userId = Long.valueOf(trafficCounter.getScopeId());
        for (SingleConversationCounter conversation : trafficCounter.getConversationTraffic()) {
          times.add(time);
          userIds.add(userId);
          // The first address is stored as source and the second as destination, both as inet
          // text.
          sources.add(conversation.getFirstAddress().toString());
          destinations.add(conversation.getSecondAddress().toString());
          // Only the first service port is kept. get(0) needs a non-empty port list; an empty list
          // throws IndexOutOfBoundsException before anything is written.
          ports.add(conversation.getService().getServicePorts().get(0).getPort());
          protocols.add(conversation.getProtocol().getProtocolNumber());
          // A conversation has one volume, so its incoming values become download and its outgoing
          // values become upload.
          bytesDownload.add(conversation.getVolume().getBytesIn());
          bytesUpload.add(conversation.getVolume().getBytesOut());
          packetsDownload.add(conversation.getVolume().getPacketsIn());
          packetsUpload.add(conversation.getVolume().getPacketsOut());
          flowsDownload.add(conversation.getVolume().getFlowsIn());
          flowsUpload.add(conversation.getVolume().getFlowsOut());

          // Records per row whether the source side started the conversation; it is bound as a
          // boolean[] array.
          areSourcesInitiators.add(conversation.isSourceInitiator());
        }
      }
    }
    if (countersWithTraffic > 0) {
      // Thirteen positional arrays, bound below in the same order as this column list.
      PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.user_mapping_conversation_g1_" + properties.getSuffixG1() + " (time, user_id, source, destination, service, protocol, byte_download, byte_upload, pack_download, pack_upload, flow_download, flow_upload, is_source_initiator) "
          + " SELECT u.time, u.user_id, u.sources, u.destinations, u.ports, u.protocols, u.byte_download, u.byte_upload, u.pack_download, u.pack_upload, u.flow_download, u.flow_upload, u.is_source_initiator "
          + " FROM (SELECT unnest(?::timestamp[]) AS time, unnest(?::bigint[]) AS user_id, unnest(?::inet[]) AS sources, unnest(?::inet[]) AS destinations "
          + " , unnest(?::integer[]) AS ports, unnest(?::integer[]) AS protocols, unnest(?::bigint[]) AS byte_download, unnest(?::bigint[]) AS byte_upload, unnest(?::bigint[]) AS pack_download, unnest(?::bigint[]) AS pack_upload, "
          + " unnest(?::bigint[]) AS flow_download, unnest(?::integer[]) AS flow_upload, unnest(?::boolean[]) AS is_source_initiator) u;");
      try {
      // Parameters 1–13 follow the unnest order in the SQL above; changing one side without the
      // other shifts values into the wrong columns.
      statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
      statement.setArray(2, connection.createArrayOf("bigint", userIds.toArray()));
      statement.setArray(3, connection.createArrayOf("inet", sources.toArray()));
      statement.setArray(4, connection.createArrayOf("inet", destinations.toArray()));
      statement.setArray(5, connection.createArrayOf("integer", ports.toArray()));
      statement.setArray(6, connection.createArrayOf("integer", protocols.toArray()));
      statement.setArray(7, connection.createArrayOf("bigint", bytesDownload.toArray()));
      statement.setArray(8, connection.createArrayOf("bigint", bytesUpload.toArray()));
      statement.setArray(9, connection.createArrayOf("bigint", packetsDownload.toArray()));
      statement.setArray(10, connection.createArrayOf("bigint", packetsUpload.toArray()));
      statement.setArray(11, connection.createArrayOf("bigint", flowsDownload.toArray()));
      statement.setArray(12, connection.createArrayOf("bigint", flowsUpload.toArray()));
      statement.setArray(13, connection.createArrayOf("boolean", areSourcesInitiators.toArray()));
      statement.execute();
      this.nodeSet.addAll(nodeSet);
      counted += countersWithTraffic;

      } finally {
        statement.close();
      }
    }
  }

  @Override
  protected void writeProtocol() throws SQLException {
    int countersWithTraffic = 0;
    HashSet<String> nodeSet = new HashSet<>();

    Timestamp time = new Timestamp(properties.getTimeG1());
    // Preallocates from the protocol estimate that the last write left behind.
    int estimateSize = protocolCounters.size() * estimatedProtocolsPerUser;
    List<Timestamp> times = new ArrayList<>(estimateSize);
    List<Long> userIds = new ArrayList<>(estimateSize);
    List<Integer> protocols = new ArrayList<>(estimateSize);
    List<Long> bytesOut = new ArrayList<>(estimateSize);
    List<Long> bytesIn = new ArrayList<>(estimateSize);
    List<Long> packetsOut = new ArrayList<>(estimateSize);
    List<Long> packetsIn = new ArrayList<>(estimateSize);
    List<Long> flowsOut = new ArrayList<>(estimateSize);
    List<Long> flowsIn = new ArrayList<>(estimateSize);

    for (SmartCounter counter : protocolCounters) {
      UserMappingProtocolCounter trafficCounter = (UserMappingProtocolCounter) counter;
      Collection<SingleProtocolCounter> traffic = trafficCounter.getProtocolTraffic();
      if (traffic.size() > 0) {
        countersWithTraffic++;
        nodeSet.add(getNodeKey(counter));
        Long userId = Long.valueOf(trafficCounter.getScopeId());
        for (SingleProtocolCounter protocol : trafficCounter.getProtocolTraffic()) {
          times.add(time);
          userIds.add(userId);
          // The protocol number is bound as integer; protocol counters carry one volume, split
          // into out and in.
          protocols.add(protocol.getProtocolNumber());
          bytesOut.add(protocol.getVolume().getBytesOut());
          bytesIn.add(protocol.getVolume().getBytesIn());
          packetsOut.add(protocol.getVolume().getPacketsOut());
          packetsIn.add(protocol.getVolume().getPacketsIn());
          flowsOut.add(protocol.getVolume().getFlowsOut());
          flowsIn.add(protocol.getVolume().getFlowsIn());
        }
      }
    }
    if (countersWithTraffic > 0) {
      // For example, 40 protocol rows over 8 counters gives 40 / 8 + 10 = 15 slots per counter for
      // the next batch.
      estimatedProtocolsPerUser = protocols.size() / protocolCounters.size() + AMORTIZATION;
      PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.user_mapping_protocol_g1_" + properties.getSuffixG1() + " (time, user_id, protocol, byte_download, pack_download, flow_download, byte_upload, pack_upload, flow_upload) "
          + " SELECT u.time, u.user_id, u.protocols, u.byte_download, u.pack_download, u.flow_download, u.byte_upload, u.pack_upload, u.flow_upload "
          + " FROM (SELECT unnest(?::timestamp[]) AS time, unnest(?::bigint[]) AS user_id, unnest(?::integer[]) AS protocols, unnest(?::bigint[]) AS byte_download, unnest(?::bigint[]) AS pack_download, "
          + " unnest(?::bigint[]) AS flow_download, unnest(?::bigint[]) AS byte_upload, unnest(?::bigint[]) AS pack_upload, unnest(?::bigint[]) AS flow_upload) u;");
      try {
      statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
      statement.setArray(2, connection.createArrayOf("bigint", userIds.toArray()));
      statement.setArray(3, connection.createArrayOf("integer", protocols.toArray()));
      // Download columns take the incoming values and upload columns take the outgoing ones,
      // matching placeholders 4–9.
      statement.setArray(4, connection.createArrayOf("bigint", bytesIn.toArray()));
      statement.setArray(5, connection.createArrayOf("bigint", packetsIn.toArray()));
      statement.setArray(6, connection.createArrayOf("bigint", flowsIn.toArray()));
      statement.setArray(7, connection.createArrayOf("bigint", bytesOut.toArray()));
      statement.setArray(8, connection.createArrayOf("bigint", packetsOut.toArray()));
      statement.setArray(9, connection.createArrayOf("bigint", flowsOut.toArray()));
      statement.execute();
      this.nodeSet.addAll(nodeSet);
      counted += countersWithTraffic;

      } finally {
        statement.close();
      }
    }
  }

  @Override
  protected void writeQos() throws SQLException {
    int countersWithTraffic = 0;
    HashSet<String> nodeSet = new HashSet<>();

    Timestamp time = new Timestamp(properties.getTimeG1());
    // Fixed starting capacity; the lists grow as needed whatever the number of QoS counters.
    int estimateSize = 15;
    List<Timestamp> times = new ArrayList<>(estimateSize);
    List<Long> userIds = new ArrayList<>(estimateSize);
    List<Integer> qos = new ArrayList<>(estimateSize);
    List<Long> bytesOut = new ArrayList<>(estimateSize);
    List<Long> bytesIn = new ArrayList<>(estimateSize);
    List<Long> packetsOut = new ArrayList<>(estimateSize);
    List<Long> packetsIn = new ArrayList<>(estimateSize);
    List<Long> flowsOut = new ArrayList<>(estimateSize);
    List<Long> flowsIn = new ArrayList<>(estimateSize);

    for (SmartCounter counter : qosCounters) {
      UserMappingQosCounter trafficCounter = (UserMappingQosCounter) counter;
      Collection<SingleTosCounter> traffic = trafficCounter.getQosTraffic();
      if (traffic.size() > 0) {
        countersWithTraffic++;
        nodeSet.add(getNodeKey(counter));
        Long userId = Long.valueOf(trafficCounter.getScopeId());
        for (SingleTosCounter tosCounter : trafficCounter.getQosTraffic()) {
          times.add(time);
          userIds.add(userId);
          // The TOS number of each element goes into the tos column as integer.
          qos.add(tosCounter.getTosNumber());
          bytesOut.add(tosCounter.getVolume().getBytesOut());
          bytesIn.add(tosCounter.getVolume().getBytesIn());
          packetsOut.add(tosCounter.getVolume().getPacketsOut());
          packetsIn.add(tosCounter.getVolume().getPacketsIn());
          flowsOut.add(tosCounter.getVolume().getFlowsOut());
          flowsIn.add(tosCounter.getVolume().getFlowsIn());
        }
      }
    }
    if (countersWithTraffic > 0) {
      // Same nine-column shape as the protocol table, with tos in place of protocol.
      PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.user_mapping_qos_g1_" + properties.getSuffixG1() + " (time, user_id, tos, byte_download, pack_download, flow_download, byte_upload, pack_upload, flow_upload) "
          + " SELECT u.time, u.user_id, u.tos, u.byte_download, u.pack_download, u.flow_download, u.byte_upload, u.pack_upload, u.flow_upload "
          + " FROM (SELECT unnest(?::timestamp[]) AS time, unnest(?::bigint[]) AS user_id, unnest(?::integer[]) AS tos, unnest(?::bigint[]) AS byte_download, unnest(?::bigint[]) AS pack_download, "
          + " unnest(?::bigint[]) AS flow_download, unnest(?::bigint[]) AS byte_upload, unnest(?::bigint[]) AS pack_upload, unnest(?::bigint[]) AS flow_upload) u;");
      try {
      statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
      statement.setArray(2, connection.createArrayOf("bigint", userIds.toArray()));
      statement.setArray(3, connection.createArrayOf("integer", qos.toArray()));
      // Incoming values fill parameters 4–6 (download) and outgoing values fill 7–9 (upload).
      statement.setArray(4, connection.createArrayOf("bigint", bytesIn.toArray()));
      statement.setArray(5, connection.createArrayOf("bigint", packetsIn.toArray()));
      statement.setArray(6, connection.createArrayOf("bigint", flowsIn.toArray()));
      statement.setArray(7, connection.createArrayOf("bigint", bytesOut.toArray()));
      statement.setArray(8, connection.createArrayOf("bigint", packetsOut.toArray()));
      statement.setArray(9, connection.createArrayOf("bigint", flowsOut.toArray()));
      statement.execute();
      this.nodeSet.addAll(nodeSet);
      counted += countersWithTraffic;

      } finally {
        statement.close();
      }
    }
  }

  @Override
  protected void writeService() throws SQLException {
    int countersWithTraffic = 0;
    HashSet<String> nodeSet = new HashSet<>();

    Timestamp time = new Timestamp(properties.getTimeG1());
    // Preallocates from estimatedServicesPerUser, which this method refreshes after each write
    // with traffic.
    int estimateSize = serviceCounters.size() * estimatedServicesPerUser;
    List<Timestamp> times = new ArrayList<>(estimateSize);
    List<Long> userIds = new ArrayList<>(estimateSize);
    List<Integer> ports = new ArrayList<>(estimateSize);
    List<Long> bytesSrc = new ArrayList<>(estimateSize);
    List<Long> bytesDst = new ArrayList<>(estimateSize);
    List<Long> packetsSrc = new ArrayList<>(estimateSize);
    List<Long> packetsDst = new ArrayList<>(estimateSize);
    List<Long> flowsSrc = new ArrayList<>(estimateSize);
    List<Long> flowsDst = new ArrayList<>(estimateSize);

    for (SmartCounter counter : serviceCounters) {
      UserMappingServiceCounter trafficCounter = (UserMappingServiceCounter) counter;
      Collection<SingleServiceCounter> traffic = trafficCounter.getServiceTraffic();
      if (traffic.size() > 0) {
        countersWithTraffic++;
        nodeSet.add(getNodeKey(counter));
        Long userId = Long.valueOf(trafficCounter.getScopeId());
        for (SingleServiceCounter service : trafficCounter.getServiceTraffic()) {
          times.add(time);
          userIds.add(userId);
          // The service value of each element is stored in the port column.
          ports.add(service.getService());
          // Like hosts, upload values come from the source volume's outgoing side and download
          // values from the destination volume's incoming side.
          bytesSrc.add(service.getSourceVolume().getBytesOut());
          bytesDst.add(service.getDestinationVolume().getBytesIn());
          packetsSrc.add(service.getSourceVolume().getPacketsOut());
          packetsDst.add(service.getDestinationVolume().getPacketsIn());
          flowsSrc.add(service.getSourceVolume().getFlowsOut());
          flowsDst.add(service.getDestinationVolume().getFlowsIn());
        }
      }
    }
    if (countersWithTraffic > 0) {
      // For example, 300 service rows over 10 counters gives 30 + 10 = 40 per counter next time;
      // empty counters count in the divisor.
      estimatedServicesPerUser = ports.size() / serviceCounters.size() + AMORTIZATION;
      PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.user_mapping_service_g1_" + properties.getSuffixG1() + " (time, user_id, port, byte_download, pack_download, flow_download, byte_upload, pack_upload, flow_upload) "
          + " SELECT u.time, u.user_id, u.ports, u.byte_download, u.pack_download, u.flow_download, u.byte_upload, u.pack_upload, u.flow_upload "
          + " FROM (SELECT unnest(?::timestamp[]) AS time, unnest(?::bigint[]) AS user_id, unnest(?::integer[]) AS ports, unnest(?::bigint[]) AS byte_download, unnest(?::bigint[]) AS pack_download, "
          + " unnest(?::bigint[]) AS flow_download, unnest(?::bigint[]) AS byte_upload, unnest(?::bigint[]) AS pack_upload, unnest(?::bigint[]) AS flow_upload) u;");
      try {
      statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
      statement.setArray(2, connection.createArrayOf("bigint", userIds.toArray()));
      statement.setArray(3, connection.createArrayOf("integer", ports.toArray()));
      // The destination (download) arrays fill parameters 4–6 and the source (upload) arrays fill
      // 7–9, matching the column order of the service table.
      statement.setArray(4, connection.createArrayOf("bigint", bytesDst.toArray()));
      statement.setArray(5, connection.createArrayOf("bigint", packetsDst.toArray()));
      statement.setArray(6, connection.createArrayOf("bigint", flowsDst.toArray()));
      statement.setArray(7, connection.createArrayOf("bigint", bytesSrc.toArray()));
      statement.setArray(8, connection.createArrayOf("bigint", packetsSrc.toArray()));
      statement.setArray(9, connection.createArrayOf("bigint", flowsSrc.toArray()));
      statement.execute();
      this.nodeSet.addAll(nodeSet);
      counted += countersWithTraffic;

      } finally {
        statement.close();
      }
    }
  }

  @Override
  protected void writeTotal() throws SQLException {
    int countersWithTraffic = 0;
    HashSet<String> nodeSet = new HashSet<>();

    Timestamp time = new Timestamp(properties.getTimeG1());
    // A total counter yields at most one row, so the counter count is an exact upper bound on
    // capacity.
    int estimateSize = totalCounters.size();
    List<Timestamp> times = new ArrayList<>(estimateSize);
    List<Long> userIds = new ArrayList<>(estimateSize);
    List<Long> bytesUpload = new ArrayList<>(estimateSize);
    List<Long> bytesDownload = new ArrayList<>(estimateSize);
    List<Long> packetsUpload = new ArrayList<>(estimateSize);
    List<Long> packetsDownload = new ArrayList<>(estimateSize);
    List<Long> flowsUpload = new ArrayList<>(estimateSize);
    List<Long> flowsDownload = new ArrayList<>(estimateSize);

    for (SmartCounter counter : totalCounters) {
      UserMappingTotalCounter trafficCounter = (UserMappingTotalCounter) counter;
      TotalTraffic traffic = trafficCounter.getTotalTraffic();
      // Uses hasData rather than a collection size; a counter without data adds no row and no node
      // key.
      if (traffic.hasData()) {
        countersWithTraffic++;
        nodeSet.add(getNodeKey(counter));
        times.add(time);
        // Unlike the other methods, the user id is boxed inline because exactly one row is added
        // per counter.
        userIds.add(Long.valueOf(trafficCounter.getScopeId()));
        bytesUpload.add(traffic.getVolume().getBytesOut());
        bytesDownload.add(traffic.getVolume().getBytesIn());
        packetsUpload.add(traffic.getVolume().getPacketsOut());
        packetsDownload.add(traffic.getVolume().getPacketsIn());
        flowsUpload.add(traffic.getVolume().getFlowsOut());
        flowsDownload.add(traffic.getVolume().getFlowsIn());
      }
    }
    if (countersWithTraffic > 0) {
      // Eight columns, with no per-element key: one row per user for this batch time.
      PreparedStatement statement = connection.prepareStatement(" INSERT INTO netflow.user_mapping_total_g1_" + properties.getSuffixG1() + " (time, user_id, byte_upload, byte_download, pack_upload, pack_download, flow_upload, flow_download) "
          + " SELECT u.time, u.user_id, u.byte_upload, u.byte_download, u.pack_upload, u.pack_download, u.flow_upload, u.flow_download "
          + " FROM (SELECT unnest(?::timestamp[]) AS time, unnest(?::bigint[]) AS user_id, unnest(?::bigint[]) AS byte_upload, unnest(?::bigint[]) AS byte_download, unnest(?::bigint[]) AS pack_upload, "
          + "unnest(?::bigint[]) AS pack_download, unnest(?::bigint[]) AS flow_upload, unnest(?::bigint[]) AS flow_download) u;");
      try {
      statement.setArray(1, connection.createArrayOf("timestamp", times.toArray()));
      statement.setArray(2, connection.createArrayOf("bigint", userIds.toArray()));
      // Upload values come before download values here, matching the column list, unlike the
      // per-element tables above.
      statement.setArray(3, connection.createArrayOf("bigint", bytesUpload.toArray()));
      statement.setArray(4, connection.createArrayOf("bigint", bytesDownload.toArray()));
      statement.setArray(5, connection.createArrayOf("bigint", packetsUpload.toArray()));
      statement.setArray(6, connection.createArrayOf("bigint", packetsDownload.toArray()));
      statement.setArray(7, connection.createArrayOf("bigint", flowsUpload.toArray()));
      statement.setArray(8, connection.createArrayOf("bigint", flowsDownload.toArray()));
      statement.execute();
      this.nodeSet.addAll(nodeSet);
      counted += countersWithTraffic;

      } finally {
        statement.close();
      }
    }
  }

}
