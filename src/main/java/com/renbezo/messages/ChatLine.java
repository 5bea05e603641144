/*
 * Chat message carrying one text line plus the sender's uuid, user name, signature and computer
 * name, all as strings. encode writes the base header with the CHAT_LINE opcode, then the five
 * strings, and finishes with Messages.putLenght. decode reads them back in the same order after
 * the base fields.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class ChatLine extends Message {

	public String myuuid;
	public String line;
	public String myUserName;
	public String mySignature;
	public String myComputerName;

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		this.myuuid = Messages.getString(buffer);
		this.line = Messages.getString(buffer);
		this.myUserName = Messages.getString(buffer);
		this.mySignature = Messages.getString(buffer);
		this.myComputerName = Messages.getString(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer, Messages.Opcode.CHAT_LINE);
		Messages.putString(buffer, this.myuuid);
		Messages.putString(buffer, this.line);
		Messages.putString(buffer, this.myUserName);
		Messages.putString(buffer, this.mySignature);
		Messages.putString(buffer, this.myComputerName);
		// Comes after every field is in the buffer, as in each message's encode.
		Messages.putLenght(buffer);
	}

	@Override
	public int getLength() {
		// Must list the same fields as encode, so that the size reported matches the bytes
		// written.
		return super.getLength() + Messages.getLength(this.myuuid) + Messages.getLength(this.line) + Messages.getLength(this.myUserName) + Messages.getLength(this.mySignature) + Messages.getLength(this.myComputerName);
	}
}
