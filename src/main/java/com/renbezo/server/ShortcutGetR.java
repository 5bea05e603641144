/*
 * Resolves a shortcut name into the stored uuid, user name, path and file details. execute sends a
 * GET and, on HTTP 200, parses the JSON body, copying each field that is present. The path is
 * changed to use forward slashes so that getPath can split it on '/'.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ShortcutGetR extends Request
{
    /**
     * isDirectory and getPath read the parsed fields, so they only mean something after a
     * successful execute.
     */
    public class ShortcutGetResult extends Result
    {
        public String  name;
        public String  uuid;
        public String  username;
        public String  filepath;
        public String  filename;
        public boolean gcm;

        public boolean isDirectory()
        {
            // A null or empty filename marks the shortcut as a directory.
            return Utils.isEmpty(filename);
        }

        public String getPath()
        {
            // Keeps everything up to and including the last slash: "C:\dir\f.txt", stored as
            // "C:/dir/f.txt", gives "C:/dir/". A path with no slash gives "", and a null filepath
            // throws NullPointerException.
            return filepath.substring(0, filepath.lastIndexOf('/') + 1);
        }
    }

    public ShortcutGetResult execute(String uuid, String username, String name)
    {
        ShortcutGetResult result = new ShortcutGetResult();
        try
        {
            if (Utils.isEmpty(uuid))
                throw new IllegalArgumentException("uuid is empty");

            String url = String.format("%sShortcutGet?uuid=%s&username=%s&name=%s", servlet, uuid, Utils.urlEscape(username), name);

            HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setConnectTimeout(requestTimeout);
            conn.setReadTimeout(requestTimeout);

            result.httpCode = conn.getResponseCode();
            result.httpMessage = conn.getResponseMessage();
            if (result.httpCode == HttpURLConnection.HTTP_OK)
            {
                String response = readResponse(conn);

                JSONObject json = new JSONObject(response);
                result.name     = json.has("name")     ? json.getString ("name"    ) : null;
                result.uuid     = json.has("uuid")     ? json.getString ("uuid"    ) : null;
                result.username = json.has("username") ? json.getString ("username") : null;
                result.filepath = json.has("path")     ? json.getString ("path"    ).replace('\\', '/') : null;
                result.filename = json.has("filename") ? json.getString ("filename") : null;
                // A missing gcm field yields false.
                result.gcm      = json.has("gcm")      && json.getBoolean("gcm");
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
