package rs.zendenix.icmynet.model.netflow.alarm;

/**
 * Field names a throughput alarm criterion may test: bits, packets or flows per second on one side of the traffic.
 * The criterion names the field by name().
 */
public enum NetFlowAlarmThroughputThresholds {

    BITS_SRC, BITS_DST, BITS_IN, BITS_OUT, BITS_IN_SRC, BITS_IN_DST, BITS_OUT_SRC, BITS_OUT_DST,
    BITS_TOTAL, BITS_UPLOAD, BITS_DOWNLOAD,

    PACKETS_SRC, PACKETS_DST, PACKETS_IN, PACKETS_OUT, PACKETS_IN_SRC, PACKETS_IN_DST, PACKETS_OUT_SRC,
    PACKETS_OUT_DST, PACKETS_TOTAL, PACKETS_UPLOAD, PACKETS_DOWNLOAD,

    FLOWS_SRC, FLOWS_DST, FLOWS_IN, FLOWS_OUT, FLOWS_IN_SRC, FLOWS_IN_DST, FLOWS_OUT_SRC, FLOWS_OUT_DST,
    FLOWS_TOTAL, FLOWS_UPLOAD, FLOWS_DOWNLOAD
}
