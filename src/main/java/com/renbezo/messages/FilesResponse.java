/*
 * Carries a FILES_RESPONSE listing the files under a path, each with a date and a size. The binary
 * form is a count followed by one name, date and size per entry. encodeJson gives the same content
 * as a JSON object.
 */
package com.renbezo.messages;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class FilesResponse extends Message implements IJsonEncoder
{
	public String path;
	public String[] files;
	public long[] dates;
	public long[] sizes;
	
	@Override
	public void decode(ByteBuffer payload)
	{
		super.decode(payload);
		
		path = Messages.getString(payload);
		
		int n = payload.getInt();
		// Each entry needs at least two longs (16 bytes) beyond its name, so a count above
		// remaining/16 cannot fit and is rejected before any array is allocated. For example, 40
		// bytes left allows at most 2 entries.
		if (n < 0 || n > payload.remaining() / (2 * (Long.SIZE / Byte.SIZE)))
			throw new BufferUnderflowException();
		files = new String[n];
		dates = new long[n];
		sizes = new long[n];
		for (int i=0; i<n; i++)
		{
			files[i] = Messages.getString(payload);
			dates[i] = payload.getLong();
			sizes[i] = payload.getLong();
		}
	}
	
	@Override
	public void encode(ByteBuffer payload)
	{
		super.encode(payload, Messages.Opcode.FILES_RESPONSE);
		
		Messages.putString(payload, path);

		// files, dates and sizes must be of equal length, because all three are indexed by the
		// position in files.
		payload.putInt(files.length);
		for (int i=0; i<files.length; i++)
		{
			Messages.putString(payload, files[i]);
			payload.putLong(dates[i]);
			payload.putLong(sizes[i]);
		}
		
		Messages.putLenght(payload);
	}
	
	@Override
	public int getLength()
	{
		int length = super.getLength() + Messages.getLength(path) + Messages.getLength(files.length);
		for (String f: files) length += Messages.getLength(f);
		// Each entry adds a date and a size, both longs, so every file counts two long lengths.
		length += 2 * Messages.getLength(0L) * files.length;
		return length;
	}

	@Override
	public JSONObject encodeJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("path", path);
			json.put("files", files);
			json.put("dates", dates);
			json.put("sizes", sizes);
			return json;
		}
		catch (JSONException e)
		{
			throw new Error(e);
		}
	}
}
