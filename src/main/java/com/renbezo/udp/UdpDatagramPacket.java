/*
 * Holds one UDP datagram in a reusable heap buffer and converts between it and a decoded message.
 * To send, setAddress picks the destination (the relay when the address carries a proxy),
 * setMessage encodes an optional proxy header and then the message, and send writes the bytes out.
 * Resends may go out scrambled with a one-byte xor key behind a Codec header. To receive, receive
 * reads a datagram, unwraps a proxy header by moving the relay into proxy and the real sender into
 * packetAddress, and undoes xor scrambling.
 */
package com.renbezo.udp;

import com.renbezo.udp.messages.Codec;
import com.renbezo.udp.messages.Data;
import com.renbezo.udp.messages.IMessage;
import com.renbezo.udp.messages.Messages;
import com.renbezo.udp.messages.Proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Random;

public class UdpDatagramPacket implements Comparable<UdpDatagramPacket> {

    public static final int MTU_MAX_LENGTH = 1464;
    public static final int MTU_MIN_LENGTH = 548;
    public static final int HEADER_LENGTH = 9;
    
    /**
     * Caps how many bytes setMessage lets a packet use. setMtu does not check it, and a value
     * above MTU_MAX_LENGTH makes ByteBuffer.limit throw IllegalArgumentException in setMessage.
     */
    public int mtuLength = 1424;
    
    private ByteBuffer buffer = ByteBuffer.allocate(MTU_MAX_LENGTH);
    private ByteBuffer codecBuffer;
    private SocketAddress packetAddress;
    private IMessage message;
    private long sendTime;
    
    private Proxy proxy = new Proxy();
    
    private boolean wasSent;
    
    public void setMtu(int mtu) {
        this.mtuLength = mtu;
    }
    
    public UdpDatagramPacket setAddress(SocketAddress address) throws IOException {
        if (address == null
                || !(address instanceof InetSocketAddress)
                || ((InetSocketAddress)address).isUnresolved()) {
            throw new IOException("cannor resolve remote address " + address);
        }
        
        if (address instanceof UdpSocketAddress) {
            InetSocketAddress proxyAddress = ((UdpSocketAddress)address).getProxy();
            // With a proxy, the datagram goes to the relay, and the proxy object keeps the full
            // peer address for the header that setMessage writes.
            if (proxyAddress != null) {
                proxy.setAddress((InetSocketAddress)address);
                packetAddress = proxyAddress;
                return this;
            }
        }
        proxy.clear();
        packetAddress = address;
        wasSent = false;
        return this;
    }
    
    public UdpDatagramPacket setAddress(String host, int port) throws IOException {
        return setAddress(new UdpSocketAddress(host, port));
    }

    public UdpDatagramPacket setMessage(IMessage message) {
        this.message = message;
        buffer.clear();
        buffer.limit(mtuLength);
        if (hasProxy()) {
            proxy.encode(buffer);
        }
        message.encode(buffer);
        // The limit marks the end of the packet, as after a receive or a send.
        buffer.limit(buffer.position());
        wasSent = false;
        return this;
    }
    
    /**
     * Overwrites the proxy header at the front of an already encoded packet and leaves the message
     * bytes alone, so the new header must encode to the same length as the old one. Moving
     * position back to the limit lets send's flip cover the whole packet again.
     */
    public UdpDatagramPacket rewriteProxy() {
        if (hasProxy()) {
			buffer.position(0);
			proxy.encode(buffer);
			buffer.position(buffer.limit());
        }
        wasSent = false;
        return this;
    }
    
    public IMessage getMessage() {
        return message;
    }

    public SocketAddress getSocketAddress() {
        // After a proxied receive, packetAddress is the real sender and proxy holds the relay, so
        // the returned UdpSocketAddress carries both; passing it to setAddress sends a reply
        // through the same relay.
        if (!proxy.isSet()) {
            return packetAddress;
        } else {
            UdpSocketAddress udpAddr = new UdpSocketAddress((InetSocketAddress)packetAddress);
            udpAddr.setProxy(proxy.getAddress());
            return udpAddr;
        }
    }
    
    public String getHostAddress() {
        return ((InetSocketAddress)packetAddress).getAddress().getHostAddress();
    }

    public int getPort() {
        return ((InetSocketAddress)packetAddress).getPort();
    }

    /**
     * Copies as many bytes as fit into target from the packet's current position. For example, 100
     * bytes left and 40 free copies 40 and leaves 60, so hasRemaining stays true.
     */
    public int copyTo(ByteBuffer target) {
        int length = Math.min(buffer.remaining(), target.remaining());
        target.put(buffer.array(), buffer.position(), length);
        buffer.position(buffer.position() + length);
        return length;
    }
    
    public boolean isData() {
        return message instanceof Data;
    }
    
    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    /**
     * Counts the bytes past the fixed header: a position of 109 gives 100 data bytes.
     */
    public int getDataLength() {
        return buffer.position() - HEADER_LENGTH;
    }

    public long getSendTime() {
        return sendTime;
    }

    @Override
    public int compareTo(UdpDatagramPacket o) {
        return this.message.getSequence() - o.message.getSequence();
    }

    public void receive(DatagramChannel datagramChannel) throws IOException {
        receive(datagramChannel, false);
    }
    
    public void receive(DatagramChannel datagramChannel, boolean myProxy) throws IOException {
        message = null;
        buffer.clear();
        packetAddress = datagramChannel.receive(buffer);
        // A non-blocking channel returns null when no datagram is waiting, and this is reported as
        // a timeout.
        if (packetAddress == null) {
            throw new SocketTimeoutException();
        }
        proxy.clear();
        message = Messages.getMessage(buffer);
        if (message instanceof Proxy) {
            // The datagram came from the relay, so that address goes into proxy and the header's
            // address becomes the packet's sender; with myProxy set, the Proxy message itself is
            // kept.
            proxy.setAddress((InetSocketAddress)packetAddress);
            packetAddress = ((Proxy)message).getAddress();
            if (!myProxy) {
                message = Messages.decodeMessage(buffer);
            }
        }
        if (message instanceof Codec) {
            xorDecode();
            message = Messages.decodeMessage(buffer);
        }
    }

    private Random rand;
    // Resends to peers with protocol 3 or newer go out xor-encoded.
    public void send(DatagramChannel datagramChannel) throws IOException {
        // Both branches leave buffer's position at its limit, so a later flip again spans the
        // whole packet.
        if (packetAddress instanceof UdpSocketAddress && ((UdpSocketAddress)packetAddress).getProtocol() >= 3 && wasSent) {
            xorEncode();
            codecBuffer.flip();
            datagramChannel.send(codecBuffer, packetAddress);
        } else {
            buffer.flip();
            datagramChannel.send(buffer, packetAddress);
        }
        wasSent = true;
        sendTime = System.currentTimeMillis();
    }

    public Proxy getProxy() {
        return proxy;
    }

    public boolean hasProxy() {
        return proxy.isSet();
    }

    private void xorEncode() {
        if (rand == null) rand = new Random();
        byte key = (byte)rand.nextInt();
        if (codecBuffer == null) codecBuffer = ByteBuffer.allocate(MTU_MAX_LENGTH);
        codecBuffer.clear();
        Codec codec = new Codec(key);
        // The Codec header carries the key, sequence and channel id unscrambled; every plain
        // packet byte after it, proxy header included, is xored with a key drawn fresh on each
        // resend.
        codec.sequence = message.getSequence();
        codec.channelId = message.getChannelId();
        codec.encode(codecBuffer);

        buffer.flip();
        xor(key, buffer, codecBuffer);
    }

    private void xorDecode() {
        // The scrambled bytes are xored into codecBuffer and then the two buffers trade places, so
        // buffer holds the plain bytes for decoding and the old array is reused without
        // allocating.
        if (codecBuffer == null) codecBuffer = ByteBuffer.allocate(MTU_MAX_LENGTH);
        codecBuffer.clear();
        xor(((Codec)message).key, buffer, codecBuffer);
        codecBuffer.flip();
        ByteBuffer temp = buffer;
        buffer = codecBuffer;
        codecBuffer = temp;
    }

    private void xor(byte key, ByteBuffer sourceBuffer, ByteBuffer targetBuffer) {
        // Works on the backing arrays with absolute indexes and never checks target's limit, so
        // target's array must have room for all of source's remaining bytes. For example, source
        // position 5 and limit 20 with target position 3 xors 15 bytes and leaves the positions at
        // 20 and 18.
        int p1 = sourceBuffer.position();
        int p2 = targetBuffer.position();
        int l1 = sourceBuffer.remaining();
        while (l1-- > 0) {
            targetBuffer.array()[p2++] = (byte)(sourceBuffer.array()[p1++] ^ key);
        }
        sourceBuffer.position(p1);
        targetBuffer.position(p2);
    }
}
