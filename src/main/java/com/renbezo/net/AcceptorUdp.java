/*
 * Opens the UDP-based accept channel from the udp package after copying application properties
 * into UdpSelectorProvider's static settings, then hands accepted channels to SessionManager the
 * same way the TCP acceptor does. The local port is picked at random in 50000–50999, with the
 * configured UDP port used after ten bind failures. A UDP_PORT of 0 disables it.
 */
package com.renbezo.net;

import com.renbezo.entities.Application;
import com.renbezo.udp.UdpSelectorProvider;
import com.renbezo.udp.UdpServerSocketChannel;

import java.io.IOException;
import java.net.BindException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.logging.Level;

public class AcceptorUdp implements Runnable {
	private static AcceptorUdp instance;
	private ServerSocketChannel acceptChannel;
	private boolean terminate;

	public static AcceptorUdp instance() {
		if (instance == null) {
			try {
				instance = new AcceptorUdp();
			} catch (IOException e) {
				Application.logger().log(Level.SEVERE, "error creating acceptor", e);
			}
		}
		return instance;
	}

	private AcceptorUdp() throws IOException {

		// Returning here leaves acceptChannel null and starts no thread, yet instance() still
		// stores and returns this object.
		if (Application.PropertyKey.UDP_PORT.getInt() == 0)
			return; // udp disabled

		UdpSelectorProvider.logger = Application.logger();
		UdpSelectorProvider.clientUuid = Application.PropertyKey.UUID.get();
		UdpSelectorProvider.serverIp = Application.PropertyKey.SERVER_IP.get();
		UdpSelectorProvider.serverPort = Application.PropertyKey.SERVER_UDP_PORT.getInt();
		UdpSelectorProvider.uploadLimit = Application.PropertyKey.UDP_UPLOAD_LIMIT.getInt();
		// Copies later changes of the upload limit property into the provider while the program
		// runs.
		Application.PropertyKey.UDP_UPLOAD_LIMIT.setObserver(new Observer() {
			public void update(Observable o, Object key) {
				UdpSelectorProvider.uploadLimit = Application.PropertyKey.UDP_UPLOAD_LIMIT.getInt();
			}
		});

		// try 10 times to get a free port
		Random rand = new Random();
		for (int i = 0; i < 10; i++) {
			try {
				// nextInt(1000) gives 0–999, so the port falls in 50000–50999; only a
				// BindException leads to another try, and any other IOException leaves the
				// constructor.
				UdpSelectorProvider.defaultLocalPort = 50000 + rand.nextInt(1000);
				acceptChannel = UdpServerSocketChannel.open(UdpSelectorProvider.defaultLocalPort);
				break;
			} catch (BindException x) {
				// just try again
			}
		}

		// couldn't find a port out there
		// so just bind to user configured port
		if (acceptChannel == null) {
			// A failure here is not caught, so the IOException reaches instance(), which logs it
			// and returns null.
			UdpSelectorProvider.defaultLocalPort = Application.PropertyKey.UDP_PORT.getInt();
			acceptChannel = UdpServerSocketChannel.open(UdpSelectorProvider.defaultLocalPort);
		}

		Application.executor().execute(this);
		Application.logger().info("Listening on udp port " + UdpSelectorProvider.defaultLocalPort);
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
	 * Also closes the provider returned by getUdpSelectorProvider; errors from either close are
	 * ignored.
	 */
	public void close() {
		terminate = true;
		if (acceptChannel != null) {
			try {
				acceptChannel.close();
			} catch (Exception x) {
			}
			try {
				UdpSelectorProvider.getUdpSelectorProvider().close();
			} catch (Exception x) {
			}
			acceptChannel = null;
		}
	}
}
