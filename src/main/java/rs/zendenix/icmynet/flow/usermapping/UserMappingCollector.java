/*
 * Receives UDP datagrams on a configured port in its own thread and hands each raw DatagramPacket
 * to a shared PacketBuffer for other threads to consume. Port and receive timeout come from system
 * properties, with built-in defaults when loading fails. On a USER_MAPPING configuration change,
 * configurationUpdate runs on another thread, binds a replacement socket under configurationLock
 * and raises configure; the receive loop swaps that socket in on its next pass. Receives time out
 * regularly, so the loop gets to check both the stop flag and pending swaps.
 */
package rs.zendenix.icmynet.flow.usermapping;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.ServiceController;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationObserver;
import rs.zendenix.icmynet.flow.observer.configuration.ConfigurationUpdateException;
import rs.zendenix.icmynet.flow.observer.configuration.ObservationType;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.netflow.configuration.FlowConfigurationDefaults;

public class UserMappingCollector extends Thread implements ConfigurationObserver {
  private static Logger logger = LogManager.getLogger(UserMappingCollector.class);
  private PacketBuffer packetBuffer;
  private int port = FlowConfigurationDefaults.END_USER_COLLECTION_PORT.getDefaultValue();
  private int socketTimeout = FlowConfigurationDefaults.END_USER_COLLECTION_PORT_TIMEOUT.getDefaultValue();
  /**
   * Cleared by setRunning(false). The loop notices it at the latest after one receive timeout.
   */
  private volatile boolean run = true;
  // ----- Reconfiguration stuff -----
  private volatile boolean configure = false;
  private DatagramSocket newSocket = null;
  private Lock configurationLock;
  private DatagramSocket socket;

  public UserMappingCollector(PacketBuffer buffer) {
    super("UserMappingCollector");
    this.packetBuffer = buffer;
    this.configurationLock = new ReentrantLock();
    ServiceController.get().registerObserver(this, ObservationType.USER_MAPPING);
    loadServiceParameters();
  }
  
  private void loadServiceParameters() {
    EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
    // Defaults are set first, so a failed property lookup leaves them in place, except that a
    // successful port read is kept if only the timeout read fails.
    this.port = FlowConfigurationDefaults.END_USER_COLLECTION_PORT.getDefaultValue();
    this.socketTimeout = FlowConfigurationDefaults.END_USER_COLLECTION_PORT_TIMEOUT.getDefaultValue();
    try {
      SystemPropertiesManager mngr = new SystemPropertiesManagerImpl();
      mngr.setEm(em);
      this.port = mngr.getIntegerProperty("netflow", 
          FlowConfigurationDefaults.END_USER_COLLECTION_PORT.getName());
      this.socketTimeout = mngr.getIntegerProperty("netflow", 
          FlowConfigurationDefaults.END_USER_COLLECTION_PORT_TIMEOUT.getName());
    } catch (Exception e) {
      logger.error("Error while loading UserMappingCollector parameters, defaults will be used", e);
    } finally {
      em.close();
    }
  }

  public int getPort() {
    return port;
  }
  
  public void setPort(int port) {
    this.port = port;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public void setSocketTimeout(int timeoutInSeconds) {
    this.socketTimeout = timeoutInSeconds;
  }
  
  public boolean isRunning() {
    return run;
  }
  
  public void setRunning(boolean running) {
    this.run = running;
  }
  
  public void run() {
    try {
      logger.info("Starting Syslog collector on port " + port);
      socket = createSocket();
      logger.debug("System receive buffer size " + socket.getReceiveBufferSize() + " bytes");

      while (run) {
        if (configure) {
          // ------------------- Reconfiguration logic -------------
          try {
            configurationLock.lock();
            if (configure) {
              if (socket != null) {
                socket.close();
              }
              socket = newSocket;
              newSocket = null;
            }
          } finally {
            // Reset in finally, so a pending request is consumed even if the swap itself throws.
            configure = false;
            configurationLock.unlock();
          }
        }

        // A fresh array is needed for each datagram because the packet object itself is queued and
        // read later by another thread; reusing one array would overwrite queued data. Datagrams
        // longer than 2048 bytes are truncated.
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
          socket.receive(packet);
          packetBuffer.storePacket(packet);
        }
        catch (SocketTimeoutException ex) {
          if( !run) {
            break;
          }
        }
      }
      logger.info("Stopping UserMapping Syslog collector");
      socket.close();
    } catch (SocketException e) {
      logger.fatal("Cannot create socket - " + e.getMessage(), e);
    } catch (IOException e) {
      logger.error("IOException while listening on socket - " + e.getMessage(), e);
    } catch (Exception e) {
      logger.fatal("Uncaught exception - " + e.getMessage(), e);
    } finally {
      // Closing in finally also releases a socket bound by configurationUpdate that was never
      // swapped in.
      if (socket != null) {
        socket.close();
      }
      if (newSocket != null) {
        newSocket.close();
      }
    }
  }

  /**
   * Create and configure socket for UDP datagram collection
   * @return the configured socket
   * @throws SocketException
   */
  private DatagramSocket createSocket() throws SocketException {
    DatagramSocket socket = new DatagramSocket(new InetSocketAddress(Settings.get(Settings.COLLECTOR_ADDRESS), port));
    // socketTimeout is in seconds, so 5 becomes a 5000 ms receive timeout.
    socket.setSoTimeout(socketTimeout * 1000);
    // Requests a 2 MiB (2097152-byte) kernel receive buffer. The OS may grant a different size,
    // which run logs.
    socket.setReceiveBufferSize(2097152);
    return socket;
  }

  @Override
  public void configurationUpdate(ObservationType type) throws ConfigurationUpdateException {
    // a stopped collector binds no new socket: nothing would read or close it
    if (ObservationType.USER_MAPPING != type || !run) {
      return;
    }
    configurationLock.lock();
    int oldPort = this.port;
    int oldTimeout = this.socketTimeout;
    try {
      loadServiceParameters();
      
      // Unchanged settings need no new socket. configure stays raised only if a socket from an
      // earlier update is still waiting.
      if(oldPort == this.port && oldTimeout == this.socketTimeout) {
        logger.info("Flow collector already listening on port " + this.port);
        configure = newSocket != null;
        return;
      }
      if (oldPort == this.port && oldTimeout != this.socketTimeout) {
        (newSocket != null ? newSocket : socket).setSoTimeout(this.socketTimeout * 1000);
        configure = newSocket != null;
        return;
      }
      logger.info("Updating UserMapping Syslog collector configuration");
      if (newSocket != null) {
        // A pending socket from an earlier update that was never swapped in is closed, freeing its
        // port before binding again.
        newSocket.close();
      }
      newSocket = createSocket();
      configure = true;

      logger.info("UserMapping collector listening on port " + this.port);
    } catch (Exception e) {
      logger.error("Error: Cannot create socket on port " + this.port);
      
      String errorMessage = ("ElreRio can not use port " + this.port + " (busy, or access denied). " +
                "Check your server for port availability.");
      
      // Restoring the old values keeps getPort and getSocketTimeout in line with the socket still
      // in use.
      this.port=oldPort;
      this.socketTimeout = oldTimeout;

      newSocket = null;
      this.configure = false;
      logger.error("Error updating collector configuration. " + getClass().getSimpleName()
               + " still listening on port " + oldPort, e);
      throw new ConfigurationUpdateException(errorMessage,getClass(),type);
    } finally {
      configurationLock.unlock();
    }
  }
}
