/*
 * Accepts a rsync request only on a newly accepted channel; on an existing session it throws. The
 * peer is resolved through the session manager and must be allowed to write. Otherwise a refusal
 * is written and the channel is closed. If allowed, a CONTINUE reply is written, the channel is
 * handed to an rsync session, and the listener is told the backup was acknowledged.
 */
package com.renbezo.net.handlers;

import com.renbezo.entities.Application;
import com.renbezo.entities.IComputer;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.messages.Messages.Status;
import com.renbezo.messages.RsyncRequest;
import com.renbezo.messages.RsyncResponse;
import com.renbezo.net.IControlSession;
import com.renbezo.net.ISessionManager;
import com.renbezo.net.ISessionManager.IHandler;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class RsyncRequestHandler implements IHandler {
	private final ISessionManager sm;

	public RsyncRequestHandler(ISessionManager sessionManager) {
		this.sm = sessionManager;
	}

	@Override
	public void handle(IControlSession session, IMessage message) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void handleAccept(SocketChannel channel, IMessage message) {
		RsyncRequest msg = (RsyncRequest) message;
		final IComputer computer = sm.getComputerForPeer(sm.getRemoteIp(channel), msg.uuid, msg.username, msg.signature, msg.computerName, 1, true);
		if (computer == null) {
			RsyncResponse response = new RsyncResponse();
			response.status = Status.PERMISSION_DENIED_WRITE.ordinal();
			response.reason = "Permission denied";
			// Try-with-resources on the existing channel closes it after the denial, even if the
			// write fails.
			try (channel) { 
				Messages.writeMessage(channel, response); 
			} catch (IOException e) {}
			return;			
		}

		// The home computer, this computer and the same user skip the check. Other peers need
		// write permission or a listener approval for this copy id and uuid. Without either, they
		// get PAUSED_APPROVE, the channel is closed, and the listener records the pause.
		if (!computer.isHomeComputer() && !computer.isThisComputer() && !computer.isThisUser()) {
			if (!computer.hasWritePermission()) {
				if (!sm.getListener().isCopyApproved(msg.id, msg.uuid)) {
					RsyncResponse response = new RsyncResponse();
					response.status = Status.PAUSED_APPROVE.ordinal();
					response.reason = "Waiting for approve";
					try (channel) { 
						Messages.writeMessage(channel, response); 
					} catch (IOException e) {}
					sm.getListener().backupAckReceived(msg.id, msg.placeName, computer, response.reason, false, true);
					return;
				}
			}
		}
				
		// CONTINUE is written before the rsync session is created, so the peer starts the transfer
		// on the same channel. If the write throws, no session is created and the listener is not
		// notified.
		RsyncResponse response = new RsyncResponse();
		response.status = Status.CONTINUE.ordinal();
		try {
			Messages.writeMessage(channel, response);
			sm.createRsyncSession(channel, msg);
			sm.getListener().backupAckReceived(msg.id, msg.placeName, computer, null, false, false);
		} catch (IOException e) { Application.logger().throwing("RsyncRequestHandler", "handleAccept", e); }		
	}
}
