package rs.zendenix.icmynet.flow.collector.netflow;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

import rs.zendenix.icmynet.flow.collector.CollectionHandler;
import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.netflow.handler.IpfixHandler;
import rs.zendenix.icmynet.flow.collector.netflow.handler.NetFlowHandler;
import rs.zendenix.icmynet.flow.collector.netflow.handler.NetFlowV5Handler;
import rs.zendenix.icmynet.flow.collector.netflow.handler.NetFlowV9Handler;

/**
 * Basic class for processing any version of the NetFlow
 *
 */
public class FlexibleNetFlowHandler extends CollectionHandler {
    /**
     * Byte buffer holding the current NetFlow packet
     */
    private ByteBuffer buffer;

    /**
     * NetFlow v9 handler
     */
    private NetFlowHandler v9Handler;

    /**
     * NetFlow v5 handler
     */
    private NetFlowHandler v5Handler;

    /**
     * IPFIX handler
     */
    private NetFlowHandler ipfixHandler;

    /**
     * Handles processing of any NetFlow packet version
     * @param handler object that manages saving of processed information in the database
     */
    public FlexibleNetFlowHandler(StorageHandler handler) {
        super(handler);
        this.v9Handler = new NetFlowV9Handler(handler);
        this.v5Handler = new NetFlowV5Handler(handler);
        this.ipfixHandler = new IpfixHandler(handler);
    }

    /**
     * Dispatches the datagram packet to the handler matching its version (5, 9 or 10);
     * packets of other versions are ignored
     * @param packet received NetFlow datagram
     */
    @Override
    public void handlePacket(DatagramPacket packet) throws Exception {
        buffer = ByteBuffer.wrap(packet.getData());
        short version = buffer.getShort(0);
        if (version == 5) {
            v5Handler.handle(packet.getAddress(), buffer);
        } else if (version == 9) {
            v9Handler.handle(packet.getAddress(), buffer);
        } else if (version == 10) {
            ipfixHandler.handle(packet.getAddress(), buffer);
        }
    }
}
