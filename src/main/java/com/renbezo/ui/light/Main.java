package com.renbezo.ui.light;

import com.renbezo.entities.Application;
import com.renbezo.entities.Network;
import com.renbezo.entities.RemoteListener;
import com.renbezo.net.Acceptor;
import com.renbezo.net.AcceptorUdp;
import com.renbezo.net.DiscoveryHome;
import com.renbezo.net.EchoManager;
import com.renbezo.net.ServerProxy;
import com.renbezo.net.SessionManager;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Main starts the light UI: it reads the properties, creates the network parts in the order they
 * depend on each other and opens MainFrame2 on the event thread.
 * A system property named after a PropertyKey (for example -DSERVER_IP=localhost) sets that key.
 */
public class Main {

	public static void main(String[] args) {
		Application.readProperties();
		for (Application.PropertyKey key : Application.PropertyKey.values()) {
			// Applied after readProperties, so a system property overrides the stored value.
			if (System.getProperty(key.toString()) != null) key.set(System.getProperty(key.toString()));
		}

		Network.setServer(ServerProxy.instance());
		Network.init();
		SessionManager sessionManager = SessionManager.instance();
		sessionManager.setListener(RemoteListener.instance());
		Network.setRemote(sessionManager);
		try {
			// A failed start of home discovery is logged and start-up goes on without it.
			new DiscoveryHome().setListener(RemoteListener.instance());
		} catch (IOException e) {
			Application.logger().log(Level.SEVERE, "error starting home discovery", e);
		}
		// Called only for their side effects; the instances are not kept.
		AcceptorUdp.instance();
		Acceptor.instance();
		EchoManager.instance().setListener(RemoteListener.instance());

		// Swing components are created on the event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new MainFrame2();
			}
		});
	}
}
