package com.renbezo.messages;

import java.nio.ByteBuffer;

/**
 * Sent out by clients looking for other clients.
 */
public class Discovery extends Message {

	/**
	 * Identifies the sending client.
	 */
	public String uuid;

	/**
	 * Sent to other clients as identifier
	 */
	public String computerName;

	/**
	 * Sent to other clients as identifier
	 */
	public String userName;

	/**
	 * Port the sending client listens on.
	 */
	public int listeningPort;

	/**
	 * Sent to other clients as proof of identity.
	 */
	public long digest;

	/**
	 * Used to generate the digest.
	 */
	public long salt;

	/**
	 * Reads the fields in the order encode writes them; reordering either side corrupts every
	 * later field.
	 */
	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		this.uuid = Messages.getString(buffer);
		this.computerName = Messages.getString(buffer);
		this.userName = Messages.getString(buffer);
		this.listeningPort = Messages.getInt(buffer);
		this.digest = Messages.getLong(buffer);
		this.salt = Messages.getLong(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer, Messages.Opcode.DISCOVERY);
		Messages.putString(buffer, this.uuid);
		Messages.putString(buffer, this.computerName);
		Messages.putString(buffer, this.userName);
		Messages.putInt(buffer, this.listeningPort);
		Messages.putLong(buffer, this.digest);
		Messages.putLong(buffer, this.salt);
		// Runs last so the whole message is counted.
		Messages.putLenght(buffer);
	}

	@Override
	public int getLength() {
		// Must count the same six fields encode writes.
		return super.getLength() + Messages.getLength(this.uuid) + Messages.getLength(this.computerName) + Messages.getLength(this.userName) + Messages.getLength(this.listeningPort) + Messages.getLength(this.digest) + Messages.getLength(this.salt);
	}
}
