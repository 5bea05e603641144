/*
 * Carries a FILE_ACK message across a ByteBuffer. decode reads and encode writes the fields after
 * the shared header in one fixed order, and getLength adds up the same fields so a buffer can be
 * sized before encoding. The three methods must list the fields identically, because decode gets
 * each value back only by its position. A new field has to go in the same place in all three.
 */
package com.renbezo.messages;

import com.valrador.common.Utils;

import java.nio.ByteBuffer;

public class FileAck extends Message
{
	public int status;
	public String filePath;
	public String fileName;
	/**
	 * Both sizes start at -1, so an ack that never had them set can be told apart from one that
	 * reports zero bytes.
	 */
	public long bytesWritten = -1;
	public long totalSize = -1;
	public String reason;
	public long fingerprint;
	public long fingerprintLength;
	public int appendMode;

	public int fingerprintMode;
	
	@Override
	public void decode(ByteBuffer payload)
	{
		super.decode(payload);
		
		status = Messages.getInt(payload);
		filePath = Messages.getString(payload);
		fileName = Messages.getString(payload);
		bytesWritten = Messages.getLong(payload);
		totalSize = Messages.getLong(payload);
		reason = Messages.getString(payload);
		fingerprint = Messages.getLong(payload);
		fingerprintLength = Messages.getLong(payload);
		appendMode = Messages.getInt(payload);
		fingerprintMode = Messages.getInt(payload);
	}
	
	@Override
	public void encode(ByteBuffer payload)
	{
		// The opcode is written before any field, and the field writes that follow must match the
		// reads in decode one for one.
		super.encode(payload, Messages.Opcode.FILE_ACK);
		
		Messages.putInt(payload, status);
		Messages.putString(payload, filePath);
		Messages.putString(payload, fileName);
		Messages.putLong(payload, bytesWritten);
		Messages.putLong(payload, totalSize);
		Messages.putString(payload, reason);
		Messages.putLong(payload, fingerprint);
		Messages.putLong(payload, fingerprintLength);
		Messages.putInt(payload, appendMode);
		Messages.putInt(payload, fingerprintMode);
		
		// This runs after the last field write, as in every message's encode here.
		Messages.putLenght(payload);
	}
	
	@Override
	public int getLength()
	{
		return super.getLength() +
			Messages.getLength(status) +
			Messages.getLength(filePath) +
			Messages.getLength(fileName) +
			Messages.getLength(bytesWritten) +
			Messages.getLength(totalSize) +
			Messages.getLength(reason) +
			Messages.getLength(fingerprint) +
			Messages.getLength(fingerprintLength) +
			Messages.getLength(appendMode) +
			Messages.getLength(fingerprintMode);
	}
	
	public String getReason()
	{
		// When no reason text is present, the status code's name is used instead. For example, a
		// null or empty reason gives Messages.Status.name(status).
		return Utils.isEmpty(reason) ? Messages.Status.name(status) : reason;
	}
}
