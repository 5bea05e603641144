/*
 * Carries two uuids, an ip and port, a protocol number and a proxy address and port under the
 * clientHole opcode. The wire layout is header, uuid, findUuid, ip, port, protocol, proxyIp,
 * proxyPort, and decode and encode both follow that order.
 */
package com.renbezo.udp.messages;

import java.nio.ByteBuffer;

import com.renbezo.udp.messages.Messages.Opcode;

public class ClientHole extends Message {

	public String uuid;
	public String findUuid;
	public String ip;
	public int port;
	public int protocol;
	public String proxyIp;
	public int proxyPort;

	public ClientHole() {
		super(Opcode.clientHole);
	}

	public ClientHole(String uuid, String findUuid, String ip, int port, int protocol, String proxyIp, int proxyPort) {
		super(Opcode.clientHole);
		this.uuid = uuid;
		this.findUuid = findUuid;
		this.ip = ip;
		this.port = port;
		this.protocol = protocol;
		this.proxyIp = proxyIp;
		this.proxyPort = proxyPort;
	}

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		uuid = Messages.getString(buffer);
		findUuid = Messages.getString(buffer);
		ip = Messages.getString(buffer);
		port = Messages.getInt(buffer);
		// Fields past the end of a short buffer decode as "" or 0 instead of throwing. A truncated
		// message therefore yields, for example, a protocol and proxyPort of 0.
		protocol = Messages.getInt(buffer);
		proxyIp = Messages.getString(buffer);
		proxyPort = Messages.getInt(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer);
		Messages.putString(buffer, uuid);
		Messages.putString(buffer, findUuid);
		Messages.putString(buffer, ip);
		Messages.putInt(buffer, port);
		Messages.putInt(buffer, protocol);
		Messages.putString(buffer, proxyIp);
		Messages.putInt(buffer, proxyPort);
	}

	@Override
	public String toString() {
		// The proxy is shown in a single host:port form, built from proxyIp and proxyPort.
		return String.format("ClientHole uuid:%s findUuid:%s ip:%s port:%d protocol:%d proxy:%s:%d",
				uuid, findUuid, ip, port, protocol, proxyIp, proxyPort);
	}
}
