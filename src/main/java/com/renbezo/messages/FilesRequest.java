/*
 * Carries a FILES_REQUEST holding a uuid and a path. decode, encode and getLength handle the two
 * strings in the same order, uuid first and then path.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class FilesRequest extends Message
{
	public String uuid;
	public String path;
	
	@Override
	public void decode(ByteBuffer payload)
	{
		super.decode(payload);
		
		uuid = Messages.getString(payload);
		path = Messages.getString(payload);
	}
	
	@Override
	public void encode(ByteBuffer payload)
	{
		super.encode(payload, Messages.Opcode.FILES_REQUEST);
		
		Messages.putString(payload, uuid);
		Messages.putString(payload, path);
		
		Messages.putLenght(payload);
	}
	
	@Override
	public int getLength()
	{
		return super.getLength() + Messages.getLength(uuid) + Messages.getLength(path);
	}
}
