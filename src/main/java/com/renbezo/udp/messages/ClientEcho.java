/*
 * Carries a client's identity, addresses, ports and up to 16 peer strings under the clientEcho
 * opcode. encode writes the header and then each field in a fixed order, and decode reads them
 * back in that same order. The peer list has no count on the wire, so decode stops at the first
 * empty string or after 16 entries.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.renbezo.udp.messages.Messages.Opcode;

public class ClientEcho extends Message {

	public final int MAX_PEERS = 16;

	public String uuid;
	public String userName;
	public String internalIp;
	public int udpPort;
	public int tcpPort;
	public String computer;
	public String key;
	
	/**
	 * The capacity only sizes the list; encode sends at most MAX_PEERS entries and drops the rest.
	 */
	public List<String> peers = new ArrayList<String>(MAX_PEERS);

	public ClientEcho() {
		super(Opcode.clientEcho);
	}

	public ClientEcho(String uuid, String internalIp, int udpPort) {
		super(Opcode.clientEcho);
		this.uuid = uuid;
		this.internalIp = internalIp;
		this.udpPort = udpPort;
	}
	public ClientEcho(String uuid, String userName, String internalIp, int udpPort, int tcpPort, String computer, String key) {
		super(Opcode.clientEcho);
		this.uuid = uuid;
		this.userName = userName;
		this.internalIp = internalIp;
		this.udpPort = udpPort;
		this.tcpPort = tcpPort;
		this.computer = computer;
		this.key = key;
	}

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		uuid = Messages.getString(buffer);
		userName = Messages.getString(buffer);
		internalIp = Messages.getString(buffer);
		udpPort = Messages.getInt(buffer);
		tcpPort = Messages.getInt(buffer);
		computer = Messages.getString(buffer);
		key = Messages.getString(buffer);

		// Cleared first so that a reused instance does not keep peers from an earlier decode.
		peers.clear();
		for(int i=0;i<MAX_PEERS;i++) {
			String peer = Messages.getString(buffer);
			// getString returns "" once fewer than 4 bytes remain, which is how the end of the
			// list is found. A peer that is itself an empty string also ends the list early, so
			// any peers after it are lost.
			if(peer==null || peer.equals(""))
				break;
			peers.add(peer);
		}
	}
	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		Messages.putString(buffer, uuid);
		Messages.putString(buffer, userName);
		Messages.putString(buffer, internalIp);
		Messages.putInt(buffer, udpPort);
		Messages.putInt(buffer, tcpPort);
		Messages.putString(buffer, computer);
		Messages.putString(buffer, key);

		int max = Math.min(MAX_PEERS, peers.size());
		for(int i=0;i<max;i++)
			Messages.putString(buffer, peers.get(i));
	}

}
