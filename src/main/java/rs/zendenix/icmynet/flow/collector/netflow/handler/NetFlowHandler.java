package rs.zendenix.icmynet.flow.collector.netflow.handler;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import rs.zendenix.icmynet.flow.collector.StorageHandler;

/**
 * Abstract class for all NetFlow handlers whose derivatives implements functionality of processing different IP Flow versions
 *
 */
public abstract class NetFlowHandler {

    /**
     * Handler to storage backend
     */
    protected StorageHandler handler;

    /**
     * Constructs new instance of this class
     * Any derivative of current class should execute this constructor
     * @param handler object that manages saving of processed information in the database
     */
    public NetFlowHandler(StorageHandler handler) {
        this.handler = handler;
    }

    /**
     * This is main function that is invoked to handle a UDP packet in derived class
     * NetFlow flow information is contained in {@code buffer}
     * @param address IP address of NetFlow exporter
     * @param buffer byte buffer holding information about the NetFlow packet
     */
    public abstract void handle(InetAddress address, ByteBuffer buffer);

}
