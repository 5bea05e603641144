/*
 * Carries a single raw byte, key, after the header under the codec opcode. It is read with
 * buffer.get directly, so decoding it from an exhausted buffer throws BufferUnderflowException
 * instead of defaulting to 0.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;
import java.util.Locale;

import com.renbezo.udp.messages.Messages.Opcode;

public class Codec extends Message {

	public byte key;

	public Codec() {
		super(Opcode.codec);
	}

	public Codec(byte key) {
		super(Opcode.codec);
		this.key = key;
	}

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
		key = buffer.get();
    }

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		buffer.put(key);
	}

	@Override
	public String toString() {
		// %d prints the signed byte, so 0xFF shows as -1.
		return String.format(Locale.getDefault(), "Codec key:%d",key);
	}
}
