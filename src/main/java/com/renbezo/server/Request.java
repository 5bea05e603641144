/*
 * Base for all server requests. Static fields hold the base URL and the timeout that every
 * subclass uses, and readResponse reads a whole reply body as UTF-8 text. Changing the host
 * affects every request made afterwards.
 */
package com.renbezo.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public abstract class Request
{
	/**
	 * Declared before servlet so that it is already true when servlet's initializer calls getUrl,
	 * which gives an https base by default.
	 */
	private static boolean useSsl = true;

	public static String getUrl(String host)
	{
		return String.format("%s://%s/", useSsl ? "https" : "http", host);
	}

	public static void setServerHost(String host)
	{
		servlet = getUrl(host);
	}

	/**
	 * Also clears useSsl, so a later setServerHost call builds an http URL.
	 */
	public static void setServerHostForDebug(String host)
	{
		useSsl = false;
		servlet = "http://"+ host + "/PCopyServer/";
	}

	public static String servlet = getUrl("server.example");
	/**
	 * Milliseconds, applied to both the connect and the read timeout.
	 */
	public static int requestTimeout = 3000;

	protected String readResponse(HttpURLConnection conn) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
		try
		{
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) sb.append(line);
			return sb.toString();
		}
		finally
		{
			reader.close();
		}
	}

}
