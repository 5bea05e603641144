/*
 * Frames a FILE_WRITE message made of status, offset and length, followed by length raw bytes.
 * decode and encode skip over those bytes without copying them. getDataOffset gives where the
 * bytes start, so callers read or place them directly in the buffer.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class FileWrite extends Message
{
	public int status;
	public long offset;
	public int length;
	
	@Override
	public void decode(ByteBuffer payload)
	{
		super.decode(payload);
		
		status = Messages.getInt(payload);
		offset = Messages.getLong(payload);
		length = Messages.getInt(payload);
		// Moves past the data bytes so the buffer ends up positioned after this message.
		payload.position(payload.position()+length);
	}
	
	@Override
	public void encode(ByteBuffer payload)
	{
		super.encode(payload, Messages.Opcode.FILE_WRITE);
		
		Messages.putInt(payload, status);
		Messages.putLong(payload, offset);
		Messages.putInt(payload, length);
		payload.position(payload.position()+length);
		
		Messages.putLenght(payload);
	}
	
	@Override
	public int getLength()
	{
		return super.getLength() +
			Messages.getLength(status) +
			Messages.getLength(offset) +
			Messages.getLength(length) + length;
	}

	/**
	 * This uses zero values only for their sizes.
	 */
	public static int getDataOffset()
	{
		return Messages.getHeaderLength() +
			Messages.getLength(0) +
			Messages.getLength(0l) +
			Messages.getLength(0);
	}
}
