/*
 * Runs one hole-punching exchange with the peer named by findUuid, using a ClientFind request to a
 * server and ClientHole messages whose port tells the steps apart. A positive port is the server's
 * reply with the peer's address, 0 is a hole from the peer, and -1 is an acknowledgement.
 * waitForHole blocks and resends on a timer, while handleHole, fed incoming holes, advances the
 * state and wakes the waiter once Done. The result is the address the peer was heard from, with
 * the negotiated protocol, or null if none arrived.
 */
package com.renbezo.udp;

import com.renbezo.udp.messages.ClientFind;
import com.renbezo.udp.messages.ClientHole;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class UdpPeerRequestHandler {

    private enum State {
        WaitingForHoleFromServer,
        WaitingForHoleFromPeer,
        WaitingForAckFromPeer,
        Done,
    }
    
    
    /**
     * Shared by every handler; waitForHole waits up to this many milliseconds between resends.
     */
    public static int retryPeriod = 500;

    private final String uuid;
    private final String findUuid;
    private final DatagramSender sender;
    
    private State state = State.WaitingForHoleFromServer;
    private final String myUuid;
    private final String myIp;
    private final int myPort;
    private final int myProtocol;
    
    private IOException throwable;
    private UdpDatagramPacket serverHole;
    private UdpSocketAddress peerAddressFromServer;
    private UdpSocketAddress peerAddressFromPeer;
    private InetSocketAddress proxyAddress;
    private int retries;
    private boolean useProxy;
    
    public UdpPeerRequestHandler(String uuid, String findUuid, DatagramSender sender, String myUuid, String myIp, int myPort, int myProtocol) {
        this.uuid = uuid;
        this.findUuid = findUuid;
        this.sender = sender;
        this.myUuid = myUuid;
        this.myIp = myIp;
        this.myPort = myPort;
        this.myProtocol = myProtocol;
    }
    
    public void init(String serverIpAddress, int port) throws IOException {
        serverHole = new UdpDatagramPacket();
        serverHole.setAddress(serverIpAddress, port).setMessage(new ClientFind(uuid, findUuid, myIp, myPort));
        // The server request goes out only when uuid is this node's own, and waitForHole repeats
        // it under the same condition.
        if (uuid.equals(myUuid)) {
            sender.send(serverHole);
        }
    }
    
    public SocketAddress waitForHole() throws IOException {
        while (state != State.Done) {
            synchronized (this) {
                try {
                    this.wait(retryPeriod);
                } catch (InterruptedException ignore) {}
            }
            if (state == State.Done) break;
            // Trace with 500 ms: each pass waits first. Without a proxy, the loop ends on the
            // fourth wait, after about 2 s and three resends. With a proxy from the server,
            // resends four to six go through it and the loop ends on the seventh wait, after about
            // 3.5 s.
            if (retries == 3) {
                useProxy = proxyAddress != null;
            }
            if (retries >= 6 || (retries >= 3 && !useProxy)) {
                state = State.Done;
                break;
            }
            sendHoleToPeer();
            if (uuid.equals(myUuid)) {
                sender.send(serverHole);
            }
            retries++;
        }
        if (throwable != null) {
            throw throwable;
        }
        return peerAddressFromPeer;
    }

    public void handleHole(ClientHole hole, SocketAddress address) {
        if (!uuid.equals(hole.uuid) || !findUuid.equals(hole.findUuid)) {
            return;
        }
        try {
            switch (state) {
            case WaitingForHoleFromServer:
                // Only the server's reply, which carries a positive port, is accepted in this
                // state.
                if (hole.port <= 0) {
                    return;
                }
                // A peer reported with this node's own IP is reached through loopback instead.
                if (myIp.equals(hole.ip)) {
                    hole.ip = "127.0.0.1";
                }
                peerAddressFromServer = new UdpSocketAddress(hole.ip, hole.port);
                if (hole.proxyIp != null) {
                    proxyAddress = new InetSocketAddress(hole.proxyIp, hole.proxyPort);
                }
                sendHoleToPeer();
                state = State.WaitingForHoleFromPeer;
                break;

            case WaitingForHoleFromPeer:
            case WaitingForAckFromPeer:
                if (hole.port > 0) {
                    return;
                }
                // A UdpSocketAddress from a proxied receive is kept as it is so its relay is
                // reused, and the protocol becomes the lower of the two sides.
                peerAddressFromPeer = address instanceof UdpSocketAddress ? (UdpSocketAddress)address : new UdpSocketAddress((InetSocketAddress)address);
                peerAddressFromPeer.setProtocol(Math.min(myProtocol, hole.protocol));
                sendAckToPeer();
                // Every peer hole, acknowledgements included, is answered with an ack, but only a
                // received ack ends the exchange.
                state = hole.port == -1 ? State.Done : State.WaitingForAckFromPeer;
                break;

            default:
                return;
            }
        } catch (IOException ex) {
            // The error is kept for waitForHole to rethrow after it wakes.
            throwable = ex;
            state = State.Done;
        }
        if (state == State.Done) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private void sendHoleToPeer() throws IOException {
        // Prefers the address the peer was actually heard from; before the server replies there is
        // none, and nothing is sent.
        UdpSocketAddress addr = peerAddressFromPeer != null ? peerAddressFromPeer : peerAddressFromServer;
        if (addr == null) return;
        // This sets the proxy on the shared address object, so later sends to that address also go
        // through the relay.
        if (useProxy) {
            addr.setProxy(proxyAddress);
        }
        UdpDatagramPacket packet = new UdpDatagramPacket();
        ClientHole hole = new ClientHole(uuid, findUuid, "", 0, myProtocol, null, 0);
        packet.setAddress(addr).setMessage(hole);
        sender.send(packet);
    }

    private void sendAckToPeer() throws IOException {
        UdpDatagramPacket packet = new UdpDatagramPacket();
        ClientHole hole = new ClientHole(uuid, findUuid, "", -1, myProtocol, null, 0);
        packet.setAddress(peerAddressFromPeer).setMessage(hole);
        sender.send(packet);
    }
}
