/*
 * Passes a received ticket reply, with its status, reason, ticket id and paths, to the listener
 * along with the session's peer computer. It is valid only on an existing control session;
 * handleAccept throws UnsupportedOperationException.
 */
package com.renbezo.net.handlers;

import com.renbezo.messages.IMessage;
import com.renbezo.messages.TicketResponse;
import com.renbezo.net.IControlSession;
import com.renbezo.net.ISessionManager;
import com.renbezo.net.ISessionManager.IHandler;

import java.nio.channels.SocketChannel;

public class TicketResponseHandler implements IHandler {
	private final ISessionManager sm;

	public TicketResponseHandler(ISessionManager sessionManager) {
		this.sm = sessionManager;
	}

	@Override
	public void handle(IControlSession session, IMessage message) {
		TicketResponse msg = (TicketResponse) message;
		sm.getListener().ticketReceived(
				session.getPeerComputer(),
				msg.status, 
				msg.reason, 
				msg.ticket, 
				msg.paths);
	}

	@Override
	public void handleAccept(SocketChannel channel, IMessage message) {
		throw new UnsupportedOperationException();
	}
}
