/*
 * Message with no body: encode writes only the base header with the COPY_PAUSE opcode and ends
 * with Messages.putLenght, while decode and getLength add nothing.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class CopyPause extends Message {

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer, Messages.Opcode.COPY_PAUSE);
		Messages.putLenght(buffer);
	}

	@Override
	public int getLength() {
		return super.getLength();
	}
}
