/*
 * Sets the contract each wire message meets: expose its opcode, channel id and sequence, and read
 * or write its fields with a ByteBuffer.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

public interface IMessage {

    public int getSequence();
    public int getChannelId();
    public void decode(ByteBuffer buffer);
    public void encode(ByteBuffer buffer);
	public Messages.Opcode getOpcode();

}
