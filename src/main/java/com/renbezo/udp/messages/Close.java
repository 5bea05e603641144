/*
 * Carries a channel id in the shared header and a free-text reason string after it, under the
 * close opcode.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

import com.renbezo.udp.messages.Messages.Opcode;

public class Close extends Message {

	public String reason;
	public Close() {
		super(Opcode.close);
	}

	/**
	 * reason stays null here, and encode then sends it as an empty string.
	 */
	public Close(int channelId) {
		super(Opcode.close);
		this.channelId = channelId;
	}

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		reason = Messages.getString(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		Messages.putString(buffer, reason);
	}

}
