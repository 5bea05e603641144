/*
 * Handles an echo request that arrives as the first message on a new connection: the sender is
 * passed to the peer lookup and the connection is closed.
 */
package com.renbezo.net.handlers;

import com.renbezo.messages.EchoRequest;
import com.renbezo.messages.IMessage;
import com.renbezo.net.IControlSession;
import com.renbezo.net.ISessionManager;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class EchoRequestHandler implements ISessionManager.IHandler {

    private final ISessionManager sm;

    public EchoRequestHandler(ISessionManager sessionManager) {

        this.sm = sessionManager;

    }

    @Override
    public void handle(IControlSession session, IMessage message) {
        // Echo requests are handled only on accept; over an existing session they throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleAccept(SocketChannel channel, IMessage message) {

        EchoRequest msg = (EchoRequest) message;

        // The lookup is called only for its effect, with the sender's announced identity and
        // listening port, and the returned computer is discarded.
        sm.getComputerForPeer(
                sm.getRemoteIp(channel),
                msg.uuid,
                msg.userName,
                msg.mySignature,
                msg.computerName,
                msg.listeningPort,
                true
                );

        try {
            // No reply is written; the connection ends right after the lookup.
            channel.close();
        }
        catch (IOException e) {
            // ignore
        }

    }

}
