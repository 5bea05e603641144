package com.renbezo.messages;

import java.nio.ByteBuffer;

/**
 * Declares the binary encode, decode and length methods shared by the messages.
 */
public interface IMessage
{
	public void encode(ByteBuffer content);
	public void decode(ByteBuffer content);
	public int getLength();
}
