package rs.zendenix.icmynet.flow.collector.flow;

/**
 * Flow field types. {@link #type()} is the NetFlow v9 / IPFIX / NSEL information-element id, so
 * template field types can be compared with it. The ids of the internal markers (v5 padding and
 * the CSV-only destination columns) lie in 0xFFF0 to 0xFFFE, where no exporter sends a field and
 * apart from 0xFFFF, which CFlow keeps for the exporter address.
 */
public enum CFlowType {

    IN_BYTES(1),
    IN_PKTS(2),
    FLOWS(3),
    PROTOCOL(4),
    SRC_TOS(5),
    TCP_FLAGS(6),
    L4_SRC_PORT(7),
    IPV4_SRC_ADDR(8),
    SRC_MASK(9),
    INPUT_SNMP(10),
    L4_DST_PORT(11),
    IPV4_DST_ADDR(12),
    DST_MASK(13),
    OUTPUT_SNMP(14),
    IPV4_NEXT_HOP(15),
    SRC_AS(16),
    DST_AS(17),
    LAST_SWITCHED(21),
    FIRST_SWITCHED(22),
    OUT_BYTES(23),
    OUT_PKTS(24),
    IPV6_SRC_ADDR(27),
    IPV6_DST_ADDR(28),
    SAMPLING_INTERVAL(34),
    DST_TOS(55),
    IPV6_NEXT_HOP(62),
    IPV4_EXP_ADDR(130),
    NF_F_CONN_ID(148),
    FLOW_START_MILLIS(152),
    FLOW_END_MILLIS(153),
    FLOW_DURATION_MILLIS(161),
    NF_F_FWD_FLOW_DELTA_BYTES(231),
    NF_F_REV_FLOW_DELTA_BYTES(232),
    NF_F_FW_EVENT(233),
    NF_F_EVENT_TIME_MSEC(323),
    DST_NEXT_HOP(0xFFF0),
    DST_FLAGS(0xFFF1),
    DST_DSCP(0xFFF2),
    DST_INPUT_SNMP(0xFFF3),
    DST_OUTPUT_SNMP(0xFFF4),
    NF_V5_PADDING(0xFFFE);

    private static final CFlowType[] CSV_TYPES = {
        FLOW_START_MILLIS, FLOW_END_MILLIS, IPV4_SRC_ADDR, L4_SRC_PORT, IPV4_DST_ADDR, L4_DST_PORT, PROTOCOL,
        FLOW_DURATION_MILLIS, IN_BYTES, IN_PKTS, OUT_BYTES, OUT_PKTS, IPV4_NEXT_HOP, DST_NEXT_HOP,
        TCP_FLAGS, DST_FLAGS, SRC_TOS, DST_DSCP, INPUT_SNMP, OUTPUT_SNMP, DST_INPUT_SNMP, DST_OUTPUT_SNMP,
        SRC_AS, DST_AS };

    private final short type;

    CFlowType(int type) {
        this.type = (short) type;
    }

    public short type() {
        return type;
    }

    /**
     * The 24 columns of a raw-data CSV row, in the slot order of RawDataCSV.resolveType: start,
     * end, source address and port, destination address and port, protocol, duration, source
     * bytes and packets, destination bytes and packets, the two next hops, the two TCP flag
     * columns, the two TOS columns, four interfaces and the two AS numbers.
     */
    public static CFlowType[] getTypesForCSVFile() {
        return CSV_TYPES.clone();
    }
}
