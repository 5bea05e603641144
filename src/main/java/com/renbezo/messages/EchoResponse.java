/*
 * Reply to an echo request carrying the responder's uuid, names, internal IP and listening port,
 * the IP the responder saw for the requester, a session id, upload and download counts, and a
 * server key. The binary form is written after the base header with the ECHO_RESPONSE opcode and
 * read back in the same order. encodeJson gives a separate, smaller view with only three of these
 * fields.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class EchoResponse extends Message implements IJsonEncoder {

	public String uuid;
	public String computerName;
	public String userName;
	public String internalIp;
	/**
	 * Filled by the responder with the address it saw the request come from, which can differ from
	 * the requester's own internalIp.
	 */
	public String yourExternalIp;
	public int listeningPort;
	public long sessionId;
	public int numUploads;
	public int numDownloads;
	public long serverKey;

	@Override
	public void decode(ByteBuffer buffer) {
		super.decode(buffer);
		this.uuid = Messages.getString(buffer);
		this.computerName = Messages.getString(buffer);
		this.userName = Messages.getString(buffer);
		this.internalIp = Messages.getString(buffer);
		this.yourExternalIp = Messages.getString(buffer);
		this.listeningPort = Messages.getInt(buffer);
		this.sessionId = Messages.getLong(buffer);
		this.numUploads = Messages.getInt(buffer);
		this.numDownloads = Messages.getInt(buffer);
		this.serverKey = Messages.getLong(buffer);
	}

	@Override
	public void encode(ByteBuffer buffer) {
		super.encode(buffer, Messages.Opcode.ECHO_RESPONSE);
		Messages.putString(buffer, this.uuid);
		Messages.putString(buffer, this.computerName);
		Messages.putString(buffer, this.userName);
		Messages.putString(buffer, this.internalIp);
		Messages.putString(buffer, this.yourExternalIp);
		Messages.putInt(buffer, this.listeningPort);
		Messages.putLong(buffer, this.sessionId);
		Messages.putInt(buffer, this.numUploads);
		Messages.putInt(buffer, this.numDownloads);
		Messages.putLong(buffer, this.serverKey);
		Messages.putLenght(buffer);
	}

	@Override
	public int getLength() {
		return super.getLength() + Messages.getLength(this.uuid) + Messages.getLength(this.computerName) + Messages.getLength(this.userName) + Messages.getLength(this.internalIp) + Messages.getLength(this.yourExternalIp) + Messages.getLength(this.listeningPort) + Messages.getLength(this.sessionId) + Messages.getLength(this.numUploads) + Messages.getLength(this.numDownloads) + Messages.getLength(this.serverKey);
	}

	@Override
	public JSONObject encodeJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("uuid", this.uuid);
			json.put("computerName", this.computerName);
			json.put("userName", this.userName);
			return json;
		} catch (JSONException e) {
			// A JSONException from put is rethrown as an Error rather than a checked exception, so
			// callers of encodeJson declare nothing.
			throw new Error(e);
		}
	}
}
