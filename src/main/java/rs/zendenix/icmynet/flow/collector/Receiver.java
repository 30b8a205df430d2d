/*
 * Listens on a UDP socket in its own thread and passes datagrams to the Collector through a
 * bounded queue guarded by lock and its notEmpty condition. setNewConfiguration binds newSocket on
 * the caller's thread and sets configure. The loop swaps that socket in under configurationLock
 * before its next receive. When the loop ends, both sockets are closed, the queue is set to null
 * and waiters are woken, so getPacket then returns null.
 */
package rs.zendenix.icmynet.flow.collector;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.performance.NetFlowStatistics;
import rs.zendenix.icmynet.manager.Settings;

public class Receiver extends Thread {

	/**
	 * Reusable read buffer of 64 KiB, enough for any UDP datagram; the OS receive buffer requested
	 * is 128 times this, 8 MiB.
	 */
	private static final int SOCKET_BUFFER_SIZE = 65536;
	private static final int BUFFER_SIZE = 3000;

	private Logger logger = LogManager.getLogger(Receiver.class);
	private int port;
	private int socketTimeout;

	private Lock lock;
	private Condition notEmpty;
	private Lock configurationLock; 

	private DatagramSocket newSocket;
	private DatagramSocket socket;

	private ArrayBlockingQueue<DatagramPacket> receiveBuffer;

	private volatile boolean run = true;
	private volatile boolean configure = false;

	private Collector owner;

	public Receiver(Collector collector) {
		super("Receiver @ " + collector.getName());
		this.owner = collector;
		configurationLock = new ReentrantLock();
		lock = new ReentrantLock();
		notEmpty = lock.newCondition();
	}

	public void notifyConfigurationChange(){
		configure = true;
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

	/**
	 * Blocks until a packet is queued or the queue is cleared on shutdown; returns null when there
	 * is no queue.
	 */
	public DatagramPacket getPacket() throws InterruptedException {

		lock.lock();
		try {

			// init can be performed after receiver thread is stopped
			if (receiveBuffer == null) {
				return null;
			}

			// The null test repeats because run()'s finally clears the queue and calls signalAll.
			while (receiveBuffer != null && receiveBuffer.size() == 0) {
				notEmpty.await();
			}

			return receiveBuffer == null ? null : receiveBuffer.remove();

		} finally {
			lock.unlock();
		}
	}

	public boolean isRunning() {
		return run;
	}

	public void setRunning(boolean running) {
		this.run = running;
	}

	@Override
	public void run() {

		receiveBuffer = new ArrayBlockingQueue<DatagramPacket>(BUFFER_SIZE + 1);

		try {

			socket = createSocket(port, socketTimeout);

			logger.debug("System receive buffer size " + socket.getReceiveBufferSize() + " bytes");
			
			// Reading
			byte[] buffer = new byte[SOCKET_BUFFER_SIZE];
			while (run) {

				// This is very bad allocation :(
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

				try {

					// Change configuration if needed
					if (configure) {
						try {
							configurationLock.lock();
							// Checked again under the lock, since setNewConfiguration may have
							// reset configure after the unlocked check.
							if (configure){
								if (socket != null) {
									socket.close();
								}
								socket = newSocket;
								newSocket = null;
							}
						} finally {
							configure = false;
							configurationLock.unlock();
						}
					}

					// Waits at most the socket timeout; a timeout lands in the catch below, so run
					// and configure are checked again even when no traffic arrives.
					socket.receive(packet);

					// Reduce packet data size
					byte[] data = new byte[packet.getLength()];
					// The payload is copied out because the 64 KiB buffer is reused by the next
					// receive; a 1464-byte datagram keeps only a 1464-byte array.
					System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());
					packet.setData(data);

					lock.lock();
					// Caps waiting packets at 3000; with 3001 slots, add never fails here.
					if (receiveBuffer.size() < BUFFER_SIZE) {
						receiveBuffer.add(packet);
						notEmpty.signal();
					} else {
						NetFlowStatistics.get().incrementReceiverDiscard();
					}

				} catch (SocketTimeoutException ex) {

					lock.lock();
					if (!run) {
						break;
					}

				} finally {
					// Only paths that called lock() hold it, so unlock happens only when this
					// thread owns it.
					if (((ReentrantLock) lock).isHeldByCurrentThread()) {
						lock.unlock();
					}
				}
			}

		} catch (SocketException e) {
			// A failed bind in createSocket ends collection by clearing the Collector's run flag.
			logger.fatal("Cannot create socket - " + e.getMessage());
			logger.info("Signaling Collector shutdown");
			owner.setRunning(false);
		} catch (IOException e) {
			logger.error("IOException while listening on socket - " + e.getMessage());
			logger.info("Signaling Collector shutdown");
			owner.setRunning(false);
		} catch (Exception e) {
			logger.fatal("Uncaught exception - " + e.getMessage(), e);
			logger.info("Signaling Collector shutdown");
			owner.setRunning(false);
		} finally {
			if (socket != null) {
				socket.close();
			}
			if (newSocket != null) {
				newSocket.close();
			}
			newSocket = null;
			// free resources
			owner = null;
			// Clearing the queue under the lock and signalling all waiters wakes any consumer
			// blocked in getPacket, which then returns null.
			lock.lock();
			receiveBuffer = null;
			notEmpty.signalAll();
			lock.unlock();
		}
	}

	private DatagramSocket createSocket(int socketPort, int timeout) throws SocketException {
		// Throws SocketException when the port is busy or not permitted; the timeout is given in
		// seconds, so 5 becomes 5000 ms.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(Settings.get(Settings.COLLECTOR_ADDRESS), socketPort));
		socket.setReceiveBufferSize(SOCKET_BUFFER_SIZE * 128);
		socket.setSoTimeout(timeout * 1000);
		return socket;
	}

	/**
	 * Returns true when nothing changes, when only the timeout changes (applied to the pending
	 * socket, else the live one), or when the new port was bound. The new socket is created here,
	 * so a busy port is reported to the caller while the old socket keeps receiving; run() swaps it
	 * in later. The port and timeout fields change only after a successful bind.
	 */
	public boolean setNewConfiguration(int newPort, int newSocketTimeout) {
		configurationLock.lock();
		try {

			if (newPort == port && newSocketTimeout == socketTimeout) {
				logger.info("Flow collector already listening on port " + port);
				// configure stays true only if an earlier rebind is still waiting to be swapped
				// in.
				configure = newSocket != null;
				return true;
			} else if (newPort == port && newSocketTimeout != socketTimeout) {
				(newSocket != null ? newSocket : this.socket).setSoTimeout(newSocketTimeout * 1000);
				configure = newSocket != null;
				return true;
			}

			// Start listening to new port
			logger.info("Setting flow collection on port " + newPort);
			// A pending socket not yet swapped in is closed, releasing its port before the new
			// bind.
			if (newSocket != null) {
				newSocket.close();
				newSocket = null;
			}
			newSocket = createSocket(newPort, newSocketTimeout);

			logger.debug("System receive buffer size " + newSocket.getReceiveBufferSize() + " bytes");
			
			port = newPort;
			socketTimeout = newSocketTimeout;
			configure = true;

			return true;

		} catch (SocketException e) {
			// After a failed bind nothing is pending, and the live socket keeps receiving on the
			// old port.
			newSocket = null;
			configure = false;
			logger.error("Error creating socket on port " + newPort, e);
			return false;
		} finally {
			configurationLock.unlock();
		}
	}

}
