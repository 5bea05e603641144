/*
 * Announces this computer on the local network and gathers announcements from other computers, on
 * its own thread. Each period it sends a Discovery message with this computer's identity and a
 * salted digest of the home password to the subnet broadcast address, then reads everything
 * waiting on the non-blocking receive socket. Each Discovery whose digest matches the password
 * combined with its own salt goes to the listener through homeEcho, and refreshHome is called when
 * nothing is left to read. The local address is checked again at most once a minute.
 */
package com.renbezo.net;

import com.valrador.common.Utils;
import com.renbezo.entities.Application;
import com.renbezo.entities.IRemoteListener;
import com.renbezo.entities.Network;
import com.renbezo.messages.Discovery;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.udp.UdpSelectorProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.SecureRandom;
import java.util.Random;
import java.util.logging.Level;

public class DiscoveryHome implements Runnable {

	private IRemoteListener listener;
	/**
	 * Port used both as the destination of broadcasts and for the receiving socket's bind.
	 */
	private int broadcastPort = Application.PropertyKey.HOME_BROADCAST_PORT.getInt();
	/**
	 * Milliseconds slept before each cycle, so the first announcement goes out one period after
	 * start.
	 */
	private long broadcastPeriod = Application.PropertyKey.HOME_ECHO_PERIOD.getInt();
	private long nextHostAddressCheck;
	private InetAddress currentHostAddress;
	private SocketAddress currentSocketBroadcastAddress;
	private DatagramChannel broadcastChannel;
	private DatagramChannel broadcastRecvChannel;
	private ByteBuffer recvBuffer;
	private ByteBuffer broadcastBuffer;
	private Discovery discovery = new Discovery();
	private Random random = new SecureRandom();

	volatile boolean terminate = false;

	private final int BUFFER_SIZE = 1000;

	public DiscoveryHome() throws IOException {

		broadcastBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		recvBuffer = ByteBuffer.allocate(BUFFER_SIZE);

		broadcastChannel = DatagramChannel.open();
		broadcastChannel.configureBlocking(false);
		broadcastChannel.socket().setBroadcast(true);

		broadcastRecvChannel = DatagramChannel.open();
		broadcastRecvChannel.configureBlocking(false);
		// Address reuse lets other sockets on the same host bind the same broadcast port.
		broadcastRecvChannel.socket().setReuseAddress(true);
		broadcastRecvChannel.socket().bind(new InetSocketAddress(broadcastPort));

		new Thread(this).start();
	}

	public void setListener(IRemoteListener listener) {
		this.listener = listener;
	}

	public void run() {

		while (!terminate) {
			try {
				Thread.sleep(broadcastPeriod);
				refreshHostAddress();

				discovery.uuid = Network.getThisComputer().getUuid();
				discovery.computerName = Network.getThisComputer().getName();
				discovery.userName = Network.getThisComputer().getUserName();
				discovery.listeningPort = Network.getThisComputer().getListeningPort();
				// A new salt each cycle makes the digest differ between announcements, while peers
				// can still compute it again from the shared password.
				discovery.salt = random.nextLong();
				discovery.digest = Utils.makeDigest(Application.PropertyKey.HOME_PASSWORD.get() + discovery.salt);

				broadcastBuffer.clear();
				discovery.encode(broadcastBuffer);
				broadcastBuffer.flip();
				// On a non-blocking channel send may transfer nothing, so it repeats until the
				// datagram goes out.
				while (broadcastBuffer.hasRemaining()) {
					broadcastChannel.send(broadcastBuffer, currentSocketBroadcastAddress);
				}

				// check to see if anybody responds
				while (true) {
					recvBuffer.clear();
					// Non-blocking, so receive returns null at once when no datagram is waiting,
					// which ends the read loop.
					SocketAddress sa = broadcastRecvChannel.receive(recvBuffer);
					if (sa != null) {
						IMessage msg = Messages.getMessage(recvBuffer);
						if (msg != null && msg instanceof Discovery) {
							Discovery dmsg = (Discovery) msg;
							long digest = Utils.makeDigest(Application.PropertyKey.HOME_PASSWORD.get() + dmsg.salt);
							// A message with a wrong digest is dropped without notice, and the
							// loop goes on reading.
							boolean goodSignature = dmsg.digest == digest;
							if (goodSignature && listener != null) {
								listener.homeEcho(dmsg.uuid, dmsg.computerName, dmsg.userName,
										((InetSocketAddress) sa).getAddress().getHostAddress(), dmsg.listeningPort);
							}
							continue;
						}
					}

					// nothing more received, or an unrecognized message
					if (listener != null) {
						listener.refreshHome();
					}
					break;
				}
			} catch (Throwable t) {
				Application.logger().log(Level.WARNING, "exception", t);
				// After a failure the last message is encoded again; the buffer is cleared once
				// more before the next send.
				broadcastBuffer.clear();
				discovery.encode(broadcastBuffer);
			}
		}
	}

	protected void refreshHostAddress() throws UnknownHostException {

		// Skips the lookup until 60 seconds have passed since the previous one, unless no address
		// is known yet.
		if (currentHostAddress != null && System.currentTimeMillis() < nextHostAddressCheck) {
			return;
		}

		nextHostAddressCheck = System.currentTimeMillis() + 60000;

		InetAddress hostAddr = Utils.getInternalInetAddress(currentHostAddress);

		InetAddress broadcastAddress = hostAddr;
		if (!hostAddr.isLoopbackAddress()) {
			byte[] addr = hostAddr.getAddress();
			addr[3] = (byte) 0xff;
			broadcastAddress = InetAddress.getByAddress(addr);
		}

		// see if host address changed
		if (!hostAddr.equals(currentHostAddress)) {
			Application.logger()
					.info(String.format("changing host address from %s to %s", currentHostAddress, hostAddr));
			currentHostAddress = hostAddr;
			currentSocketBroadcastAddress = new InetSocketAddress(broadcastAddress, broadcastPort);
			Network.getThisComputer().setInternalIp(hostAddr.getHostAddress());
			// also set the host address in UdpSelectorProvider
			UdpSelectorProvider.localIp = hostAddr.getHostAddress();
		}
	}

	public void setTerminate(boolean value) {
		terminate = value;
	}
}
