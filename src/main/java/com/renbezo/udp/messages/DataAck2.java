/*
 * Carries two ints after the header under the dataAck2 opcode: numOutOfOrder and then
 * nextSequence, in that order on both encode and decode. The channel constructor leaves both at 0
 * until the caller sets them.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

import com.renbezo.udp.messages.Messages.Opcode;

public class DataAck2 extends Message {

	public int numOutOfOrder;
	public int nextSequence;

	public DataAck2() {
		super(Opcode.dataAck2);
	}

	public DataAck2(int channelId) {
		super(Opcode.dataAck2);
		this.channelId = channelId;
	}

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        numOutOfOrder = Messages.getInt(buffer);
        nextSequence = Messages.getInt(buffer);
    }

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		Messages.putInt(buffer, numOutOfOrder);
		Messages.putInt(buffer, nextSequence);
	}

}
