/*
 * Base for the version-specific packet decoders: each subclass parses one export packet and
 * reports every decoded flow through the shared callback.
 */
package rs.zendenix.icmynet.flow.collector.cisco.handler;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import rs.zendenix.icmynet.flow.collector.flow.CFlow;

public abstract class NetFlowHandler {
    
    protected FlowCreationHandler handler;

    public NetFlowHandler(FlowCreationHandler handler) {
        this.handler = handler;
    }

    /**
     * Subclasses read the buffer from its current state and move its position.
     */
    public abstract void handle(InetAddress exporter, ByteBuffer packet);

    /**
     * Receives every decoded flow, in decode order.
     */
    public interface FlowCreationHandler {
        void onFlowCreated(CFlow flow);
    }
}
