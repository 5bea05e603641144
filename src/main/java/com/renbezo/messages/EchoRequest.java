/*
 * Echo request describing the sender: its uuid, computer name, user name and internal IP, the port
 * it listens on, a session id and server key as longs, a ticket and a signature. encode writes
 * them after the base header with the ECHO_REQUEST opcode and ends with Messages.putLenght. decode
 * reads them in the same order, so the three methods must change together.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class EchoRequest extends Message {

	public String uuid;
	public String computerName;
	public String userName;
	public String internalIp;
	public int listeningPort;
	public long sessionId;
	public long serverKey;
	public String ticket;
	public String mySignature;

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		this.uuid = Messages.getString(buffer);
		this.computerName = Messages.getString(buffer);
		this.userName = Messages.getString(buffer);
		this.internalIp = Messages.getString(buffer);
		// The int and the two longs sit between strings, so their widths must match encode exactly
		// for ticket and mySignature to decode correctly.
		this.listeningPort = Messages.getInt(buffer);
		this.sessionId = Messages.getLong(buffer);
		this.serverKey = Messages.getLong(buffer);
		this.ticket = Messages.getString(buffer);
		this.mySignature = Messages.getString(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer, Messages.Opcode.ECHO_REQUEST);
		Messages.putString(buffer, this.uuid);
		Messages.putString(buffer, this.computerName);
		Messages.putString(buffer, this.userName);
		Messages.putString(buffer, this.internalIp);
		Messages.putInt(buffer, this.listeningPort);
		Messages.putLong(buffer, this.sessionId);
		Messages.putLong(buffer, this.serverKey);
		Messages.putString(buffer, this.ticket);
		Messages.putString(buffer, this.mySignature);
		Messages.putLenght(buffer);
	}

	@Override
	public int getLength() {
		return super.getLength() + Messages.getLength(this.uuid) + Messages.getLength(this.computerName) + Messages.getLength(this.userName) + Messages.getLength(this.internalIp) + Messages.getLength(this.listeningPort) + Messages.getLength(this.sessionId) + Messages.getLength(this.serverKey) + Messages.getLength(this.ticket) + Messages.getLength(this.mySignature);
	}
}
