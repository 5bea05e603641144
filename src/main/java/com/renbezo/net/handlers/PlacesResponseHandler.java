/*
 * Forwards a received places reply to the session manager's listener, tagged with the peer uuid
 * from the session. It works only on an existing control session; a reply arriving on a newly
 * accepted channel throws UnsupportedOperationException.
 */
package com.renbezo.net.handlers;

import com.renbezo.messages.IMessage;
import com.renbezo.messages.PlacesResponse;
import com.renbezo.net.IControlSession;
import com.renbezo.net.ISessionManager;
import com.renbezo.net.ISessionManager.IHandler;

import java.nio.channels.SocketChannel;

public class PlacesResponseHandler implements IHandler {
	private final ISessionManager sm;

	public PlacesResponseHandler(ISessionManager sessionManager) {
		this.sm = sessionManager;
	}

	@Override
	public void handle(IControlSession session, IMessage message) {
		PlacesResponse msg = (PlacesResponse) message;
		
		sm.getListener().placesReceived(
			session.getPeerUuid(), 
			msg.status,
			msg.reason,
			msg.requestPath,
			msg.places,
			msg.folders,
			msg.files,
			msg.sizes,
			msg.times,
			msg.lastUpdate);
	}
	
	@Override
	public void handleAccept(SocketChannel channel, IMessage message) {
		throw new UnsupportedOperationException();
	}
}
