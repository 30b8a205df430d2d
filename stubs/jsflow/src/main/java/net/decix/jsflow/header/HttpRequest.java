/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.nio.ByteBuffer;

/**
 * HTTP request (flow record format 2206): method, protocol version, URI, host, referer, user
 * agent, X-Forwarded-For, auth user, MIME type, request and response bytes, duration, status.
 * The draft format 2201 lacks the protocol version.
 */
public class HttpRequest {

    private final long requestBytes;
    private final long responseBytes;

    HttpRequest(ByteBuffer in, boolean withProtocolVersion) {
        Xdr.uint(in); // method
        if (withProtocolVersion) {
            Xdr.uint(in); // protocol version, major * 1000 + minor
        }
        for (int i = 0; i < 7; i++) {
            Xdr.skipString(in); // uri, host, referer, user agent, xff, auth user, mime type
        }
        requestBytes = Xdr.hyper(in);
        responseBytes = Xdr.hyper(in);
        // duration (microseconds) and status follow.
    }

    /** Content length of the request. */
    public long getRequestBytes() {
        return requestBytes;
    }

    /** Content length of the response. */
    public long getResponseBytes() {
        return responseBytes;
    }
}
