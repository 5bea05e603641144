/*
 * Carries a FOLDERS_REQUEST with a uuid and a path. decode, encode and getLength keep the same
 * order: uuid, then path.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class FoldersRequest extends Message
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
		super.encode(payload, Messages.Opcode.FOLDERS_REQUEST);
		
		Messages.putString(payload, uuid);
		Messages.putString(payload, path);
		
		Messages.putLenght(payload);
	}
	
	@Override
	public int getLength()
	{
		return super.getLength() + Messages.getLength(uuid) + Messages.getLength(path);
	}

	@Override
	public String toString()
	{
		// Only the path is shown here, not the uuid.
		return String.format("FOLDERS_REQUEST path=%s", path);
	}
}
