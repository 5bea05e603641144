/*
 * Drives TcpChannelHandler directly with packets that make a real trip through one loopback
 * DatagramChannel bound to itself. received sends a message to that channel's own address and
 * reads it back, so the packet holds whatever the receive path fills in. accepted brings a handler
 * to the connected side by answering a Connect, and data builds one-byte Data messages whose byte
 * equals their sequence number.
 */
package com.renbezo.udp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrador.common.Base64;
import com.valrador.common.Ciphers;
import com.renbezo.udp.messages.Connect;
import com.renbezo.udp.messages.ConnectAck;
import com.renbezo.udp.messages.Data;
import com.renbezo.udp.messages.IMessage;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TcpChannelHandlerTest {
	private final DatagramChannel loop;

	TcpChannelHandlerTest() throws IOException {
		loop = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	/** The message as the receive loop hands it over, after a trip through the loopback. */
	private UdpDatagramPacket received(IMessage message) throws IOException {
		UdpDatagramPacket packet = new UdpDatagramPacket();
		packet.setAddress(loop.getLocalAddress()).setMessage(message);
		packet.send(loop);
		packet.receive(loop);
		return packet;
	}

	private TcpChannelHandler accepted(int id) throws IOException {
		// The callback gets each packet the handler sends, as the first test shows with its
		// Connect; an empty one drops them, so these tests feed input by hand.
		TcpChannelHandler handler = new TcpChannelHandler(id, packet -> {});
		// The three nulls leave out the group prime, generator and public key that the
		// key-exchange test passes in these places.
		handler.sendConnectAck(new Connect(id, 100, 2, null, null, null), loop.getLocalAddress());
		handler.setSoTimeout(1000);
		return handler;
	}

	private UdpDatagramPacket data(int id, int sequence) throws IOException {
		return received(new Data(id, sequence, ByteBuffer.wrap(new byte[] { (byte) sequence })));
	}

	@Test
	void connectAckHandledWhileTheConnectIsSent() throws Exception {
		// A one-element array lets the callback reach the handler being built, since a lambda only
		// captures effectively final locals.
		TcpChannelHandler[] handler = new TcpChannelHandler[1];
		handler[0] = new TcpChannelHandler(1, packet -> {
			// The ConnectAck is handled from inside the send callback, before sendConnect returns,
			// and waitForConnect must still end with the handler connected.
			if (packet.getMessage() instanceof Connect)
				handler[0].handlePacket(received(new ConnectAck(1, 100, 2, null)));
		});
		handler[0].sendConnect(loop.getLocalAddress());
		handler[0].waitForConnect();
		assertTrue(handler[0].isConnected());
		handler[0].close(false);
	}

	@Test
	void peerGroupMustBeThisProgramsPrimeOrAPrime() throws Exception {
		Ciphers.KeyExchange peer = new Ciphers.KeyExchange();
		String pk = Base64.encodeToString(peer.genPublicKey(), 0);
		TcpChannelHandler handler = new TcpChannelHandler(3, packet -> {});
		// p + 1 of a 2048-bit prime is even, so it is neither this program's prime nor a prime,
		// and the handler must refuse with exactly this message.
		IOException e = assertThrows(IOException.class, () -> handler.sendConnectAck(
				new Connect(3, 100, 2, peer.p.add(BigInteger.ONE).toString(), "5", pk), loop.getLocalAddress()));
		assertEquals("Illegal key exchange parameters", e.getMessage());
		// The unchanged p of a default KeyExchange, with generator "5", is accepted.
		handler.sendConnectAck(new Connect(3, 100, 2, peer.p.toString(), "5", pk), loop.getLocalAddress());
		assertTrue(handler.isConnected());
		handler.close(false);
	}

	@Test
	void readsWhatCameAndPassesRepeatedOutOfOrderPackets() throws Exception {
		TcpChannelHandler handler = accepted(2);
		// Sequences 2, 2, 1, 4, 3 bring a duplicate and two reorderings; the bytes must come out
		// once each, as 1 to 4.
		for (int sequence : new int[] { 2, 2, 1, 4, 3 })
			handler.handlePacket(data(2, sequence));
		ByteBuffer in = ByteBuffer.allocate(100);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			// The loop lets the four bytes arrive over several waitForData calls.
			while (in.position() < 4)
				handler.waitForData(in);
			// Sequence 5 comes after the earlier data was read, and waitForData must report
			// exactly its one byte.
			handler.handlePacket(data(2, 5));
			assertEquals(1, handler.waitForData(in));
		});
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOf(in.array(), in.position()));
		handler.close(false);
	}
}
