/*
 * Base for the messages. Here encoding writes only the opcode and the length is the header length,
 * and subclasses call super first and then add their own fields.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public abstract class Message implements IMessage
{
	@Override
	public void encode(ByteBuffer payload) { }

	public void encode(ByteBuffer payload, Messages.Opcode opcode)
	{
		Messages.putOpcode(payload, opcode);
	}
	
	@Override
	public void decode(ByteBuffer payload) { }
	
	@Override
	public int getLength()
	{
		return Messages.getHeaderLength();
	}
}
