/*
 * Uses Connect's layout for sendPoolSize, protocol and pk under the connectAck opcode, but has no
 * p or g strings. decode follows the same order as encode.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

import com.renbezo.udp.messages.Messages.Opcode;

public class ConnectAck extends Message {

	public int sendPoolSize;
	public int protocol;
	public String pk;

	public ConnectAck() {
		super(Opcode.connectAck);
	}

	public ConnectAck(int channelId, int sendPoolSize, int protocol, String pk) {
		super(Opcode.connectAck);
		this.channelId = channelId;
		this.sendPoolSize = sendPoolSize;
		this.protocol = protocol;
		this.pk = pk;
	}

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        // Ints absent from a short buffer read as 0, and a missing pk reads as "", so a
        // header-only message decodes without error.
        sendPoolSize = Messages.getInt(buffer);
        protocol = Messages.getInt(buffer); 
        pk = Messages.getString(buffer);
    }

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		Messages.putInt(buffer, sendPoolSize);
		Messages.putInt(buffer, protocol);
		Messages.putString(buffer, pk);
	}

}
