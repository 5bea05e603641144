/*
 * Asks the server to create a named shortcut for a path and file name. execute Base64-encodes both
 * strings from their UTF-8 bytes, URL-escapes them and sends a GET. On HTTP 200 it reads the JSON
 * body and stores its name field in ShortcutCreateResult.
 */
package com.renbezo.server;

import com.valrador.common.Base64;
import com.valrador.common.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ShortcutCreateR extends Request
{
    public class ShortcutCreateResult extends Result
    {
        public String name;
    }

    public ShortcutCreateResult execute(String uuid, String username, String path, String filename)
    {
        ShortcutCreateResult result = new ShortcutCreateResult();
        try
        {
            if (Utils.isEmpty(uuid))
                throw new IllegalArgumentException("uuid is empty");

            // Base64 text can contain '+', '/' and '=', so each encoded value is escaped again; a
            // null path or filename throws NullPointerException, which is caught below.
            String url = String.format("%sShortcutCreate?uuid=%s&username=%s&path64=%s&filename64=%s", servlet, uuid, Utils.urlEscape(username),
                    Utils.urlEscape(Base64.encodeToString(path.getBytes("utf-8"), 0)),
                    Utils.urlEscape(Base64.encodeToString(filename.getBytes("utf-8"), 0)));

            HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setConnectTimeout(requestTimeout);
            conn.setReadTimeout(requestTimeout);

            result.httpCode = conn.getResponseCode();
            result.httpMessage = conn.getResponseMessage();
            if (result.httpCode == HttpURLConnection.HTTP_OK)
            {
                String response = readResponse(conn);

                JSONObject json = new JSONObject(response);
                // getString throws if name is missing, so a 200 reply without it ends with
                // result.throwable set and success() false.
                result.name = json.getString("name");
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
