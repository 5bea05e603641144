/*
 * Parses a request line such as "/files?uuid=x&path=y" into a path without its leading slash and a
 * map of query parameters. An optional body can be decoded as UTF-8. The typed getters turn absent
 * or malformed parameters into caller-given defaults.
 */
package com.renbezo.messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest
{
	private String request;
	private String content;
	private String path;
	private Map<String,String> parameters;
	private URI uri;
	
	public HttpRequest(String request) {
		this.request = request; 
		if(request.startsWith("/") == false) throw new 
			IllegalArgumentException("Illegal http request: " + request);
		try
		{
			uri = new URI(request);
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException(e.getMessage() + " request="+request);
		}
		
		// The leading slash is dropped, so "/files/a?x=1" gives the path "files/a".
		path = uri.getPath().substring(1);
		String params = uri.getQuery();
		parameters = new HashMap<String,String>();
		if (params != null)
		{
			// query is split into key=value parts
			String[] parts = params.split("&");
			String[] kv;
			for (int i=0; i<parts.length; i++)
			{
				// A key with no value gets an empty string.
				kv = parts[i].split("=", 2);
				// The limit of 2 keeps later '=' signs in the value, so "k=a=b" stores "a=b". A
				// repeated key keeps its last value.
				parameters.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
	}
	
	public HttpRequest(String request,ByteBuffer content)
	{
		this(request);
		// The body is decoded from the buffer's position to its limit.
		this.content = StandardCharsets.UTF_8.decode(content).toString(); 
	}
	
	public String getParameter(String parameterName)
	{
		return parameters.containsKey(parameterName) ? parameters.get(parameterName) : null;
	}
	
	public String getAttribute(String attribute)
	{
		return null;
	}
	
	public int getParameterInt(String parameterName, int defaultValue)
	{
		String v = getParameter(parameterName);
		// A missing parameter, or a value that does not parse, such as "abc" or the "" stored for
		// a bare key, yields defaultValue.
		if (v == null) return defaultValue;
		try
		{
			return Integer.parseInt(getParameter(parameterName));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getParameterLong(String parameterName, long defaultValue)
	{
		String v = getParameter(parameterName);
		if (v == null) return defaultValue;

		try
		{
			return Long.parseLong(getParameter(parameterName));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public String getPath()
	{
		return path;
	}
	
	public String getRequest()
	{
		return request;
	}

	public String getContent()
	{
		return content;
	}
}
