package rs.zendenix.icmynet.elastic.netflow;

/**
 * The volume fields of the netflow counter documents: bytes, packets and flows, plain or split by
 * direction (source/destination, in/out, both orders of the two, initiator/responder,
 * upload/download). The field name is the constant's name in lower case, e.g. "byte_in_src"; the
 * roll-up of total documents adds the per-second maximum and minimum of each unit under
 * "<field>_max" and "<field>_min".
 */
public enum IndexUnits {

    BYTE, BYTE_SRC, BYTE_DST, BYTE_IN, BYTE_OUT, BYTE_IN_SRC, BYTE_IN_DST, BYTE_OUT_SRC, BYTE_OUT_DST,
    BYTE_SRC_IN, BYTE_SRC_OUT, BYTE_DST_IN, BYTE_DST_OUT, BYTE_INIT, BYTE_RESP, BYTE_UPLOAD, BYTE_DOWNLOAD,

    PACK, PACK_SRC, PACK_DST, PACK_IN, PACK_OUT, PACK_IN_SRC, PACK_IN_DST, PACK_OUT_SRC, PACK_OUT_DST,
    PACK_SRC_IN, PACK_SRC_OUT, PACK_DST_IN, PACK_DST_OUT, PACK_INIT, PACK_RESP, PACK_UPLOAD, PACK_DOWNLOAD,

    FLOW, FLOW_SRC, FLOW_DST, FLOW_IN, FLOW_OUT, FLOW_IN_SRC, FLOW_IN_DST, FLOW_OUT_SRC, FLOW_OUT_DST,
    FLOW_SRC_IN, FLOW_SRC_OUT, FLOW_DST_IN, FLOW_DST_OUT, FLOW_INIT, FLOW_RESP, FLOW_UPLOAD, FLOW_DOWNLOAD;

    private final String fieldName = name().toLowerCase();

    public String getFieldName() {
        return fieldName;
    }

    public String getMaxFieldName() {
        return fieldName + "_max";
    }

    public String getMinFieldName() {
        return fieldName + "_min";
    }
}
