/*
 * Runs a peer search for this computer and adds each found peer with a positive port to the
 * friends list, unless its uuid is already known as a home or friend computer. Progress and errors
 * are reported through the main window's status message.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.IComputer;
import com.renbezo.entities.Network;
import com.renbezo.server.FindR;

public class AutoDiscovery implements Runnable {
	private final String uuid, username;
	private final IMain main;
	
	public AutoDiscovery(IMain main) {
		this.main = main;
		uuid = Network.getThisComputer().getUuid();
		username = Network.getThisComputer().getUserName();
	}
	@Override public void run()
	{
		main.setMessageStatus("finding peers...");
		FindR.FindResult findResult = new FindR().execute(uuid,username,
				new FindR.PeerFilter () {
					@Override public boolean match(FindR.Peer peer) {
						return peer.port > 0;
					}
				});
		if ( !findResult.success()) {
			main.setMessageStatus("Error: "+findResult.getMessage());
			return;
		}
		for(FindR.Peer peer:findResult.peers)
		{
			IComputer c = Network.getHome().findUuid(peer.uuid);
			if (c != null) continue;
			c = Network.getFriends().findUuid(peer.uuid);
			if (c == null)
				Network.getFriends().addComputer(peer.userName, peer.computerName, peer.ip, peer.port, peer.uuid);
		}
	}
}
