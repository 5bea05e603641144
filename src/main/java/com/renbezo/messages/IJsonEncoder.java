package com.renbezo.messages;

import org.json.JSONObject;

/**
 * Declares turning an object into a JSONObject, as the response messages do.
 */
public interface IJsonEncoder
{
	public JSONObject encodeJson();
}
