/*
 * Answers a request for the paths of a ticket. On an existing session the session's peer computer
 * is checked. On a new channel a computer is created from the request's identity. Only an OK
 * answer turns that channel into a control session; any other status is written raw and the
 * channel is closed.
 */
package com.renbezo.net.handlers;

import com.renbezo.entities.IComputer;
import com.renbezo.entities.ITicket;
import com.renbezo.entities.Tickets;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.messages.Messages.Status;
import com.renbezo.messages.TicketRequest;
import com.renbezo.messages.TicketResponse;
import com.renbezo.net.IControlSession;
import com.renbezo.net.ISessionManager;
import com.renbezo.net.ISessionManager.IHandler;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class TicketRequestHandler implements IHandler {
	private final ISessionManager sm;

	public TicketRequestHandler(ISessionManager sessionManager) {
		this.sm = sessionManager;
	}

	@Override
	public void handle(IControlSession session, IMessage message) {
		TicketRequest msg = (TicketRequest) message;
		TicketResponse response = getTicket(msg, session.getPeerComputer());
		session.send(response);
	}
	
	@Override
	public void handleAccept(SocketChannel channel, IMessage message) {
		TicketRequest msg = (TicketRequest) message;
		final IComputer computer = sm.createNewComputer(channel, msg.uuid, msg.username, msg.computerName, msg.signature);
		TicketResponse response = getTicket(msg, computer);
		if (response.status == Status.OK.ordinal()) {
			IControlSession session = sm.createControlSession(channel, msg.uuid, computer);
			session.send(response);
		} else {
			try { 
				Messages.writeMessage(channel, response); 
				channel.close();
			} catch (IOException e) {}			
		}
	}
	
	/**
	 * The ticket id is echoed so the requester can match the reply. A missing ticket gives
	 * NOT_FOUND. Access is granted only when the ticket's recipient username equals the peer's
	 * user name, so a null peer is denied. Granted paths are copied into a new list.
	 */
	private TicketResponse getTicket(TicketRequest request, IComputer peerComputer) {
		TicketResponse response = new TicketResponse();
		response.ticket = request.ticket;
		
		ITicket ticket = Tickets.getInstance().get(request.ticket);
		if (ticket == null) {
			response.status = Status.NOT_FOUND.ordinal();
			response.reason = "Ticket not found";
			return response;			
		}
		if (peerComputer != null && ticket.getToUsername().equals(peerComputer.getUserName())) {
			response.status = Status.OK.ordinal();
			response.paths = new ArrayList<String>(ticket.getPaths());
			return response;			
		}
		response.status = Status.PERMISSION_DENIED_READ.ordinal();
		response.reason = "Permission denied";
		return response;
	}
}
