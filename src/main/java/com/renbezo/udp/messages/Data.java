/*
 * Sends a chunk of bytes under the data opcode, tagged with a channel id and sequence in the
 * header. The payload has no length prefix: it fills whatever room the output buffer has left
 * after the header.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

import com.renbezo.udp.messages.Messages.Opcode;

public class Data extends Message {

	public ByteBuffer data;

	public Data() {
		super(Opcode.data);
	}

	public Data(int channelId, int sequence, ByteBuffer data) {
		super(Opcode.data);
		this.channelId = channelId;
		this.sequence = sequence;
		this.data = data;
	}

    @Override
    public void decode(ByteBuffer buffer) {
        // Only the header is read; the payload bytes stay in the buffer, from its current position
        // to its limit.
        super.decode(buffer);
    }

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);

		// Copies as much as fits and advances data's position by that amount, so repeated encodes
		// send successive chunks. For example, 3000 bytes remaining with 1400 bytes free sends
		// 1400 and leaves 1600. It reads data.array(), so data must be backed by an array.
		int len = Math.min(data.remaining(), buffer.remaining());
		buffer.put(data.array(),data.position(),len);
		data.position(data.position()+len);
	}
}
