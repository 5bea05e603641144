/*
 * Request to copy a file between two peers. It carries identifiers for the request and both ends,
 * the file name and both paths, a server address and port, several int settings, a reason, and the
 * requester's identity, shortcut and ticket. Its 19 fields travel in one fixed order shared by
 * decode, encode and getLength, after the base header written with the COPY_REQUEST opcode. Moving
 * a field in one method but not the others shifts every later field when the other side reads it.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class CopyRequest extends Message {

	/**
	 * Values for direction; the field is a plain int, so other values are not rejected here.
	 */
	public static final int FROM_CLIENT = 0;
	public static final int FROM_SERVER = 1;

	public String uuid;
	public String fromUuid;
	public String toUuid;
	public long id;
	public String fileName;
	public String fromPath;
	public String toPath;
	public String serverIp;
	public int serverPort;
	public int direction; // 0 = client, 1 = server
	public int sync;
	public String reason;
	/**
	 * This default applies only to a request built locally; decode replaces it with whatever the
	 * sender wrote.
	 */
	public int ackPeriod = 2000;
	public int print;
	public String myUserName;
	public String mySignature;
	public String myComputerName;
	public String shortcut;
	public String ticket;

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		this.uuid = Messages.getString(buffer);
		this.fromUuid = Messages.getString(buffer);
		this.toUuid = Messages.getString(buffer);
		// Read with getLong to match the putLong in encode; each get must use the same width as
		// its put, or every later field misaligns.
		this.id = Messages.getLong(buffer);
		this.fileName = Messages.getString(buffer);
		this.fromPath = Messages.getString(buffer);
		this.toPath = Messages.getString(buffer);
		this.serverIp = Messages.getString(buffer);
		this.serverPort = Messages.getInt(buffer);
		this.direction = Messages.getInt(buffer);
		this.sync = Messages.getInt(buffer);
		this.reason = Messages.getString(buffer);
		this.ackPeriod = Messages.getInt(buffer);
		this.print = Messages.getInt(buffer);
		this.myUserName = Messages.getString(buffer);
		this.mySignature = Messages.getString(buffer);
		this.myComputerName = Messages.getString(buffer);
		this.shortcut = Messages.getString(buffer);
		this.ticket = Messages.getString(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer, Messages.Opcode.COPY_REQUEST);
		Messages.putString(buffer, this.uuid);
		Messages.putString(buffer, this.fromUuid);
		Messages.putString(buffer, this.toUuid);
		Messages.putLong(buffer, this.id);
		Messages.putString(buffer, this.fileName);
		Messages.putString(buffer, this.fromPath);
		Messages.putString(buffer, this.toPath);
		Messages.putString(buffer, this.serverIp);
		Messages.putInt(buffer, this.serverPort);
		Messages.putInt(buffer, this.direction);
		Messages.putInt(buffer, this.sync);
		Messages.putString(buffer, this.reason);
		Messages.putInt(buffer, this.ackPeriod);
		Messages.putInt(buffer, this.print);
		Messages.putString(buffer, this.myUserName);
		Messages.putString(buffer, this.mySignature);
		Messages.putString(buffer, this.myComputerName);
		Messages.putString(buffer, this.shortcut);
		Messages.putString(buffer, this.ticket);
		Messages.putLenght(buffer);
	}

	@Override
	public int getLength() {
		// Sums the base length and the encoded size of each field, one term per field written in
		// encode.
		return super.getLength() + Messages.getLength(this.uuid) + Messages.getLength(this.fromUuid) + Messages.getLength(this.toUuid) + Messages.getLength(this.id) + Messages.getLength(this.fileName) + Messages.getLength(this.fromPath) + Messages.getLength(this.toPath) + Messages.getLength(this.serverIp) + Messages.getLength(this.serverPort) + Messages.getLength(this.direction) + Messages.getLength(this.sync) + Messages.getLength(this.reason) + Messages.getLength(this.ackPeriod) + Messages.getLength(this.print) + Messages.getLength(this.myUserName) + Messages.getLength(this.mySignature) + Messages.getLength(this.myComputerName) + Messages.getLength(this.shortcut) + Messages.getLength(this.ticket);
	}

	@Override
	public String toString() {
		// Covers the fields up to sync only; reason, ackPeriod, print, the identity strings,
		// shortcut and ticket are not included in this text.
		return String.format("uuid=%s, fromUuid=%s, toUuid=%s, id=%s, fileName=%s, fromPath=%s, toPath=%s, serverIp=%s, serverPort=%s, direction=%s, sync=%s", uuid, fromUuid, toUuid, id, fileName, fromPath, toPath, serverIp, serverPort, direction, sync);
	}
}
