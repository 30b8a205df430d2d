/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.header;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Extended socket IPv4 (flow record format 2100): IP protocol, local and remote address, local
 * and remote port.
 */
public class ExtendedSocketIPv4 {

    private final long protocol;
    private final InetAddress localIp;
    private final InetAddress remoteIp;
    private final long localPort;
    private final long remotePort;

    ExtendedSocketIPv4(ByteBuffer in) {
        protocol = Xdr.uint(in);
        localIp = ipv4(in);
        remoteIp = ipv4(in);
        localPort = Xdr.uint(in);
        remotePort = Xdr.uint(in);
    }

    private static InetAddress ipv4(ByteBuffer in) {
        byte[] bytes = new byte[4];
        in.get(bytes);
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e); // not thrown for 4 bytes
        }
    }

    /** IP protocol number, e.g. 6 for TCP. */
    public long getProtocol() {
        return protocol;
    }

    public InetAddress getLocalIp() {
        return localIp;
    }

    public InetAddress getRemoteIp() {
        return remoteIp;
    }

    public long getLocalPort() {
        return localPort;
    }

    public long getRemotePort() {
        return remotePort;
    }
}
