package com.renbezo.messages;

/**
 * Declares building a value of type T from JSON text.
 */
public interface IJsonDecoder<T>
{
	public T decodeJson(String content);
}
