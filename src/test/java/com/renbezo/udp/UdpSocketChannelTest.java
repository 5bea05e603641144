/*
 * Exercises UdpSelectorProvider end to end on fixed loopback ports, a separate pair for each test.
 * A client channel connects to the server provider, and getAccepted gives the server-side channel.
 * 100 KiB of seeded random data goes through in write and read loops that run while bytes remain.
 * The second test opens ten connections and expects the eleventh to fail.
 */
package com.renbezo.udp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.Test;

class UdpSocketChannelTest {

	@Test
	void encryptedChannelTakesBuffersOver64K() throws Exception {
		UdpSelectorProvider server = UdpSelectorProvider.getUdpSelectorProvider(4301);
		SocketChannel client = UdpSelectorProvider.getUdpSelectorProvider(4302).openSocketChannel();
		client.connect(new UdpSocketAddress("127.0.0.1", 4301));
		SocketChannel accepted = server.getAccepted();
		byte[] data = new byte[100 * 1024];
		new Random(1).nextBytes(data);
		ByteBuffer in = ByteBuffer.allocate(data.length);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			ByteBuffer out = ByteBuffer.wrap(data);
			while (out.hasRemaining())
				client.write(out);
			while (in.hasRemaining())
				accepted.read(in);
		});
		assertArrayEquals(data, in.array());
		client.close();
		accepted.close();
	}

	@Test
	void connectBeyondTheAcceptQueueFails() throws Exception {
		UdpSelectorProvider.getUdpSelectorProvider(4303);
		UdpSelectorProvider client = UdpSelectorProvider.getUdpSelectorProvider(4304);
		// The server side never takes these ten through getAccepted, so they stay pending and the
		// eleventh connect must throw IOException.
		for (int i = 0; i < 10; i++)
			client.openSocketChannel().connect(new UdpSocketAddress("127.0.0.1", 4303));
		SocketChannel eleventh = client.openSocketChannel();
		assertThrows(IOException.class, () -> eleventh.connect(new UdpSocketAddress("127.0.0.1", 4303)));
	}
}
