package rs.zendenix.icmynet.flow.collector;

import java.net.DatagramPacket;

/**
 * Abstract class that exists so Collector can handle different flow protocols.
 * 
 */
public abstract class CollectionHandler {
    /**
     * Shared with subclasses so every protocol handler persists its decoded flows through the same
     * storage.
     */
    protected StorageHandler storage;
    
    /**
     * Create instance using StorageHandler for flow's persistence.
     * 
     * @param storage handler used to persist flows
     */
    public CollectionHandler(StorageHandler storage) {
        this.storage = storage;
    }

    /**
     * Implementation for handling this packet.
     * 
     * @param p incoming packet
     * @throws Exception in case of error
     */
    public abstract void handlePacket(DatagramPacket p) throws Exception;

}
