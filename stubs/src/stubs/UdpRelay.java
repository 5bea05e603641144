/*
 * Stand-in for the RenbeZo UDP relay server, which cannot be had, for local runs and tests. It
 * answers ClientEcho with ServerEcho, ClientFind with a ClientHole to both peers (always naming
 * itself as proxy), and forwards Proxy datagrams with the header rewritten to the sender. State
 * (users, computers, challenges) lives in CentralServer.
 */
package stubs;

import com.renbezo.udp.UdpDatagramPacket;
import com.renbezo.udp.messages.ClientEcho;
import com.renbezo.udp.messages.ClientFind;
import com.renbezo.udp.messages.ClientHole;
import com.renbezo.udp.messages.IMessage;
import com.renbezo.udp.messages.Proxy;
import com.renbezo.udp.messages.ServerEcho;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

class UdpRelay implements Runnable {

	/** Protocol put in the holes the relay sends; the client ignores it. */
	static final int PROTOCOL = 3;

	private final CentralServer server;
	private final DatagramChannel channel;
	private final InetSocketAddress self;
	private final Thread thread;

	UdpRelay(CentralServer server, int port) throws IOException {
		this.server = server;
		channel = DatagramChannel.open(StandardProtocolFamily.INET);
		channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		self = (InetSocketAddress)channel.getLocalAddress();
		thread = new Thread(this, "udp-relay-stub");
		thread.start();
	}

	void close() {
		try { channel.close(); } catch (IOException ignore) {}
	}

	void join() throws InterruptedException {
		thread.join();
	}

	@Override
	public void run() {
		UdpDatagramPacket packet = new UdpDatagramPacket();
		while (channel.isOpen()) {
			try {
				// With myProxy set, a Proxy datagram stays undecoded behind its header: the packet
				// address is the destination named in the header and the proxy is the sender.
				packet.receive(channel, true);
				IMessage message = packet.getMessage();
				if (message instanceof Proxy) {
					packet.rewriteProxy().send(channel);
				} else if (message instanceof ClientEcho) {
					InetSocketAddress from = (InetSocketAddress)packet.getSocketAddress();
					ServerEcho echo = server.echo((ClientEcho)message, from);
					if (echo != null) send(echo, from);
				} else if (message instanceof ClientFind) {
					find((ClientFind)message, (InetSocketAddress)packet.getSocketAddress());
				}
			} catch (ClosedChannelException e) {
				break;
			} catch (Exception e) {
				CentralServer.log("udp: " + e);
			}
		}
	}

	/**
	 * Tells each side the other's observed address. Silent when the target never echoed, so the
	 * client's lookup times out as it would with the real relay.
	 */
	private void find(ClientFind find, InetSocketAddress from) throws IOException {
		InetSocketAddress target = server.find(find);
		CentralServer.log("find " + find.uuid + " -> " + find.findUuid + " from " + from + ": " + (target == null ? "unknown" : target));
		if (target == null) return;
		send(hole(find, target), from);
		send(hole(find, from), target);
	}

	private ClientHole hole(ClientFind find, InetSocketAddress peer) {
		return new ClientHole(find.uuid, find.findUuid, peer.getAddress().getHostAddress(), peer.getPort(), PROTOCOL,
				self.getAddress().getHostAddress(), self.getPort());
	}

	private void send(IMessage message, InetSocketAddress to) throws IOException {
		new UdpDatagramPacket().setAddress(to).setMessage(message).send(channel);
	}
}
