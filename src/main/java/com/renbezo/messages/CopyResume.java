/*
 * Asks to resume the copy named by copyId and carries the sender's uuid, user name and signature.
 * The long and the three strings travel in the same order in decode, encode and getLength, after
 * the base header with the COPY_RESUME opcode.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class CopyResume extends Message {

	public long copyId;
	public String myuuid;
	public String myUserName;
	public String mySignature;

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		// copyId comes first as a long, so its width must match the putLong in encode for the
		// strings after it to line up.
		this.copyId = Messages.getLong(buffer);
		this.myuuid = Messages.getString(buffer);
		this.myUserName = Messages.getString(buffer);
		this.mySignature = Messages.getString(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer, Messages.Opcode.COPY_RESUME);
		Messages.putLong(buffer, this.copyId);
		Messages.putString(buffer, this.myuuid);
		Messages.putString(buffer, this.myUserName);
		Messages.putString(buffer, this.mySignature);
		Messages.putLenght(buffer);
	}

	@Override
	public int getLength() {
		return super.getLength() + Messages.getLength(this.copyId) + Messages.getLength(this.myuuid) + Messages.getLength(this.myUserName) + Messages.getLength(this.mySignature);
	}
}
