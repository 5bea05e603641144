/*
 * Resumes a copy by its id for a known peer. Both paths look up the peer from its IP and its
 * announced UUID, user name and signature. The lookup passes an empty computer name, port 0 and
 * false, and copyResume runs only when a computer is found. On a new connection the sender also
 * gets a CopyResponse, either OK or PERMISSION_DENIED_WRITE, and the channel is closed afterwards.
 */
package com.renbezo.net.handlers;

import com.renbezo.entities.IComputer;
import com.renbezo.messages.CopyResponse;
import com.renbezo.messages.CopyResume;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.net.IControlSession;
import com.renbezo.net.ISessionManager;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class CopyResumeHandler implements ISessionManager.IHandler {

    private final ISessionManager sm;

    public CopyResumeHandler(ISessionManager sessionManager) {

        this.sm = sessionManager;

    }

    @Override
    public void handle(IControlSession session, IMessage message) {
        CopyResume msg = (CopyResume) message;
        // Over an existing session an unknown peer is ignored, and no reply is sent.
        IComputer computer = sm.getComputerForPeer(session.getRemoteIp(), msg.myuuid, msg.myUserName, msg.mySignature, "", 0, false);
        if (computer != null)
            sm.getListener().copyResume(msg.copyId, computer);
    }

    @Override
    public void handleAccept(SocketChannel channel, IMessage message) {
        CopyResume msg = (CopyResume) message;
        try {
            IComputer computer = sm.getComputerForPeer(
                    sm.getRemoteIp(channel),
                    msg.myuuid,
                    msg.myUserName,
                    msg.mySignature,
                    "",
                    0,
                    false
                    );

            if (computer != null) {
                // The resume is triggered before the OK reply is written, so a failed write does
                // not stop it.
                sm.getListener().copyResume(msg.copyId, computer);
                CopyResponse response = new CopyResponse();
                response.status = Messages.Status.OK.ordinal();
                try {
                    Messages.writeMessage(channel, response);
                }
                catch (IOException e) {
                    // ignore
                }
            }
            else {
                CopyResponse response = new CopyResponse();
                response.status = Messages.Status.PERMISSION_DENIED_WRITE.ordinal();
                response.reason = "Permission denied";
                try {
                    Messages.writeMessage(channel, response);
                }
                catch (IOException e) {
                    // ignore
                }
            }

        }

        finally {

            // The finally block closes the channel whether or not the reply could be written.
            try {
                channel.close();
            }
            catch (IOException e) {
                // ignore
            }

        }
    }

}
