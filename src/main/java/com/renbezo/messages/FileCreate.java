/*
 * Carries a FILE_CREATE message describing a file to be sent: its name, path, size, append and
 * fingerprint settings, and how many files remain. decode, encode and getLength all walk the same
 * fields in the same order. The binary layout depends on that order, so any field added or moved
 * must change in all three methods together.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class FileCreate extends Message
{
	public String fileName;
	public String path;
	public long size;
	public int remainingFiles;
	public int sync;
	public int append;
	public String uuid;
	public String key;
	public long appendLength;
	public int appendMode;
	public int fingerprintMode;
	
	@Override
	public void decode(ByteBuffer payload)
	{
		super.decode(payload);
		
		fileName = Messages.getString(payload);
		path = Messages.getString(payload);
		size = Messages.getLong(payload);
		remainingFiles = Messages.getInt(payload);
		sync = Messages.getInt(payload);
		append = Messages.getInt(payload);
		uuid = Messages.getString(payload);
		key = Messages.getString(payload);
		appendLength = Messages.getLong(payload);
		appendMode = Messages.getInt(payload);
		fingerprintMode = Messages.getInt(payload);
	}
	
	@Override
	public void encode(ByteBuffer payload)
	{
		// The opcode is written first, then every field in exactly the order decode reads them
		// back.
		super.encode(payload , Messages.Opcode.FILE_CREATE);
		
		Messages.putString(payload, fileName);
		Messages.putString(payload, path);
		Messages.putLong(payload, size);
		Messages.putInt(payload, remainingFiles);
		Messages.putInt(payload, sync);
		Messages.putInt(payload, append);
		Messages.putString(payload, uuid);
		Messages.putString(payload, key);
		Messages.putLong(payload, appendLength);
		Messages.putInt(payload, appendMode);
		Messages.putInt(payload, fingerprintMode);
		
		Messages.putLenght(payload);
	}
	
	@Override
	public int getLength()
	{
		// This must list the same fields as encode, or a buffer sized from it would not match what
		// encode writes.
		return super.getLength() +
			Messages.getLength(fileName) +
			Messages.getLength(path) +
			Messages.getLength(size) +
			Messages.getLength(remainingFiles) +
			Messages.getLength(sync) +
			Messages.getLength(append) +
			Messages.getLength(uuid) +
			Messages.getLength(key) +
			Messages.getLength(appendLength) +
			Messages.getLength(appendMode) +
			Messages.getLength(fingerprintMode);
	}
}
