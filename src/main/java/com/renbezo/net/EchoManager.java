/*
 * Sends a ClientEcho over UDP from a background thread that this lazily created singleton starts
 * in its constructor. A missing reply past SERVER_ECHO_TIMEOUT counts as an error, and
 * handleServerEcho turns each reply into a server status. Each echo carries a digest of the last
 * server challenge and up to 16 randomly chosen friend computers. On entering OK a fresh session
 * id is drawn, and the reply's peer bitmask is matched to the order those friends were sent.
 * setListener must be called before the first echo, because fillPeers uses the listener without a
 * null check.
 */
package com.renbezo.net;

import com.valrador.common.Utils;
import com.renbezo.entities.Application;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.IRemoteListener;
import com.renbezo.entities.IServer;
import com.renbezo.entities.Network;
import com.renbezo.udp.UdpSelectorProvider;
import com.renbezo.udp.messages.ClientEcho;
import com.renbezo.udp.messages.ServerEcho;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

public class EchoManager implements Runnable, UdpSelectorProvider.ServerEchoListener {

    private static EchoManager instance;
    private IRemoteListener listener;
    private boolean terminate;
    private IServer.ResponseStatus serverStatus = IServer.ResponseStatus.NOT_FOUND;
    private Random rand = new SecureRandom();
    private long sessionId;
    private long nextServerEchoTime = 0;
    /**
     * This starts at construction, so the timeout counts from startup until the first reply
     * arrives.
     */
    private long recvServerEchoTime = System.currentTimeMillis();
    private Long challenge;
    private String challengeKey;
    /**
     * These are the friends sent in the last echo, in send order; index i matches bit i of the
     * reply's connectedPeers.
     */
    private List<IComputer> lastPeersRequested = new ArrayList<IComputer>();

    public static EchoManager instance() {
        if (instance == null)
            instance = new EchoManager();
        return instance;
    }

    private EchoManager() {
        Thread echoThread = new Thread(this);
        echoThread.start();
    }

    public void setListener(IRemoteListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!terminate) {
            try {
                Thread.sleep(1000);
                long time = System.currentTimeMillis();
                echoServer(time);
            } catch (Throwable t) {
                Application.logger().log(Level.WARNING, "exception", t);
            }
        }
    }

    private void echoServer(long time) {
        // With a 30000 ms timeout and a last reply at 100000, the tick at 130001 reports ERROR.
        // handleServerEcho also resets recvServerEchoTime, so the error repeats once per timeout
        // rather than every second.
        if (recvServerEchoTime + Application.PropertyKey.SERVER_ECHO_TIMEOUT.getInt() < time)
            handleServerEcho(null);
        if (nextServerEchoTime < time) {
            // The next send is scheduled before this one is built, so a failure below still waits
            // a full period; a status change in handleServerEcho can pull it forward.
            nextServerEchoTime = time + Application.PropertyKey.SERVER_ECHO_PERIOD.getInt();
            IComputer thisComputer = Network.getThisComputer();
            // The key is a digest of the challenge text followed by USER_KEY, or empty when no
            // challenge is held.
            challengeKey = challenge != null ? Utils.makeEncodedDigest(challenge.toString() + Application.PropertyKey.USER_KEY.get()) : "";
            ClientEcho echo = new ClientEcho(
                    thisComputer.getUuid(),
                    Application.PropertyKey.USER_NAME.get(),
                    thisComputer.getInternalIp(),
                    UdpSelectorProvider.defaultLocalPort,
                    Application.PropertyKey.LISTENING_PORT.getInt(),
                    Application.PropertyKey.COMPUTER_NAME.get(), challengeKey);
            fillPeers(echo.peers, 16);
            try {
                UdpSelectorProvider.getUdpSelectorProvider().sendEchoToServer(echo, this);
            } catch (IOException e) {
                Application.logger().throwing(EchoManager.class.getSimpleName(), "echoServer", e);
            }
        }
    }

    /**
     * Friends sent last time are excluded, then random ones are drawn without repeats until
     * maxPeers is reached or none remain, so successive echoes rotate through the friends. With 20
     * friends and 16 sent, the next echo can hold only the other 4, and after that the first 16
     * are eligible again.
     */
    private void fillPeers(List<String> peers, int maxPeers) {
        List<IComputer> allPeers = listener.getAllFriendComputers(false);
        for (IComputer c : lastPeersRequested) {
            allPeers.remove(c);
        }
        lastPeersRequested.clear();
        while (!allPeers.isEmpty()) {
            int i = rand.nextInt(allPeers.size());
            IComputer c = allPeers.remove(i);
            lastPeersRequested.add(c);
            peers.add(c.getUuid());
            if (peers.size() == maxPeers) break;
        }
    }

    private void updatePeers(int connectedPeers, long now) {
        // Bit i of connectedPeers marks entry i of lastPeersRequested as connected. For three
        // entries, a mask of 5 (binary 101) marks the first and third connected and the second
        // not.
        int mask = 1;
        for (int i = 0; i < lastPeersRequested.size(); i++, mask <<= 1) {
            boolean connected = (connectedPeers & mask) == mask;
            IComputer c = lastPeersRequested.get(i);
            listener.updateConnected(c.isHomeComputer(), c.getUuid(), connected);
        }
    }

    @Override
    public void handleServerEcho(ServerEcho echo) {
        long now = System.currentTimeMillis();
        recvServerEchoTime = now;
        IServer.ResponseStatus status = echo == null ?
                IServer.ResponseStatus.ERROR :
                echo.code == 0 ?
                        IServer.ResponseStatus.NOT_AUTHORIZED :
                        IServer.ResponseStatus.OK;
        // The challenge is kept for the next echo's key; it is cleared on error, so the echo after
        // an error sends an empty key.
        challenge = echo != null ? Long.valueOf(echo.challenge) : null;
        // Only a transition into OK draws a new session id, and it retries until the id is
        // nonzero.
        if (serverStatus != IServer.ResponseStatus.OK && status == IServer.ResponseStatus.OK) {
            sessionId = 0;
            while (sessionId == 0)
                sessionId = rand.nextLong();
        }
        if (serverStatus != status) {
            nextServerEchoTime = now + 1000; // server status changed, send new echo after 1 second
            Application.logger().info("server response status = " + status);
        }
        // The stored status changes only if the last echo carried a key, so while the key is empty
        // every differing reply counts as a change above.
        if (!Utils.isEmpty(challengeKey))
            serverStatus = status;
        ServerProxy.instance().setEchoStatus(status);
        if (status == IServer.ResponseStatus.OK && listener != null) {
            listener.serverEcho(echo.remoteIp, echo.serverKey, sessionId);
            updatePeers(echo.connectedPeers, now);
        }
    }

    public void setChallenge(IServer.ResponseStatus status, Long challenge) {
        this.challenge = challenge;
        this.serverStatus = status;
    }
}
