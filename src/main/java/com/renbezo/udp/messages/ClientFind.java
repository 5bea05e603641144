/*
 * Asks, on behalf of the client uuid, for the client findUuid, carrying the sender's local
 * address, user name, key and a 64-bit seed under the clientFind opcode. decode reads exactly the
 * fields that encode writes, in the same order.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

import com.renbezo.udp.messages.Messages.Opcode;

public class ClientFind extends Message {

	public String uuid;
	public String findUuid;
	public String localIp;
	public int localPort;
	public String username;
	public String key;
	public long seed;

	public ClientFind() {
		super(Opcode.clientFind);
	}

	/**
	 * Leaves username, key and seed unset; encode then writes username and key as empty strings
	 * and seed as 0.
	 */
	public ClientFind(String uuid, String findUuid, String localIp, int localPort) {
		super(Opcode.clientFind);
		this.uuid = uuid;
		this.findUuid = findUuid;
		this.localIp = localIp;
		this.localPort = localPort;
	}

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		uuid = Messages.getString(buffer);
		findUuid = Messages.getString(buffer);
		localIp = Messages.getString(buffer);
		localPort = Messages.getInt(buffer);
		username = Messages.getString(buffer);
		key = Messages.getString(buffer);
		seed = Messages.getLong(buffer);
	}
	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		Messages.putString(buffer, uuid);
		Messages.putString(buffer, findUuid);
		Messages.putString(buffer, localIp);
		Messages.putInt(buffer, localPort);
		Messages.putString(buffer, username);
		Messages.putString(buffer, key);
		Messages.putLong(buffer, seed);
	}

}
