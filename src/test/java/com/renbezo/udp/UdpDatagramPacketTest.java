package com.renbezo.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renbezo.udp.messages.Close;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.junit.jupiter.api.Test;

class UdpDatagramPacketTest {

	@Test
	void rewrittenProxyHeaderKeepsThePacketLength() throws Exception {
		DatagramChannel channel = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		UdpSocketAddress peer = new UdpSocketAddress("127.0.0.1", 9);
		peer.setProxy((InetSocketAddress) channel.getLocalAddress());
		UdpDatagramPacket packet = new UdpDatagramPacket();
		ByteBuffer received = ByteBuffer.allocate(UdpDatagramPacket.MTU_MAX_LENGTH);
		packet.setAddress(peer).setMessage(new Close(1));
		packet.send(channel);
		channel.receive(received);
		int length = received.position();
		// Resets position so the second length is measured from zero.
		received.clear();
		packet.setMessage(new Close(1)).rewriteProxy().send(channel);
		channel.receive(received);
		assertEquals(length, received.position());
		channel.close();
	}
}
