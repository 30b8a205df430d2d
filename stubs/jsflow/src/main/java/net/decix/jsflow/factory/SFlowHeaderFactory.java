/*
 * Stand-in for the sFlow parsing library the collector was built against, which no package
 * registry serves. Written for this project from the sFlow version 5 specification and from the
 * callers in rs.zendenix.icmynet.flow.collector.sflow; it holds only what those callers use.
 */
package net.decix.jsflow.factory;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import net.decix.jsflow.header.SFlowHeader;

/**
 * Entry point of the sFlow stand-in: turns one received datagram into its header tree.
 */
public final class SFlowHeaderFactory {

    private SFlowHeaderFactory() {
    }

    /**
     * Parses an sFlow version 5 datagram. The array may be longer than the datagram (a receive
     * buffer); the structure's own counts and lengths say where it ends.
     *
     * @throws IllegalArgumentException when the data is not version 5 or ends inside a structure
     */
    public static SFlowHeader parse(byte[] data) {
        try {
            return new SFlowHeader(ByteBuffer.wrap(data));
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Truncated sFlow datagram", e);
        }
    }
}
