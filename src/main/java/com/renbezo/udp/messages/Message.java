/*
 * Holds the opcode, channel id and sequence and writes them as a 9-byte header (one opcode byte,
 * two ints) ahead of any subclass fields. Each subclass here calls the super method before
 * handling its own fields.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

import com.renbezo.udp.messages.Messages.Opcode;

abstract public class Message implements IMessage {

	public Opcode opcode;
	public int channelId;
	public int sequence;

	public Message(Opcode opcode) {
		this.opcode = opcode;
	}

	@Override
	public Opcode getOpcode() { return opcode; }
	@Override
	public int getChannelId() { return channelId; }

	@Override
	public int getSequence() { return sequence; }

    @Override
    public void decode(ByteBuffer buffer) {
		// No opcode byte is read here, because Messages.decodeMessage has already consumed it to
		// choose the class. decode therefore starts at channelId.
		channelId = Messages.getInt(buffer);
		sequence = Messages.getInt(buffer);
    }

	@Override
	public void encode(ByteBuffer buffer) {
		// The enum ordinal is the wire opcode, so reordering the Opcode constants changes the
		// format.
		buffer.put((byte) opcode.ordinal());
		buffer.putInt(channelId);
		buffer.putInt(sequence);
	}

	@Override
	public String toString() {
		return String.format("%s seq=%d ch=%d",opcode,sequence,channelId);
	}

}
