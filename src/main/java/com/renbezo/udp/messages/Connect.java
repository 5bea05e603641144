/*
 * Carries, under the connect opcode, a channel id in the header, then a send pool size, a protocol
 * number and three strings p, g and pk. Field order in decode mirrors encode exactly. ConnectAck
 * shares the first two ints and pk but has no p or g.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

import com.renbezo.udp.messages.Messages.Opcode;

public class Connect extends Message {

	public int sendPoolSize;
	public int protocol;
	public String p;
	public String g;
	public String pk;

	public Connect() {
		super(Opcode.connect);
	}

	/**
	 * Sets channelId on the inherited field, so encode places it in the header and not in the
	 * body.
	 */
	public Connect(int channelId, int sendPoolSize, int protocol, String p, String g, String pk) {
		super(Opcode.connect);
		this.channelId = channelId;
		this.sendPoolSize = sendPoolSize;
		this.protocol = protocol;
		this.p = p;
		this.g = g;
		this.pk = pk;
	}

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        sendPoolSize = Messages.getInt(buffer);
        protocol = Messages.getInt(buffer); 
        p = Messages.getString(buffer);
        g = Messages.getString(buffer);
        pk = Messages.getString(buffer);
    }

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		Messages.putInt(buffer, sendPoolSize);
		Messages.putInt(buffer, protocol);
		Messages.putString(buffer, p);
		Messages.putString(buffer, g);
		Messages.putString(buffer, pk);
	}
}
