/*
 * Carries an address for a channel under the proxy opcode: a version byte, a 16-byte address field
 * and a port int. setAddress fills the fields from an InetSocketAddress and getAddress builds one
 * back from them. ip stays null until it is set; isSet reports this and clear restores it.
 */
package com.renbezo.udp.messages;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Locale;

import com.renbezo.udp.messages.Messages.Opcode;

public class Proxy extends Message {

	/**
	 * Holds 12 zero bytes that pad a 4-byte IPv4 address to the 16 bytes an IPv6 address takes;
	 * decode reads the padding into this array and ignores it.
	 */
	private static final byte ip4fill[] = new byte[12];
	public byte ipVersion;
	public byte[] ip;
	public int port;

	public Proxy() {
		super(Opcode.proxy);
	}

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        ipVersion = buffer.get();
        // Any version other than 4 is read as a 16-byte address.
        ip = new byte[ipVersion==4 ? 4 : 16];
        buffer.get(ip);
        if(ipVersion==4)
        	buffer.get(ip4fill);

        port = Messages.getInt(buffer);
    }

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		buffer.put(ipVersion);
		buffer.put(ip);
		if(ipVersion==4)
			buffer.put(ip4fill);
		Messages.putInt(buffer, port);
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "Proxy to %s", getAddress());
	}

	public InetSocketAddress getAddress() {
		try {
			// getByAddress throws for an array whose length is not 4 or 16, and that case returns
			// null.
			return new InetSocketAddress(InetAddress.getByAddress(ip),port);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public void setAddress(InetSocketAddress addr) {
		ip = addr.getAddress().getAddress();
		// The version is 4 for a 4-byte address and 6 otherwise.
		ipVersion = (byte)(ip.length==4 ? 4 : 6);

		port = addr.getPort();
	}

	public boolean isSet() {
		return ip != null;
	}
	public void clear() {
		ip = null;
	}

}
