/*
 * Handles copy requests from peers. Over an existing control session, a request from another
 * computer starts a copy session without a channel. On a new connection, the sender is admitted by
 * ticket or by peer lookup and then checked for permission or approval. A given shortcut is
 * resolved, and the channel is handed to a new copy session. Each refusal writes a CopyResponse
 * holding a status ordinal and closes the channel.
 */
package com.renbezo.net.handlers;

import com.valrador.common.Utils;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.Network;
import com.renbezo.messages.CopyRequest;
import com.renbezo.messages.CopyResponse;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.net.IControlSession;
import com.renbezo.net.ISessionManager;
import com.renbezo.server.ShortcutGetR;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class CopyRequestHandler implements ISessionManager.IHandler {

    private final ISessionManager sm;

    public CopyRequestHandler(ISessionManager sessionManager) {

        this.sm = sessionManager;

    }

    @Override
    public void handle(IControlSession session, IMessage message) {
        CopyRequest msg = (CopyRequest) message;
        if (!msg.uuid.equals(Network.getThisComputer().getUuid())) // our own request sent back tells the copy ended
            sm.createCopySession(null, msg, session.getPeerComputer());
    }

    @Override
    public void handleAccept(SocketChannel channel, IMessage message) {
        CopyRequest msg = (CopyRequest) message;

        IComputer computer;

        // A request that carries a ticket creates a new computer entry from the announced
        // identity, instead of looking up the peer by IP.
        if (!Utils.isEmpty(msg.ticket)) {
            computer = sm.createNewComputer(channel, msg.uuid, msg.myUserName, msg.myComputerName, msg.mySignature);
        }
        else {
            computer = sm.getComputerForPeer(
                    sm.getRemoteIp(channel),
                    msg.uuid,
                    msg.myUserName,
                    msg.mySignature,
                    msg.myComputerName,
                    1,
                    true
                    );
        }

        // No computer means the peer is refused; the reply is written, try-with-resources closes
        // the channel, and write errors are ignored.
        if (computer == null) {

            CopyResponse response = new CopyResponse();
            response.status = Messages.Status.PERMISSION_DENIED_WRITE.ordinal();
            response.reason = "Permission denied";

            try (channel) {
                Messages.writeMessage(channel, response);
            }
            catch (IOException e) {
            }

            return;
        }

        // untrusted peer without ticket or write permission needs the copy to be approved first
        if (Utils.isEmpty(msg.ticket) &&
                !computer.isHomeComputer() &&
                !computer.isThisComputer() &&
                !computer.isThisUser() &&
                !computer.hasWritePermission() &&
                !sm.getListener().isCopyApproved(msg.id, msg.fromUuid)) {

            // The sender is told to wait with PAUSED_APPROVE and the channel is closed. The
            // listener then gets the request's id, user, UUIDs, paths and file name, with print
            // set when msg.print is 1.
            CopyResponse response = new CopyResponse();
            response.status = Messages.Status.PAUSED_APPROVE.ordinal();
            response.reason = "Waiting for approve";

            try (channel) {
                Messages.writeMessage(channel, response);
            }
            catch (IOException e) {
            }

            // UI notification...
            sm.getListener().fileAckReceived(
                    msg.id,
                    msg.myUserName,
                    msg.fromUuid,
                    msg.toUuid,
                    "",
                    "",
                    msg.fromPath,
                    msg.toPath,
                    "",
                    msg.fileName,
                    -1,
                    0L,
                    -1L,
                    response.reason,
                    true,
                    false,
                    msg.print == 1);
            return;

        }

        // The shortcut is resolved on the server as this computer and user. Its path and file name
        // replace fromPath and fileName in the request before the session starts.
        if (!Utils.isEmpty(msg.shortcut)) {

            ShortcutGetR.ShortcutGetResult result = new ShortcutGetR().execute(
                    Network.getThisComputer().getUuid(),
                    Network.getThisComputer().getUserName(),
                    msg.shortcut
                    );

            // A failed lookup is answered with UNEXPECTED_ERROR and the server's message.
            if (!result.success()) {

                CopyResponse response = new CopyResponse();
                response.status = Messages.Status.UNEXPECTED_ERROR.ordinal();
                response.reason = result.getMessage();

                try (channel) {
                    Messages.writeMessage(channel, response);
                }
                catch (IOException e) {
                }

                return;
            }

            msg.fromPath = result.getPath();
            msg.fileName = result.filename;

        }

        // The channel is left open here because the copy session takes it over.
        sm.createCopySession(channel, msg, computer);

    }

}
