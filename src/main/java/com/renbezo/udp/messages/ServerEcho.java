/*
 * Carries a status code, a remoteIp string, a challenge, a serverKey and a connectedPeers count
 * under the serverEcho opcode. Fields are read in the order they are written, and trailing fields
 * missing from a short buffer decode as 0 or "".
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

import com.renbezo.udp.messages.Messages.Opcode;

public class ServerEcho extends Message {

	public int code;
	public String remoteIp;
	public long challenge;
	public long serverKey;
	public int connectedPeers;

	public ServerEcho() {
		super(Opcode.serverEcho);
	}

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        code = Messages.getInt(buffer);
        remoteIp = Messages.getString(buffer);
        challenge = Messages.getLong(buffer);
		serverKey = Messages.getLong(buffer);
        connectedPeers = Messages.getInt(buffer);
    }

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		Messages.putInt(buffer, code);
		Messages.putString(buffer, remoteIp);
		Messages.putLong(buffer, challenge);
		Messages.putLong(buffer, serverKey);
		Messages.putInt(buffer, connectedPeers);
	}

	/**
	 * Resets the fields for reuse. remoteIp becomes "" and not null, which putString encodes the
	 * same way.
	 */
	public void clear() {
		code = 0;
		remoteIp = "";
		challenge = 0;
		serverKey = 0;
		connectedPeers = 0;
	}

	@Override
	public String toString() {
		// Prints only code, remoteIp and challenge; serverKey and connectedPeers are left out.
		return String.format("ServerEcho code: %s, remoteIp: %s, challenge: %s",code,remoteIp,challenge);
	}
}
