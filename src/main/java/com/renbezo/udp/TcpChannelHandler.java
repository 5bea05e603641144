/*
 * Runs one reliable, ordered byte stream over datagrams for a single channel id. It opens with a
 * Connect/ConnectAck handshake that can carry a key exchange, then sends numbered data packets
 * that the peer acknowledges cumulatively, with resends and a congestion window in packets. Caller
 * threads use sendData and waitForData, which queue packets and block on this object's monitor. A
 * sender thread moves queued packets onto the network within the window, and a timer that re-arms
 * every TimerPeriod ms sends idle acks, detects lost acks and starts resends. Incoming packets
 * enter through handlePacket, which updates the queues or ack state and wakes waiters with
 * notifyAll. A connect path must finish first, because only it calls fillPools and gives the send
 * and receive pools their packets.
 */
package com.renbezo.udp;

import com.valrador.common.Base64;
import com.valrador.common.Ciphers;
import com.valrador.common.Utils;
import com.renbezo.udp.messages.Close;
import com.renbezo.udp.messages.Connect;
import com.renbezo.udp.messages.ConnectAck;
import com.renbezo.udp.messages.Data;
import com.renbezo.udp.messages.DataAck2;
import com.renbezo.udp.messages.IMessage;

import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Most state is volatile because the caller, the sender thread, the timer task and whatever thread
 * calls handlePacket all read and write it.
 */
public class TcpChannelHandler implements ChannelHandler {
    private final boolean logDebug = false;

    public final Logger logger = UdpSelectorProvider.logger;

    public final int MyProtocol = 2;

    /**
     * Timing values are in milliseconds and are compared through isTimeout.
     */
    public final int TimerPeriod = 10;
    public final int ConnectTimeout = 2000;
    /**
     * waitForData uses this limit until the first bytes of a call arrive and ReceiveTimeout after
     * that; Integer.MAX_VALUE is added to a long time, so it cannot overflow.
     */
    public int IdleReceiveTimeout = Integer.MAX_VALUE;
    public int ReceiveTimeout = 4000;
    public final int SendTimeout = 4000;
    public final int AckTimeout = 4000;
    public final int IdleAckPeriod = 1000;
    /**
     * Lowered at connect to the peer's advertised pool size; fillPools allocates 80% of it as send
     * packets, which caps how many packets can be queued or unacknowledged.
     */
    public int maxSendPool = 100;
    public final int maxRecvPool = 100;

    /**
     * The window counts packets in flight; on a loss it never drops below initialWindow, and the
     * slow-start threshold never drops below initialSlowStartWindow.
     */
    public final double initialWindow = 2.0;
    public final int initialSlowStartWindow = 8;
    public final int packetsInWindow = 1;
    public final double alpha = 0.1; // smoothing factor for latency estimation

    private enum State {
        opened, connecting, connected, closed, error;
    }

    private final int id;
    private final DatagramSender datagramSender;  // sender
    private final UdpDatagramPacket ackPacket; // ack cached
    private SocketAddress remote;
    private Ciphers.KeyExchange keyExchange;
    /**
     * Set only when a key exchange took place; it stays null if the peer sent no key parameters.
     */
    private volatile byte[] key;
    private volatile State state = State.opened;
    private volatile IOException exception;

    // recv
    private volatile int seqRecv;
    // sender
    private volatile int ackRecv;
    /**
     * The number of packets the peer holds out of order, added to the send allowance so a gap does
     * not stall the sender.
     */
    private volatile int ackOutOfOrder;
    private volatile int duplicateAckCount;
    /**
     * How many of the oldest unacknowledged packets the sender thread should resend on its next
     * pass; updateWindow sets it and the sender clears it.
     */
    private volatile int resendCount;
    private volatile double window = initialWindow;
    /**
     * The timer fails the channel when no current ack has arrived for AckTimeout ms.
     */
    private volatile long ackRecvTime = System.currentTimeMillis();
    private volatile double estimatedLatency = 100;
    private int slowStartWindow = initialSlowStartWindow;

    private boolean slowStart;
    /**
     * The first data packet gets sequence 1, so seqRecv starting at 0 means nothing received yet.
     */
    private int nextSeq;
    private long lastAckSendTime = System.currentTimeMillis();
    /**
     * The earliest time the next new packet may leave under the upload limit.
     */
    private long nextSendTime;

    /**
     * When false, a new data packet is accepted only while the in-order queue is empty.
     */
    private boolean readBuffering = true;

    @Override
    public void setReadBuffering(boolean readBuffering) {
        this.readBuffering = readBuffering;
    }

    /**
     * When false, sendData returns only after every queued packet is acknowledged.
     */
    private boolean writeBuffering = true;

    @Override
    public void setWriteBuffering(boolean writeBuffering) {
        this.writeBuffering = writeBuffering;
    }

    // received packets
    private Queue<UdpDatagramPacket> recvPacketsPool = new ConcurrentLinkedQueue<>();
    /**
     * recvInOrderPackets holds packets ready to read in sequence, and the head may be partly read.
     * The priority queue has no comparator, so it orders by UdpDatagramPacket's natural ordering,
     * and processData drains it from the head.
     */
    private Queue<UdpDatagramPacket> recvInOrderPackets = new ConcurrentLinkedQueue<>();
    private Queue<UdpDatagramPacket> recvOutOfOrderPackets = new PriorityQueue<>();

    // packets to be sent
    private Queue<UdpDatagramPacket> sendPacketsPool = new ConcurrentLinkedQueue<>();
    /**
     * sendWaitPackets holds packets not yet sent. sendSentPackets holds sent packets awaiting an
     * ack, in the order the sender sent them.
     */
    private Queue<UdpDatagramPacket> sendWaitPackets = new ConcurrentLinkedQueue<>();
    private Queue<UdpDatagramPacket> sendSentPackets = new ConcurrentLinkedQueue<>();

    /**
     * Starts the sender thread and the first timer tick at once; both stop on their own once the
     * channel is closed.
     */
    public TcpChannelHandler(int id, DatagramSender datagramSender) {
        this.id = id;
        this.datagramSender = datagramSender;
        this.ackPacket = new UdpDatagramPacket();
        ackPacket.setMessage(new DataAck2(id));
        new Thread(sender).start();
        UdpSelectorProvider.executor.schedule(timer, TimerPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean isClosed() {
        return state == State.closed || state == State.error;
    }

    @Override
    public boolean isConnected() {
        return state == State.connected;
    }

    @Override
    public void sendConnect(SocketAddress remote) throws IOException {
        logger.entering("TcpChannelHandler", "sendConnect", remote);
        if (state != State.opened) {
            throw new IOException("Illegal state: " + state.toString());
        }
        this.remote = remote;
        keyExchange = new Ciphers.KeyExchange();
        final String pk = Base64.encodeToString(keyExchange.genPublicKey(), 0);
        final UdpDatagramPacket packet = new UdpDatagramPacket();
        packet.setAddress(remote).setMessage(new Connect(id, 100, MyProtocol, keyExchange.p.toString(), keyExchange.g.toString(), pk));
        // set before sending, so an ack handled at once is not overwritten
        state = State.connecting;
        datagramSender.send(packet);
        synchronized (this) {
            this.notifyAll();
        }
    }

    @Override
    public void sendConnectAck(Connect connect, SocketAddress remote) throws IOException {
        logger.entering("TcpChannelHandler", "sendConnectAck", remote);
        if (state != State.opened) {
            throw new IOException("Illegal state: " + state.toString());
        }
        if (connect.protocol != MyProtocol) {
            throw new IOException("Illegal protocol: " + connect.protocol);
        }
        this.remote = remote;
        String pk = null;
        if (!Utils.isEmpty(connect.p) && !Utils.isEmpty(connect.g) && !Utils.isEmpty(connect.pk)) {
            final BigInteger p;
            final BigInteger g;
            try {
                p = new BigInteger(connect.p);
                g = new BigInteger(connect.g);
            } catch (NumberFormatException e) {
                throw new IOException("Illegal key exchange parameters");
            }
            // The peer's group is checked before use. p must be a probable prime and g must be
            // strictly between 1 and p - 1. This program's own 2048-bit prime needs no primality
            // test, which would cost about 150 ms of the 2 s connect timeout.
            checkGroup(p, g);
            keyExchange = new Ciphers.KeyExchange(p, g);
            byte[] bpk = keyExchange.genPublicKey();
            pk = Base64.encodeToString(bpk, 0);
            key = keyExchange.genKey(Base64.decode(connect.pk, 0));
        }
        final UdpDatagramPacket packet = new UdpDatagramPacket();
        packet.setAddress(remote).setMessage(new ConnectAck(id, 100, MyProtocol, pk));
        datagramSender.send(packet);
        state = State.connected;
        // For example, a peer that offers 50 makes maxSendPool 50, so fillPools allocates 40 send
        // packets.
        maxSendPool = Math.min(maxSendPool, connect.sendPoolSize);
        fillPools();
        synchronized (this) {
            this.notifyAll();
        }
    }

    @Override
    public void waitForConnect() throws IOException {
        logger.entering("TcpChannelHandler", "waitForConnect", remote);
        long startWaitTime = System.currentTimeMillis();

        while (state == State.connecting && !isTimeout(startWaitTime, ConnectTimeout)) {
            synchronized (this) {
                try {
                    this.wait(ConnectTimeout);
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (state != State.connected) {
            closeError(new IOException("connect timeout"));
            throw exception;
        }
        fillPools();
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * Example: p = 23, g = 22 is rejected because g equals p - 1, while g = 5 passes; the built-in
     * prime skips only the primality test.
     */
    private static void checkGroup(BigInteger p, BigInteger g) throws IOException {
        if (p.signum() <= 0 || !(p.equals(Ciphers.KeyExchange.pInstance2048) || p.isProbablePrime(64))
                || g.compareTo(BigInteger.ONE) <= 0 || g.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new IOException("Illegal key exchange parameters");
        }
    }

    /**
     * Example: maxSendPool 100 gives 80 send packets, and 7 gives 6 because the loop runs while i
     * < 5.6. Each call adds more packets, so it belongs once per connect.
     */
    public void fillPools() {
        for (int i = 0; i < maxSendPool * 0.8; i++) {
            sendPacketsPool.add(new UdpDatagramPacket());
        }
        for (int i = 0; i < maxRecvPool; i++) {
            recvPacketsPool.add(new UdpDatagramPacket());
        }
    }

    @Override
    public int waitForData(ByteBuffer data) throws IOException {
        if (state == State.closed) {
            return -1;
        }
        if (state == State.error) {
            throw exception;
        }
        if (!isConnected()) {
            throw new IOException("not connected");
        }
        int received = 0;
        int timeout = IdleReceiveTimeout;
        long recvTime = System.currentTimeMillis();
        // Returns once something was read and nothing more is queued, as a socket read does.
        while (isConnected() && data.hasRemaining() && (received == 0 || !recvInOrderPackets.isEmpty())) {
            UdpDatagramPacket packet = recvInOrderPackets.peek();
            if (packet != null) {
                received += packet.copyTo(data);
                recvTime = System.currentTimeMillis();
                // After the first bytes arrive, the shorter ReceiveTimeout replaces the idle one.
                if (received > 0) {
                    timeout = ReceiveTimeout;
                }
                if (!packet.hasRemaining()) {
                    // A fully read packet goes back to the receive pool, which lets processData
                    // accept more data.
                    recvPacketsPool.add(recvInOrderPackets.poll());
                }
            } else {
                synchronized (this) {
                    try {
                        this.wait(ReceiveTimeout);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // recvTime resets on each copy, so the timeout counts from the last progress, not from
            // the start of the call.
            if (isTimeout(recvTime, timeout)) {
                logRecv("isTimeout");
                closeError(new IOException("receive timeout " + timeout));
            }
        }
        if (state == State.error) {
            throw exception;
        }
        return received;
    }

    @Override
    public int sendData(ByteBuffer data) throws IOException {
        if (state == State.error) {
            throw exception;
        }
        if (!isConnected()) {
            throw new IOException("not connected");
        }
        int sent = 0;
        while (isConnected() && data.hasRemaining()) {
            while (data.hasRemaining()) {
                UdpDatagramPacket packet = sendPacketsPool.poll();
                if (packet == null) {
                    break;
                }
                // Sequences rise by one per packet, and the receiver relies on this to detect
                // gaps.
                packet.setAddress(remote).setMessage(new Data(id, ++nextSeq, data));
                sendWaitPackets.add(packet);
                sent += packet.getDataLength();
            }
            long waitTime = System.currentTimeMillis();
            synchronized (this) {
                // Wakes the sender thread to send the new packets, then waits for acks to free
                // packets back into the pool.
                this.notifyAll();
                try {
                    this.wait(SendTimeout);
                } catch (InterruptedException ignored) {
                }
            }
            // The channel fails only when a single wait outlasted SendTimeout.
            if (isTimeout(waitTime, SendTimeout)) {
                closeError(new IOException("send timeout " + SendTimeout));
            }
        }
        long waitTime = System.currentTimeMillis();
        // Unbuffered writes also wait until every packet is acknowledged, with one start time for
        // the whole drain.
        while (!writeBuffering && isConnected() && (!sendWaitPackets.isEmpty() || !sendSentPackets.isEmpty())) {
            synchronized (this) {
                try {
                    this.wait(SendTimeout);
                } catch (InterruptedException ignored) {
                }
            }
            if (isTimeout(waitTime, SendTimeout)) {
                closeError(new IOException("send timeout " + SendTimeout));
            }
        }
        if (state == State.error) {
            throw exception;
        }
        if (state == State.closed) {
            throw new IOException("asynchronous close");
        }
        return sent;
    }

    @Override
    public void close() throws IOException {
        close(true);
    }

    @Override
    public void close(boolean waitSent) throws IOException {
        long sendTime = System.currentTimeMillis();

        while (waitSent && isConnected() && (!sendWaitPackets.isEmpty() || !sendSentPackets.isEmpty())) {
            synchronized (this) {
                try {
                    this.wait(SendTimeout);
                } catch (InterruptedException ignored) {
                }
            }
            if (isTimeout(sendTime, SendTimeout)) {
                closeError(new IOException("send timeout"));
            }
        }
        final UdpDatagramPacket packet = new UdpDatagramPacket();
        packet.setAddress(remote).setMessage(new Close(id));
        datagramSender.send(packet);
        if (state == State.error) {
            throw exception;
        }
        state = State.closed;
    }

    /**
     * exception is written before state, so any thread that sees State.error finds the exception
     * already set.
     */
    public void closeError(IOException e) {
        UdpDatagramPacket packet = new UdpDatagramPacket();
        try {
            packet.setAddress(remote).setMessage(new Close(id));
            datagramSender.send(packet);
        } catch (IOException ignored) {
        }
        exception = e;
        state = State.error;
    }

    @Override
    public UdpDatagramPacket handlePacket(UdpDatagramPacket packet) {
        final IMessage message = packet.getMessage();
        int sequence = message.getSequence();
        switch (message.getOpcode()) {
            case connectAck:
                ConnectAck connectAck = (ConnectAck) message;
                maxSendPool = Math.min(maxSendPool, connectAck.sendPoolSize);
                if (connectAck.protocol != MyProtocol) {
                    closeError(new IOException("Illegal protocol: " + connectAck.protocol));
                } else if (!Utils.isEmpty(connectAck.pk) && keyExchange == null) {
                    closeError(new IOException("Not empty pk when key exchange is null"));
                } else if (!Utils.isEmpty(connectAck.pk)) {
                    key = keyExchange.genKey(Base64.decode(connectAck.pk, 0));
                }
                // Connected unless a check above has already set the error state.
                if (state != State.error) {
                    state = State.connected;
                }
                synchronized (connectAck) {
                    connectAck.notifyAll();
                }
                break;
            case data:
                try {
                    packet = processData(packet, sequence);
                    // An ack follows every data packet, including duplicates and dropped ones, so
                    // the peer keeps learning seqRecv.
                    sendAck(false);
                } catch (IOException e) {
                    closeError(e);
                }
                synchronized (this) {
                    this.notifyAll();
                }
                break;
            case dataAck2:
                try {
                    processAck((DataAck2) message);
                } catch (IOException e) {
                    closeError(e);
                }
                synchronized (this) {
                    this.notifyAll();
                }
                break;
            case close:
                // A Close with an empty reason is a normal close; any reason becomes an error
                // prefixed with "peer: ".
                if (Utils.isEmpty(((Close) message).reason)) {
                    state = State.closed;
                } else {
                    exception = new IOException("peer: " + ((Close) message).reason);
                    state = State.error;
                }
                break;
            default:
                closeError(new IOException("Received illegal message type: " + packet.getMessage()));
                break;
        }
        return packet;
    }

    /**
     * Example: seqRecv 4 with 6 and 7 waiting; packet 5 goes in order, then 6 and 7 follow and
     * seqRecv becomes 7. Packet 9 would wait out of order. With no free pool packet the data is
     * dropped and the peer must resend it.
     */
    private UdpDatagramPacket processData(UdpDatagramPacket packet, int sequence) throws IOException {
        if (sequence <= seqRecv) {
            logRecv("duplicate packet", sequence);
            // duplicate packets will be dropped
            return packet;
        }
        UdpDatagramPacket poolPacket = null;
        if (readBuffering || recvInOrderPackets.isEmpty()) {
            poolPacket = recvPacketsPool.poll();
        }
        if (poolPacket == null) {
            logRecv("drop packet", sequence);
            return packet;
        }
        if (sequence == seqRecv + 1) {
            recvInOrderPackets.add(packet);
            // check out of order packets
            while (!recvOutOfOrderPackets.isEmpty() && recvOutOfOrderPackets.peek().getMessage().getSequence() == sequence + 1) {
                sequence++;
                recvInOrderPackets.add(recvOutOfOrderPackets.poll());
            }
            seqRecv = sequence;
        } else {
            // a retransmitted copy of a packet already waiting is dropped like a duplicate
            for (UdpDatagramPacket waiting : recvOutOfOrderPackets) {
                if (waiting.getMessage().getSequence() == sequence) {
                    // The spare packet is unused here, so it goes back to the pool.
                    recvPacketsPool.add(poolPacket);
                    return packet;
                }
            }
            recvOutOfOrderPackets.add(packet);
        }
        return poolPacket;
    }

    /**
     * An ack below ackRecv is stale. With nothing outstanding it still refreshes ackRecvTime, so
     * an idle channel does not hit the ack timeout. An equal ack counts as a duplicate in
     * updateWindow.
     */
    private void processAck(DataAck2 ack) throws IOException {
        final long time = System.currentTimeMillis();
        if (ack.sequence < ackRecv) {
            logSend("ack old", ack.sequence);
            if (sendSentPackets.isEmpty()) {
                ackRecvTime = time;
            }
            return;
        }
        ackRecvTime = time;
        // Runs before ackRecv changes, while the acknowledged packet is still at the head of
        // sendSentPackets.
        estimateLatency(ack.sequence, time);
        updateWindow(ackRecv, ack.sequence, ack.nextSequence);
        ackRecv = ack.sequence;
        ackOutOfOrder = ack.numOutOfOrder;
    }

    private final Runnable sender = new Runnable() {
        @Override
        public void run() {
            sendPackets();
        }
    };

    /**
     * Each pass releases acknowledged packets to the pool, resends what updateWindow asked for,
     * sends new packets up to the window under the upload limit, and sleeps SendTimeout only when
     * nothing happened.
     */
    private void sendPackets() {
        while (!isClosed()) {
            boolean idle = true;
            try {
                while (!sendSentPackets.isEmpty() && sendSentPackets.peek().getMessage().getSequence() <= ackRecv) {
                    sendPacketsPool.add(sendSentPackets.poll());
                    idle = false;
                }
                if (resendCount > 0) {
                    Iterator<UdpDatagramPacket> it = sendSentPackets.iterator();
                    final long time = System.currentTimeMillis();
                    for (int i = 0; i < resendCount && it.hasNext(); i++) {
                        final UdpDatagramPacket packet = it.next();
                        // Skips packets sent too recently, for example within 10 ms when
                        // estimatedLatency is 100.
                        if (time - packet.getSendTime() < estimatedLatency / 10) {
                            continue;
                        }
                        logSend("resending", packet.getMessage().getSequence());
                        datagramSender.send(packet);
                    }
                    // Cleared after one pass, even if packets were skipped.
                    resendCount = 0;
                    idle = false;
                }
                // Example: window 2.5, 1 out of order and 2 in flight give 1.5, so the loop sends
                // up to 2 packets.
                double packetsToSend = packetsInWindow * window + ackOutOfOrder - sendSentPackets.size();
                // The upload limit (bytes per second) holds new packets back until their turn.
                long delay = nextSendTime - System.currentTimeMillis();
                for (int i = 0; i < packetsToSend && delay <= 0; i++) {
                    final UdpDatagramPacket packet = sendWaitPackets.poll();
                    if (packet == null) {
                        break;
                    }
                    datagramSender.send(packet);
                    sendSentPackets.add(packet);
                    idle = false;
                    if (UdpSelectorProvider.uploadLimit < Integer.MAX_VALUE) {
                        // Each packet pushes the next send time back by its length over the limit;
                        // for example, 1400 bytes at 100000 bytes per second adds 14 ms.
                        nextSendTime = Math.max(nextSendTime, System.currentTimeMillis()) + packet.mtuLength * 1000L / UdpSelectorProvider.uploadLimit;
                        delay = nextSendTime - System.currentTimeMillis();
                    }
                }
                if (delay > 0 && !sendWaitPackets.isEmpty()) {
                    idle = false;
                    synchronized (this) {
                        this.wait(delay);
                    }
                }
            } catch (Throwable t) {
                logger.warning("Unexpected exception " + t);
            }
            if (idle) {
                synchronized (this) {
                    try {
                        this.wait(SendTimeout);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Reuses the one cached ack packet. It reports the cumulative sequence, the count held out of
     * order and the sequence at the head of the in-order queue (0 if none), and it records the
     * time so the timer sends idle acks only after IdleAckPeriod.
     */
    private void sendAck(boolean idle) throws IOException {
        final DataAck2 ackMessage = (DataAck2) ackPacket.getMessage();
        ackMessage.sequence = seqRecv;
        ackMessage.numOutOfOrder = recvOutOfOrderPackets.size();
        final UdpDatagramPacket inorder = recvInOrderPackets.peek();
        ackMessage.nextSequence = inorder == null ? 0 : inorder.getMessage().getSequence();
        ackPacket.setAddress(remote).setMessage(ackMessage);
        datagramSender.send(ackPacket);
        lastAckSendTime = System.currentTimeMillis();
    }

    /**
     * prevAck -1 is the timer's loss signal, an equal ack counts as a duplicate, and the third
     * duplicate in a row triggers a resend. Both losses cut the window to two thirds and ask to
     * resend nextAck - ack packets, at least 1; ack 10 with nextAck 14 resends 4. A new ack grows
     * the window by 1/window, for example from 4 to 4.25.
     */
    private void updateWindow(int prevAck, int ack, int nextAck) {
        if (prevAck == -1) {
            if (resendCount == 0) {
                logSend("resend ack timeout");
                // The cast binds before the division: window 9.7 gives 9 / 2 = 4, raised to 8.
                slowStartWindow = Math.max(initialSlowStartWindow, (int) window / 2);
                window = Math.max(initialWindow, window * 2.0 / 3);
                duplicateAckCount = 0;
                resendCount = Math.max(1, nextAck - ack);
            }
        } else if (prevAck == ack) {
            if (resendCount == 0) {
                duplicateAckCount++;
                if (duplicateAckCount > 2) {
                    slowStartWindow = Math.max(initialSlowStartWindow, (int) window / 2);
                    window = Math.max(initialWindow, window * 2.0 / 3);
                    logSend("resend ack duplicate");
                    resendCount = Math.max(1, nextAck - ack);
                    duplicateAckCount = 0;
                }
            }
        } else {
            if (slowStart) {
                window += 1;
                slowStart = window < slowStartWindow;
            } else {
                window += 1.0 / window;
            }
            duplicateAckCount = 0;
        }
    }

    /**
     * Example: old estimate 100 and a 200 ms sample give 0.1*200 + 0.9*100 = 110.
     */
    private void estimateLatency(int ackSequence, long ackTime) {
        UdpDatagramPacket packet = sendSentPackets.peek();
        if (packet == null || packet.getMessage().getSequence() != ackSequence) {
            // only estimate when the ack matches the oldest unacknowledged packet
            return;
        }
        long latency = ackTime - sendSentPackets.peek().getSendTime();
        estimatedLatency = alpha * latency + (1 - alpha) * estimatedLatency;
    }

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            try {
                handleTimer();
            } catch (IOException ignored) {
            }
        }
    };

    /**
     * Re-arms itself before doing any work so ticks continue, and stops for good once the channel
     * is closed. It does nothing while not yet connected.
     */
    private void handleTimer() throws IOException {
        if (isClosed()) {
            return;
        }
        UdpSelectorProvider.executor.schedule(timer, TimerPeriod, TimeUnit.MILLISECONDS);
        if (!isConnected()) {
            return;
        }
        if (isTimeout(ackRecvTime, AckTimeout)) {
            logSend("Ack timeout");
            closeError(new IOException("Ack timeout"));
        }
        if (isTimeout(lastAckSendTime, IdleAckPeriod)) {
            sendAck(true);
        }
        UdpDatagramPacket waitingAck = sendSentPackets.peek();
        // The resend threshold is twice the latency, capped at 800 ms; for example, latency 100
        // gives 200 ms.
        if (waitingAck != null && isTimeout(waitingAck.getSendTime(), Math.min(800, (int) estimatedLatency * 2))) {
            updateWindow(-1, 0, 0);
        }
        synchronized (this) {
            this.notifyAll();
        }
    }

    private boolean isTimeout(long time, int timeout) {
        // Strictly greater, so a wait of exactly timeout ms does not count as a timeout.
        return System.currentTimeMillis() > time + timeout;
    }

    @Override
    public void setSoTimeout(int timeout) {
        if (timeout == 0) {
            IdleReceiveTimeout = Integer.MAX_VALUE;
        } else {
            ReceiveTimeout = timeout;
            IdleReceiveTimeout = timeout;
        }
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    private void logSend(String msg) {
    }

    private void logSend(String msg, int sequence) {
    }

    private void logRecv(String msg) {
    }

    private void logRecv(String msg, int sequence) {
    }
}
