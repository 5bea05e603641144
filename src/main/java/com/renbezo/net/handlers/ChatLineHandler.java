/*
 * Handles a chat line from a peer, either over an existing control session or as the first message
 * on a new connection. In both cases the line goes to the listener, tagged with the sender's UUID.
 */
package com.renbezo.net.handlers;

import com.renbezo.entities.IComputer;
import com.renbezo.messages.ChatLine;
import com.renbezo.messages.IMessage;
import com.renbezo.net.IControlSession;
import com.renbezo.net.ISessionManager;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class ChatLineHandler implements ISessionManager.IHandler {

    private final ISessionManager sm;

    public ChatLineHandler(ISessionManager sessionManager) {

        this.sm = sessionManager;

    }

    @Override
    public void handle(IControlSession session, IMessage message) {
        ChatLine msg = (ChatLine) message;
        sm.getListener().chatReceived(msg.myuuid, msg.line);
    }

    @Override
    public void handleAccept(SocketChannel channel, IMessage message) {
        ChatLine msg = (ChatLine) message;
        // Looks up the sender from its remote IP and announced identity before anything is
        // accepted.
        IComputer c = sm.getComputerForPeer(
                sm.getRemoteIp(channel),
                msg.myuuid,
                msg.myUserName,
                msg.mySignature,
                msg.myComputerName,
                1,
                true
                );
        if (c == null) { // refused peer: no session and no chat
            try {
                channel.close();
            }
            catch (IOException e) {
                // ignore
            }
            return;
        }
        // Creating the control session hands the channel over to it, so the channel is not closed
        // here.
        sm.createControlSession(channel, msg.myuuid, c);

        sm.getListener().chatReceived(msg.myuuid, msg.line);
    }

}
