/*
 * Runs a real sender and receiver copy session over a loopback TCP socket and checks what the
 * receiving folder holds afterwards. The copy helper writes the file "f" into a from folder and a
 * to folder. It starts CopySendSession on its own thread and takes one message off the socket. It
 * then runs CopyRecvSession on the test thread and joins the sender.
 */
package com.renbezo.p2p;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.renbezo.messages.Messages;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopySessionTest {
	@TempDir
	File dir;

	/** Copies source over a destination file that holds existing, and returns what it then holds. */
	private byte[] copy(byte[] source, byte[] existing) throws Exception {
		File from = new File(dir, "from");
		File to = new File(dir, "to");
		from.mkdirs();
		to.mkdirs();
		Files.write(new File(from, "f").toPath(), source);
		Files.write(new File(to, "f").toPath(), existing);
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		     SocketChannel sender = SocketChannel.open(server.getLocalAddress());
		     SocketChannel receiver = server.accept()) {
			Thread send = new Thread(new CopySendSession(from, sender, "u"));
			send.start();
			// CopyRecvSession is started only after this one message is consumed, so its own reads
			// begin past it.
			Messages.readMessage(receiver); // the copy response
			new CopyRecvSession(to, receiver).run();
			send.join(10000);
		}
		return Files.readAllBytes(new File(to, "f").toPath());
	}

	@Test
	void resumeOverALongerOrPartlyMatchingFile() throws Exception {
		byte[] source = new byte[10 * 1000 * 1000 + 200];
		new Random(1).nextBytes(source);
		byte[] small = Arrays.copyOf(source, 100);
		// A 100-byte source over 200 existing bytes: the result must be cut back to exactly the
		// 100 source bytes.
		assertArrayEquals(small, copy(small, new byte[200]));
		byte[] existing = Arrays.copyOf(source, 10 * 1000 * 1000 + 100);
		// The existing file is the source's first 10,000,100 of 10,000,200 bytes with index
		// 10,000,000 altered, so it matches up to there, differs in one byte and lacks the last
		// 100.
		existing[10 * 1000 * 1000]++;
		assertArrayEquals(source, copy(source, existing));
	}
}
