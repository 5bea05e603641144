/*
 * Polls the server for the outcome of an OAuth2 sign-in tied to a uuid. execute sends a GET that
 * carries only the uuid. On HTTP 200 it joins all body lines into one JSON object and copies the
 * optional fields name, key, challenge and error into Oauth2Result. As with the other requests,
 * failures are stored in the result rather than thrown.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Oauth2R extends Request
{
    /**
     * success() looks only at httpCode and throwable, so a 200 reply carrying an error field still
     * counts as success; callers must check error too.
     */
    public class Oauth2Result extends Result
    {
        public String name;
        public String key;
        public long   challenge;
        public String error;
    }

    public Oauth2Result execute(String uuid)
    {
        Oauth2Result result = new Oauth2Result();
        try
        {
            if (Utils.isEmpty(uuid))
                throw new IllegalArgumentException("uuid is empty");

            String url = String.format("%sOauth2response?uuid=%s", servlet, uuid);

            HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setConnectTimeout(requestTimeout);
            conn.setReadTimeout(requestTimeout);

            result.httpCode = conn.getResponseCode();
            result.httpMessage = conn.getResponseMessage();
            if (result.httpCode == HttpURLConnection.HTTP_OK)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try
                {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = reader.readLine()) != null) sb.append(line);
                    JSONObject json = new JSONObject(sb.toString());
                    result.name      = json.has("name")      ? json.getString("name")      : null;
                    result.key       = json.has("key")       ? json.getString("key" )      : null;
                    // Absent fields stay null, and challenge stays 0.
                    result.challenge = json.has("challenge") ? json.getLong("challenge") : 0;
                    result.error     = json.has("error")     ? json.getString("error")     : null;
                }
                finally
                {
                    reader.close();
                }
            }
        }
        catch (Throwable t)
        {
            if (t.toString().equals("java.io.IOException: Received authentication challenge is null"))
            {
                result.httpCode = HttpURLConnection.HTTP_FORBIDDEN;
                result.httpMessage = "Wrong username or password";
            }
            else
                result.throwable = t;
        }
        return result;
    }
}
