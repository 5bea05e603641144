/*
 * Accepts TCP connections on the configured listening port through a lazily created singleton
 * whose constructor binds the socket and starts the accept loop on the executor. Each accepted
 * channel is handed to SessionManager on its own executor task, so a slow handshake does not hold
 * up the next accept; close stops the loop.
 */
package com.renbezo.net;

import com.renbezo.entities.Application;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public class Acceptor implements Runnable {
	private static Acceptor instance;
	private ServerSocketChannel acceptChannel = ServerSocketChannel.open();
	private boolean terminate;

	public static Acceptor instance() {
		if (instance == null) {
			try {
				instance = new Acceptor();
			} catch (IOException e) {
				Application.logger().log(Level.SEVERE, "error creating acceptor", e);
			}
		}
		return instance;
	}

	/**
	 * If binding fails the channel is closed and the exception rethrown, so instance() logs it and
	 * returns null.
	 */
	private Acceptor() throws IOException {
		// Set before binding so it serves as the default receive buffer for the sockets this
		// channel accepts.
		acceptChannel.socket().setReceiveBufferSize(65535);
		try {
			acceptChannel.socket().bind(new InetSocketAddress(Application.PropertyKey.LISTENING_PORT.getInt()));
		} catch (IOException e) {
			acceptChannel.close();
			throw e;
		}
		Application.executor().execute(this);
		Application.logger().info("Listening on port " + acceptChannel.socket().getLocalPort());
	}

	public void run() {
		while (!terminate) {
			try {
				final SocketChannel channel = acceptChannel.accept();
				if (channel != null) {
					Runnable task = new Runnable() {
						public void run() {
							SessionManager.instance().accept(channel);
						}
					};
					Application.executor().execute(task);
				}
			} catch (IOException e) {
				Application.logger().log(Level.WARNING, "error accepting connection", e);
			}
		}
	}

	/**
	 * Closing the channel makes a blocked accept fail with an IOException, so the loop gets a
	 * chance to see terminate.
	 */
	public void close() {
		terminate = true;
		if (acceptChannel != null) {
			try {
				acceptChannel.close();
			} catch (Exception x) {
			}
			acceptChannel = null;
		}
	}
}
