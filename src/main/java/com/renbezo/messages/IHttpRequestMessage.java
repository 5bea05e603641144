package com.renbezo.messages;

/**
 * Declares filling a message's fields from a parsed HttpRequest.
 */
public interface IHttpRequestMessage
{
	public void decodeHttpRequest(HttpRequest request);
}
