/*
 * Looks up one peer's address by uuid and user name. execute sends a GET with the caller's uuid,
 * the uuid to find and the escaped user name. On HTTP 200 it reads three text lines: ip, port and
 * name. A 404 keeps its code but gets a readable message, and other failures end up in the
 * returned FindUuidResult.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FindUuidR extends Request
{
    public class FindUuidResult extends Result
    {
        public String ip;
        public int port;
        public String name;

    }

    public FindUuidResult execute(String uuid, String findUuid, String findUser)
    {
        FindUuidResult result = new FindUuidResult();
        try
        {
            if (Utils.isEmpty(uuid))
                throw new IllegalArgumentException("Empty uuid");

            String url = String.format("%sFindUuid?uuid=%s&uuidToFind=%s&userToFind=%s", servlet, uuid, findUuid, Utils.urlEscape(findUser));

            HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setConnectTimeout(requestTimeout);
            conn.setReadTimeout(requestTimeout);

            result.httpCode = conn.getResponseCode();
            result.httpMessage = conn.getResponseMessage();
            // Only 200 fills the fields; a 404 is still a failure for success(), but its message
            // is replaced with "Peer not found".
            if (result.httpCode == HttpURLConnection.HTTP_OK)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try
                {
                    result.ip      = reader .readLine();
                    // A missing or non-numeric second line throws NumberFormatException, which is
                    // stored in result.throwable; ip may already be set by then.
                    result.port    = Integer.parseInt(reader.readLine());
                    result.name    = reader.readLine();
                }
                finally
                {
                    reader.close();
                }
            }
            else if (result.httpCode == HttpURLConnection.HTTP_NOT_FOUND)
                result.httpMessage = "Peer not found";
        }
        catch (Throwable t)
        {
            if (t.toString().equals("java.io.IOException: Received authentication challenge is null"))
            {
                result.httpCode = HttpURLConnection.HTTP_FORBIDDEN;
                result.httpMessage = "User not authenticated";
            }
            else
                result.throwable = t;
        }
        return result;
    }
}
