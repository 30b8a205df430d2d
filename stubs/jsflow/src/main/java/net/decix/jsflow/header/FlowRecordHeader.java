/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * One flow record of a flow sample: its data format and, for the formats the collector reads,
 * the parsed record. Records of other formats are kept with their format only.
 */
public class FlowRecordHeader {

    /** Sampled packet header. */
    static final int RAW_PACKET_HEADER = 1;
    /** Extended router data. */
    static final int EXTENDED_ROUTER_DATA = 1002;
    /** Extended socket IPv4 (sFlow host/application structures). */
    static final int EXTENDED_SOCKET_IPV4 = 2100;
    /** HTTP request of the early sFlow HTTP draft, without the protocol version. */
    static final int HTTP_REQUEST_DRAFT = 2201;
    /** HTTP request (sFlow HTTP structures). */
    static final int HTTP_REQUEST = 2206;

    private final long flowDataFormat;
    private RawPacketHeader rawPacketHeader;
    private ExtendedRouterData extendedRouterData;
    private ExtendedSocketIPv4 extendedSocketIPv4;
    private HttpRequest httpRequest;

    FlowRecordHeader(ByteBuffer in) {
        flowDataFormat = Xdr.uint(in);
        ByteBuffer data = Xdr.opaqueBuffer(in);
        if (flowDataFormat == RAW_PACKET_HEADER) {
            rawPacketHeader = new RawPacketHeader(data);
        } else if (flowDataFormat == EXTENDED_ROUTER_DATA) {
            extendedRouterData = new ExtendedRouterData(data);
        } else if (flowDataFormat == EXTENDED_SOCKET_IPV4) {
            extendedSocketIPv4 = new ExtendedSocketIPv4(data);
        } else if (flowDataFormat == HTTP_REQUEST || flowDataFormat == HTTP_REQUEST_DRAFT) {
            httpRequest = new HttpRequest(data, flowDataFormat == HTTP_REQUEST);
        }
    }

    /** Reads a counted array of flow records. */
    static Vector<FlowRecordHeader> readAll(ByteBuffer in) {
        long count = Xdr.uint(in);
        Vector<FlowRecordHeader> records = new Vector<>();
        for (long i = 0; i < count; i++) {
            records.add(new FlowRecordHeader(in));
        }
        return records;
    }

    /** The data format word (enterprise upper 20 bits, format lower 12; standard records: the format). */
    public long getFlowDataFormat() {
        return flowDataFormat;
    }

    /** Format 1, else null. */
    public RawPacketHeader getRawPacketHeader() {
        return rawPacketHeader;
    }

    /** Format 1002, else null. */
    public ExtendedRouterData getExtendedRouterData() {
        return extendedRouterData;
    }

    /** Format 2100, else null. */
    public ExtendedSocketIPv4 getExtendedSocketIPv4() {
        return extendedSocketIPv4;
    }

    /** Format 2206 (or the draft's 2201), else null. */
    public HttpRequest getHttpRequest() {
        return httpRequest;
    }
}
