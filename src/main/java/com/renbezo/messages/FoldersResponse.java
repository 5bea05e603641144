/*
 * Carries a FOLDERS_RESPONSE: a path and the folder names under it. In binary form this is the
 * path, a count, and then one string per folder. encodeJson gives the same data as JSON, and
 * toString shows only the count.
 */
package com.renbezo.messages;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class FoldersResponse extends Message implements IJsonEncoder
{
	public String path;
	public String[] folders;
	
	@Override
	public void decode(ByteBuffer payload)
	{
		super.decode(payload);
		
		path = Messages.getString(payload);
		
		int n = Messages.getInt(payload);
		// A negative count, or one larger than the bytes that remain, is rejected before the array
		// is allocated.
		if (n < 0 || n > payload.remaining()) throw new BufferUnderflowException();
		folders = new String[n];
		for (int i=0; i<n; i++) folders[i] = Messages.getString(payload);
	}
	
	@Override
	public void encode(ByteBuffer payload)
	{
		super.encode(payload, Messages.Opcode.FOLDERS_RESPONSE);
		
		Messages.putString(payload, path);
		
		Messages.putInt(payload, folders.length);
		for (String s: folders) Messages.putString(payload, s);
		
		Messages.putLenght(payload);
	}
	
	@Override
	public int getLength()
	{
		int length = super.getLength() + Messages.getLength(path) + Messages.getLength(folders.length);
		for (String f: folders) length += Messages.getLength(f);
		return length;
	}

	@Override
	public String toString()
	{
		// folders must be non-null here, just as encode and getLength require.
		return String.format("FOLDERS_RESPONSE path=%s, num folders=%d",
			path, folders.length);
	}

	@Override
	public JSONObject encodeJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("path", path);
			json.put("folders", folders);
			return json;
		}
		catch (JSONException e)
		{
			throw new Error(e);
		}
	}
}
