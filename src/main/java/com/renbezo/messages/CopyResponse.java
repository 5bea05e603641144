/*
 * Reply to a copy request: a status code, totals for files and bytes, a reason string and a
 * challenge value. These are read and written in that order after the base header with the
 * COPY_RESPONSE opcode.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class CopyResponse extends Message {

	public int status;
	/**
	 * -1 is the value before a total is set; decode overwrites both totals with whatever the
	 * sender wrote, -1 included.
	 */
	public int totalFiles = -1;
	public long totalBytes = -1;
	public String reason;
	public long challenge;

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		this.status = Messages.getInt(buffer);
		this.totalFiles = Messages.getInt(buffer);
		this.totalBytes = Messages.getLong(buffer);
		this.reason = Messages.getString(buffer);
		this.challenge = Messages.getLong(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer, Messages.Opcode.COPY_RESPONSE);
		Messages.putInt(buffer, this.status);
		Messages.putInt(buffer, this.totalFiles);
		Messages.putLong(buffer, this.totalBytes);
		Messages.putString(buffer, this.reason);
		Messages.putLong(buffer, this.challenge);
		Messages.putLenght(buffer);
	}

	@Override
	public int getLength() {
		return super.getLength() + Messages.getLength(this.status) + Messages.getLength(this.totalFiles) + Messages.getLength(this.totalBytes) + Messages.getLength(this.reason) + Messages.getLength(this.challenge);
	}
}
