/*
 * Serves local HTTP-style requests by sending each decoded message to a handler for its type and
 * writing a status or reply message back on the same MessageChannel. acceptHttpRequest is the
 * single entry point: it refuses non-loopback clients, picks the matching handle overload, turns
 * any thrown error into a 500 and closes the socket afterwards. The handlers call server request
 * objects for ticket creation, shortcut lookup and UUID lookup, using this computer's UUID and
 * user name. They then hand the results to the IRemoteListener, the Tickets store or Copies.
 * sendScaledHttpFile separately streams a PNG thumbnail of a file over the channel's HTTP channel.
 */
package com.renbezo.net;

import com.renbezo.entities.Copies;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.IRemoteListener;
import com.renbezo.entities.ITicket;
import com.renbezo.entities.Network;
import com.renbezo.entities.Ticket;
import com.renbezo.entities.Tickets;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Shortcut;
import com.renbezo.messages.Show;
import com.renbezo.messages.TicketRecv;
import com.renbezo.messages.TicketSend;
import com.renbezo.messages.TicketSendResponse;
import com.renbezo.server.FindUuidR;
import com.renbezo.server.ShortcutGetR;
import com.renbezo.server.TicketCreateR;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Date;

import javax.imageio.ImageIO;

public class SessionHttpHandlers {

    /**
     * Receives the callbacks the handlers make: received ticket codes, showing the UI, computer
     * lookup and remote echo.
     */
    private final IRemoteListener listener;

    public SessionHttpHandlers(SessionManager sessionManager, IRemoteListener listener) {
        this.listener = listener;
    }

    /**
     * Every path ends by closing the socket in the finally block, so each handler must finish
     * writing its reply before it returns.
     */
    public void acceptHttpRequest(MessageChannel messageChannel, SocketChannel channel,
            IMessage msg) throws IOException {

        try {

            // The loopback check runs before any dispatch, so a remote client gets only the 403
            // and no handler runs.
            if (!channel.socket().getInetAddress().isLoopbackAddress()) {
                messageChannel.write(403, "Only local connections are allowed");
            }
            else if (msg instanceof Shortcut) {
                handle(messageChannel, (Shortcut) msg);
            }
            else if (msg instanceof Show) {
                handle(messageChannel, (Show) msg);
            }
            else if (msg instanceof TicketSend) {
                handle(messageChannel, (TicketSend) msg);
            }
            else if (msg instanceof TicketRecv) {
                handle(messageChannel, (TicketRecv) msg);
            }
            else {
                messageChannel.write(400, "Bad request");
            }

        }
        catch (Throwable t) {

            // Failures from any handler reach the client as a 500 carrying the throwable's
            // message; this includes a failed ticket result rethrown by the TicketSend handler.
            messageChannel.write(500, t.getMessage());

        }
        finally {
            channel.close();
        }

    }

    private void handle(MessageChannel channel, TicketRecv request) throws IOException {

        // Passes the received ticket code to the listener, then acknowledges with 200.
        listener.recvCode(request.code);

        channel.write(200, "Ok");

    }

    private void handle(MessageChannel channel, TicketSend request) throws Throwable {

        if (!Network.getThisComputer().getUserName().equals(request.from)) {
        }

        // Creates the ticket on the server as this computer and user, whatever sender the request
        // names; recipient, text and email flag come from the request.
        TicketCreateR.TicketCreateResult result = new TicketCreateR().execute(
                Network.getThisComputer().getUuid(),
                Network.getThisComputer().getUserName(),
                request.to,
                request.text,
                request.sendEmail
                );

        if (!result.success()) {
            // Rethrowing sends control to the catch in acceptHttpRequest, which replies 500, and
            // no local ticket is stored in that case.
            result.rethrow();
        }

        // Records the ticket locally under the server-assigned name, with its recipient and the
        // paths from the request.
        ITicket ticket = new Ticket();
        ticket.setName(result.name);
        ticket.setToUsername(request.to);
        ticket.setPaths(request.paths);
        Tickets.getInstance().add(ticket);

        TicketSendResponse msg = new TicketSendResponse();
        // The code sent back to the client is the server-assigned ticket name.
        msg.code = result.name;
        channel.writeMessage(msg);

    }

    private void handle(MessageChannel channel, Show request) throws IOException {

        listener.showUi();

        channel.write(200, "Ok");

    }

    private void handle(MessageChannel channel, Shortcut request) throws IOException {

        // Resolves the shortcut on the server into the owner's UUID, user name, path and file
        // name.
        ShortcutGetR.ShortcutGetResult result = new ShortcutGetR().execute(
                Network.getThisComputer().getUuid(),
                Network.getThisComputer().getUserName(),
                request.shortcut
                );

        if (!result.success()) {
            channel.write(500, result.getMessage());
            return;
        }

        // Asks the listener for the owning computer first with true and then with false; only if
        // both return null does it fall back to a server lookup.
        IComputer c = listener.getComputer(true, result.uuid);
        if (c == null) {
            c = listener.getComputer(false, result.uuid);
        }
        if (c == null) {
            FindUuidR.FindUuidResult findUuidResult = new FindUuidR().execute(
                    Network.getThisComputer().getUuid(),
                    result.uuid,
                    result.username
                    );
            if (!findUuidResult.success()) {
                channel.write(500, findUuidResult.getMessage());
                return;
            }
            else {
                // The server result supplies the computer name, IP and port that remoteEcho uses
                // to build the computer for the shortcut's UUID and user.
                c = listener.remoteEcho(
                        result.uuid,
                        findUuidResult.name,    // computerName
                        result.username,
                        findUuidResult.ip,
                        findUuidResult.port
                        );
            }
        }

        // Starts the copy of the shortcut's file from the resolved computer; 200 is written only
        // after this call returns.
        Copies.getInstance().copyShortcut(c, result.name, result.getPath(), result.filename);

        channel.write(200, "Ok");

    }

    protected void sendScaledHttpFile(File file, MessageChannel channel,
            String toUuid,
            String toIp,
            String size) throws IOException {

        String contentDisposition = "attachment; filename=" + file.getName();
        // Names starting with a dot get headers only, with zero length and type image/png, and no
        // body is written.
        if (file.getName().startsWith(".")) {
            // send fake response
            channel.getHttpChannel().write(
                    0,
                    new Date(file.lastModified()),
                    "image/png",
                    contentDisposition);
            return;
        }

        if (!file.exists()) {
            channel.getHttpChannel().write(
                    404,
                    "file not found");
            return;
        }

        if (!file.canRead()) {
            channel.getHttpChannel().write(
                    401,
                    "no permission to read file");
            return;
        }

        // Files longer than Integer.MAX_VALUE bytes are refused with 413 before anything is read.
        if (file.length() > Integer.MAX_VALUE) {
            channel.getHttpChannel().write(
                    413,
                    "file too large");
            return;
        }

        FileInputStream fileStream = new FileInputStream(file);
        // The type is guessed first from the stream's leading bytes, then from the file name if
        // that gives nothing.
        String contentType = URLConnection.guessContentTypeFromStream(fileStream);
        if (contentType == null) {
            contentType = URLConnection.guessContentTypeFromName(file.getName());
        }

        BufferedImage fileImage = null;
        // Only image types are decoded; for any other type fileImage stays null.
        if (contentType != null && contentType.equals("image/jpeg")) {
            fileImage = ImageIO.read(fileStream);
        }
        else if (contentType != null && contentType.startsWith("image/")) {
            fileImage = ImageIO.read(fileStream);
        }
        if (fileImage == null) {
            // fake image, also for an image the reader cannot decode
            fileImage = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        }
        // The stream is closed only after decoding, since ImageIO.read reads from it.
        fileStream.close();

        int max = 60;
        try {
            // A null or non-numeric size throws here, and the empty catch keeps the default of 60.
            max = Integer.valueOf(size);
        }
        catch (Throwable t) {}

        int w = fileImage.getWidth();
        int h = fileImage.getHeight();
        // Shrinks the longer side to max and keeps the aspect ratio with integer division. With
        // max 60, 200x100 becomes 60x30 and 100x300 becomes 20x60. A square 80x80 falls to the
        // second branch and becomes 60x60, and 40x30 is left as it is.
        if (w > h && w > max) {
            w = max;
            h = fileImage.getHeight() * w / fileImage.getWidth();
        }
        else if (h > max) {
            h = max;
            w = fileImage.getWidth() * h / fileImage.getHeight();
        }

        BufferedImage bufimg = ImageUtils.getScaledInstance(
                fileImage,
                w,
                h,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR,
                false);

        // The PNG is encoded into memory first so its exact byte count can go into the headers.
        final ByteArrayOutputStream scaledStream = new ByteArrayOutputStream();
        ImageIO.write(bufimg, "PNG", scaledStream);
        byte[] scaledArray = scaledStream.toByteArray();

        channel.getHttpChannel().write(
                scaledArray.length,
                new Date(file.lastModified()),
                "image/png",
                contentDisposition
                );

        ByteBuffer buffer = ByteBuffer.wrap(scaledArray);
        // A socket write may send only part of the buffer, so the loop repeats until every byte is
        // written.
        while (buffer.hasRemaining()) {
            channel.getHttpChannel().write(buffer);
        }

    }

}
